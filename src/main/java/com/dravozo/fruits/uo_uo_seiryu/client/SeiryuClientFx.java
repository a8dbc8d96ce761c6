/*
 * Turns this fruit's server effect messages into client-side visuals, sound and camera effects.
 * register() binds each effect id to a handler, and binds charge visuals to form and ability ids.
 * With cinematics on, each handler spawns or drives a VfxDirector cinematic; when
 * VfxSettings.legacy() is set, it builds the effect from particle bursts and VfxManager effects
 * instead. A charge start, a release and an impact arrive as separate messages, so handlers look
 * up the cinematic or effect already running for the same caster or seed and drive it, spawning
 * one only when none is found. tickDragons must be called every client tick; it adds flight puffs,
 * spine bolts and a per-owner wind loop held in a static map.
 */
package com.dravozo.fruits.uo_uo_seiryu.client;

import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.AwakeningCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.BaguaCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.BreathBurstCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.BreathEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.DashStreakEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.DragonDashCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.DragonTransformCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.FireballEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.FlameCloudCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.FlameTrailEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.GroundCrackEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.ImpactFlareEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.LightningEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.MeteorCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.PlasmaBeamCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.RoarCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.SeiryuDraw;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.StormCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.StormCloudEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TailCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TailTrailEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TransformSwirlEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TwisterCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TwisterEffect;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;
import com.dravozo.registry.DFSounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side presentation for the Seiryu fruit. Each server {@code FxPayload}
 * is fanned out to a cinematic, or in legacy mode to particle bursts and render
 * effects, with a layered sound and screen shake / flash where the caster is the
 * local player.
 */
public final class SeiryuClientFx {

    /**
     * Static-only holder; nothing creates an instance.
     */
    private SeiryuClientFx() {}

    /**
     * Flash and glow colour shared by the camera flashes, impact flares, ground cracks and
     * lightning impacts below.
     */
    private static final int BOLT_FLASH = 0xB66CFF;
    private static final int FIRE_FLASH = 0xFFB060;

    /**
     * Must run before any matching payload arrives, since handlers are reached only through these
     * registrations. Each ChargeVisual gets start when a charge begins and stop when it ends. The
     * released flag decides whether a cinematic is finished here or left running for the handler
     * of the matching effect id.
     */
    public static void register() {
        ClientFxRegistry.register(SeiryuFx.AWAKEN, SeiryuClientFx::awaken);
        ClientFxRegistry.register(SeiryuFx.LEVEL_UP, SeiryuClientFx::levelUp);
        ClientFxRegistry.register(SeiryuFx.REINCARNATE, SeiryuClientFx::reincarnate);
        ClientFxRegistry.register(SeiryuFx.TRANSFORM_HYBRID, HybridFx::enterHybrid);
        ClientFxRegistry.register(SeiryuFx.TRANSFORM_DRAGON, SeiryuClientFx::enterDragon);
        ClientFxRegistry.register(SeiryuFx.REVERT, SeiryuClientFx::revert);
        ClientFxRegistry.register(SeiryuFx.THUNDER_BAGUA, SeiryuClientFx::thunderBagua);
        ClientFxRegistry.register(SeiryuFx.CHAIN_ARC, SeiryuClientFx::chainArc);
        ClientFxRegistry.register(SeiryuFx.BREATH, SeiryuClientFx::breath);
        ClientFxRegistry.register(SeiryuFx.BREATH_IMPACT, SeiryuClientFx::breathImpact);
        ClientFxRegistry.register(SeiryuFx.FLAME_CLOUD, SeiryuClientFx::flameCloud);
        ClientFxRegistry.register(SeiryuFx.FLAME_TRAIL, SeiryuClientFx::flameTrail);
        ClientFxRegistry.register(SeiryuFx.DASH_STREAK, SeiryuClientFx::dashStreak);
        ClientFxRegistry.register(SeiryuFx.MELEE_SPARK, SeiryuClientFx::meleeSpark);
        ClientFxRegistry.register(SeiryuFx.FIREBALL, SeiryuClientFx::fireball);
        ClientFxRegistry.register(SeiryuFx.FIREBALL_IMPACT, SeiryuClientFx::fireballImpact);
        ClientFxRegistry.register(SeiryuFx.ROAR, SeiryuClientFx::roar);
        ClientFxRegistry.register(SeiryuFx.TWISTER, SeiryuClientFx::twister);
        ClientFxRegistry.register(SeiryuFx.STORM, SeiryuClientFx::storm);
        ClientFxRegistry.register(SeiryuFx.STRIKE, SeiryuClientFx::strike);
        ClientFxRegistry.register(SeiryuFx.TAIL, SeiryuClientFx::tail);
        ChargeVisuals.register(UoUoSeiryu.fruit().form("hybrid").id(), HybridFx.windup());
        // The dragon's charge is the transformation: the transform cinematic, or
        // the legacy swirl when cinematics are off.
        ChargeVisuals.register(UoUoSeiryu.fruit().form("dragon").id(), new ChargeVisuals.ChargeVisual() {
            // Built once and shared by every entity charging this form; its stop looks the swirl
            // up by entity id, so one instance serves all casters.
            private final ChargeVisuals.ChargeVisual old = windup(true);
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                // The setting is read at start, so a charge begun in one mode runs its whole start
                // in that mode.
                if (VfxSettings.legacy()) {
                    old.start(level, entity, payload);
                } else {
                    // The cinematic's duration is the charge duration truncated to int and held at
                    // 1 or more, so a duration of 0.4 becomes 1.
                    VfxDirector.spawn(new DragonTransformCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, 0f, payload.seed(),
                                    Math.max(1, (int) payload.duration()))));
                    SoundDesign.play(entity.position(), SeiryuSounds.FORM_WINDUP, 1.0f, 0.8f,
                            SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.6f, 0.8f));
                }
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                // Runs on both paths; when no swirl was added, its lookup finds none and nothing
                // happens.
                old.stop(level, entity, released);
                // A cancelled charge finishes the cinematic here. A released one is left running,
                // so enterDragon can find it through DragonTransformCinematic.of and call change
                // on it.
                DragonTransformCinematic c = released ? null : DragonTransformCinematic.of(entity);
                if (c != null) c.finish();
            }
        });
        ChargeVisuals.register(SeiryuAbilities.THUNDER_BAGUA.id(), new ChargeVisuals.ChargeVisual() {
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                // Human and hybrid casters with cinematics on get the bagua cinematic, with the
                // third VfxParams value set to 1 for hybrid and 0 for human. Dragon form, legacy
                // mode and non-player casters fall to the hand crackle.
                if (cinematicHuman(entity) || cinematicHybrid(entity)) {
                    VfxDirector.spawn(new BaguaCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, cinematicHybrid(entity) ? 1f : 0f,
                                    payload.seed(), Math.max(1, (int) payload.duration()))));
                } else {
                    // A follow effect that tracks the caster each tick and ends itself after the
                    // charge duration plus 60 ticks if stop never reaches it.
                    VfxManager.add(new HandCrackle(entity, (int) payload.duration()));
                }
                // The crackle layer plays on both paths.
                SoundDesign.layerOnly(entity.position(), SeiryuSounds.LAYER_CRACKLE, 0.8f, 1.2f);
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                // Only clears HandCrackle effects. A bagua cinematic started above is left running
                // for thunderBagua, which picks it up through BaguaCinematic.of.
                stopAll(HandCrackle.class, entity);
            }
        });
        // Mouth charge, the fallback of both breath charges.
        ChargeVisuals.ChargeVisual mouth = new ChargeVisuals.ChargeVisual() {
            // One MouthCharge is added per start, and stop finishes all of them for the entity, so
            // a repeated start cannot leave a stray one behind.
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                VfxManager.add(new MouthCharge(entity, (int) payload.duration()));
                SoundDesign.play(entity.position(), SeiryuSounds.BREATH_CHARGE, 0.9f, 1.0f);
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                stopAll(MouthCharge.class, entity);
            }
        };
        ChargeVisuals.register(SeiryuAbilities.BLAST_BREATH.id(), new ChargeVisuals.ChargeVisual() {
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                // Every form gets the burst cinematic with cinematics on. Its third VfxParams
                // value is 3.5 in dragon form and 0 in the others.
                if (cinematicHuman(entity) || cinematicHybrid(entity) || cinematicDragon(entity)) {
                    VfxDirector.spawn(new BreathBurstCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, cinematicDragon(entity) ? 3.5f : 0f,
                                    payload.seed(), Math.max(1, (int) payload.duration()))));
                    SoundDesign.play(entity.position(), SeiryuSounds.BREATH_CHARGE, 0.9f, 1.0f);
                } else { // legacy charge
                    mouth.start(level, entity, payload);
                }
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                // Runs even on the cinematic path; the lookup then finds no MouthCharge and does
                // nothing.
                mouth.stop(level, entity, released);
                // A released charge keeps its cinematic so breath() can find it through charging()
                // and release or hand it over. A cancelled charge finishes it here.
                BreathBurstCinematic c = released ? null : BreathBurstCinematic.charging(entity);
                if (c != null) c.finish();
            }
        });
        // The bolo gets the cinematic charge only in dragon form; otherwise the mouth charge.
        ChargeVisuals.register(SeiryuAbilities.BOLO_BREATH.id(), new ChargeVisuals.ChargeVisual() {
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                // Only dragon-form players with cinematics on get the cinematic. The volume
                // matches the blast charge but the pitch is lower, 0.8 against 1.0.
                if (cinematicDragon(entity)) {
                    VfxDirector.spawn(new BreathBurstCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, 3.5f,
                                    payload.seed(), Math.max(1, (int) payload.duration()))));
                    SoundDesign.play(entity.position(), SeiryuSounds.BREATH_CHARGE, 0.9f, 0.8f);
                } else {
                    mouth.start(level, entity, payload);
                }
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                mouth.stop(level, entity, released);
                // Unlike the blast breath, released is not checked. A cancelled and a released
                // bolo charge both call handOver on any charging cinematic.
                BreathBurstCinematic c = BreathBurstCinematic.charging(entity);
                if (c != null) c.handOver();
            }
        });
    }

    /** Per-client-tick dragon presentation: flight cloud puffs, spine lightning
        and the flight wind loop. */
    public static void tickDragons(ClientLevel level) {
        // Each shell pairs an owning player with the SerpentBody it draws; tickDragons only reads
        // the body and spawns effects.
        for (SeiryuDragonEntity shell : DragonRenderer.shells()) {
            Player owner = shell.owner();
            SerpentBody body = shell.body();
            // A shell is skipped without a live owner and body, once it is removed, or while its
            // owner is invisible, so an invisible player gets no puffs, bolts or wind.
            if (owner == null || body == null || shell.isRemoved() || owner.isInvisible()) continue;
            // Speed is the length of the owner's movement vector per tick, so 0.2 and 0.35 below
            // are per-tick distances.
            double speed = owner.getDeltaMovement().length();
            // The same flag test gates both the cloud puffs and the wind loop; the spine lightning
            // ignores it.
            boolean flying = FormFlags.has(owner, 2);
            // In fast flight the legs trail cloud puffs below the body.
            if (flying && speed > 0.2 && body.coil(1f) < 0.5f) {
                // Each leg position gets a puff on about 70% of ticks.
                for (float at : LEG_AT) {
                    if (Fx.random().nextFloat() < 0.7f) {
                        // body.point writes a world position into the shared POINT array for a
                        // distance measured along the body. For example, with neck 2, length 20
                        // and at 0.16, the distance is 5.2. POINT must be read before the next
                        // point call overwrites it.
                        body.point(body.neck + body.length * at, 1f, POINT);
                        // The radius sets both the sideways scatter and how far below the centre
                        // line the puff sits, 0.8 radii down, so puffs stay under thicker parts of
                        // the body.
                        double r = body.radiusAt(at);
                        Fx.spawnFar(SeiryuParticles.CLOUD.get(),
                                POINT[0] + Fx.spread(r), POINT[1] - r * 0.8 + Fx.spread(0.4), POINT[2] + Fx.spread(r),
                                Fx.spread(0.03), -0.01, Fx.spread(0.03));
                    }
                }
                // Now and then a puff at a random point along the body.
                if (Fx.random().nextInt(3) == 0) {
                    float at = Fx.random().nextFloat();
                    body.point(body.neck + body.length * at, 1f, POINT);
                    Fx.spawnFar(SeiryuParticles.CLOUD.get(),
                            POINT[0] + Fx.spread(1.0), POINT[1] + Fx.spread(1.0), POINT[2] + Fx.spread(1.0),
                            0, 0, 0);
                }
            }
            // Occasional spine lightning: a short bolt off the back while the body isn't twisting.
            if (Fx.random().nextInt(60) == 0 && body.twist(1f) < 0.5f) {
                // The range 0.1 to 0.7 of the body keeps bolts off the head and tail ends.
                float at = 0.1f + Fx.random().nextFloat() * 0.6f;
                body.point(body.neck + body.length * at, 1f, POINT);
                // The bolt starts 0.6 radii above the centre line at that point.
                Vec3 a = new Vec3(POINT[0], POINT[1] + body.radiusAt(at) * 0.6, POINT[2]);
                // The end point is taken 0.04 of the body length further along, raised to 0.9
                // radii and scattered up to a block sideways, so the bolt arcs a short way along
                // the back.
                body.point(body.neck + body.length * (at + 0.04f), 1f, POINT);
                Vec3 b = new Vec3(POINT[0] + Fx.spread(1.0),
                        POINT[1] + body.radiusAt(at) * 0.9, POINT[2] + Fx.spread(1.0));
                // Legacy mode uses the older LightningEffect; otherwise a thin, short-lived
                // BoltStrike with two forks. Both get a fresh random seed.
                if (VfxSettings.legacy()) {
                    VfxManager.add(new LightningEffect(a, b, 5, 0.04f, 1, Fx.random().nextLong())
                            .quiet());
                } else {
                    BoltStrike.between(a, b, Fx.random().nextLong())
                            .width(0.12f).life(3).forks(2).rough(0.25f).endGlow(0.6f).spawn();
                }
                // The crackle plays whichever bolt type was drawn.
                SoundDesign.layerOnly(a, SeiryuSounds.LAYER_CRACKLE, 0.35f, 1.3f);
            }
            // The flight wind loop, one per owner.
            if (flying && speed > 0.35) {
                LoopSound wind = WIND.get(owner.getId());
                // A loop starts only when this owner has no stored loop or the stored one has
                // stopped, so each owner has at most one live loop started here.
                if (wind == null || wind.isStopped()) {
                    Player follow = owner;
                    wind = new LoopSound(SeiryuSounds.FLIGHT_LOOP.get(), follow, follow.position(),
                            0.8f, 0.9f, 0, () -> follow.isAlive() && !follow.isRemoved()
                                    && UoUoSeiryu.isIn(follow, "dragon")
                                    && follow.getDeltaMovement().length() > 0.3);
                    WIND.put(owner.getId(), wind);
                    // The loop is stored in WIND before it plays, so later ticks see it and do not
                    // start a second one.
                    Minecraft.getInstance().getSoundManager().play(wind);
                }
            }
        }
        // Every 100 game ticks, stopped loops are pruned. Entries stay for owners whose loop is
        // still playing, even if their shell is gone.
        if (level.getGameTime() % 100 == 0) {
            WIND.int2ObjectEntrySet().removeIf(e -> e.getValue().isStopped());
        }
    }

    /**
     * Fractions of the body length where the leg puffs spawn.
     */
    private static final float[] LEG_AT = {0.16f, 0.58f};
    /**
     * Scratch output for SerpentBody.point. It is shared by all the static code here, so each
     * call's result must be read before the next call.
     */
    private static final double[] POINT = new double[3];
    /**
     * The flight wind loops keyed by owner entity id. tickDragons alone fills and prunes the map.
     */
    private static final Int2ObjectMap<LoopSound> WIND = new Int2ObjectOpenHashMap<>();

    // ---- abilities ------------------------------------------------------

    private static void awaken(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The cinematic path returns at once and skips the legacy bolt, bursts, sound and camera
        // effects below.
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new AwakeningCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            return;
        }
        // When the caster is not loaded on this client, entity is null and the payload position
        // stands in.
        Vec3 at = entity != null ? entity.position() : p.pos();
        // A bolt from 22 blocks overhead down to chest height, with the payload seed so every
        // client draws the same shape.
        VfxManager.add(new LightningEffect(at.add(0, 22, 0), at.add(0, 1.2, 0), 12, 0.12f, 3, p.seed()));
        burst(SeiryuParticles.SCALE_SHARD.get(), at.add(0, 1, 0), 40, 0.35);
        burst(SeiryuParticles.GOLD_SPARK.get(), at.add(0, 1, 0), 20, 0.25);
        SoundDesign.play(at, SeiryuSounds.AWAKEN, 1.2f, 1.0f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.8f, 1.2f));
        // Only the caster's own screen flashes and shakes; nearby players see and hear the effect
        // but get no camera effect.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(0.65f, BOLT_FLASH);
            CameraEffects.shake(0.35f);
        }
    }

    private static void levelUp(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = entity != null ? entity.position().add(0, 1, 0) : p.pos();
        // Angles step by a turn over the scaled count, so a smaller ring is still evenly spread.
        for (int i = 0, n = Fx.count(24); i < n; i++) {
            // With n at 24 the step is 15 degrees; if Fx.count returns 12, it becomes 30 degrees
            // and the ring stays closed.
            float a = i * Mth.TWO_PI / n;
            // Sparks sit on a ring of radius 0.8 with up to 0.6 vertical scatter and rise at 0.06
            // per tick.
            Fx.spawn(SeiryuParticles.GOLD_SPARK.get(),
                    at.x + Mth.cos(a) * 0.8, at.y + Fx.spread(0.6), at.z + Mth.sin(a) * 0.8,
                    0, 0.06, 0);
        }
        SoundDesign.play(at, DFSounds.MASTERY_LEVEL_UP, 1.0f, 1.0f,
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.4f, 1.4f));
    }

    private static void reincarnate(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Always uses the payload position, even when the entity is loaded, and has no cinematic
        // branch.
        Vec3 at = p.pos();
        VfxManager.add(new LightningEffect(at.add(0, 18, 0), at, 10, 0.1f, 2, p.seed()));
        burst(SeiryuParticles.CLOUD.get(), at, 12, 0.1);
        SoundDesign.play(at, DFSounds.FRUIT_REINCARNATE, 1.0f, 1.0f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.6f, 1.3f));
    }

    /**
     * The legacy transform, reached from enterDragon when the caster is missing or legacy mode is
     * on. The dragon flag scales most values.
     */
    private static void transform(ClientLevel level, @Nullable Entity entity, FxPayload p, boolean dragon) {
        Vec3 at = entity != null ? entity.position() : p.pos();
        // The scale doubles the ground ring, 4.5 to 9, and the bolt foot circle, 1.4 to 2.8.
        float scale = dragon ? 2f : 1f;
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.1, 0),
                Vec3.ZERO, 4.5f * scale, 0f, 16, 2, 1.0f).tint(122, 214, 255).shell(242, 210, 90));
        int bolts = dragon ? 7 : 4;
        for (int i = 0; i < bolts; i++) {
            // Bolts are evenly spaced around the circle, seven for the dragon.
            float a = i * Mth.TWO_PI / bolts;
            Vec3 foot = at.add(Mth.cos(a) * 1.4 * scale, 0, Mth.sin(a) * 1.4 * scale);
            // Each bolt's top is taken 1.2 radians further around a 0.6 circle, so bolts lean
            // across the centre instead of rising straight up.
            Vec3 top = at.add(Mth.cos(a + 1.2f) * 0.6, dragon ? 6 : 3, Mth.sin(a + 1.2f) * 0.6);
            // The seed plus the index gives each bolt its own shape while staying the same on
            // every client.
            VfxManager.add(new LightningEffect(foot, top, 10, 0.07f, 1, p.seed() + i).quiet());
        }
        if (dragon) {
            // A tall bolt up into the sky.
            VfxManager.add(new LightningEffect(at.add(0, 2, 0),
                    at.add(Fx.spread(3), 26, Fx.spread(3)), 14, 0.16f, 3, p.seed() ^ 0x4D));
            burst(SeiryuParticles.CLOUD.get(), at.add(0, 1, 0), 30, 0.25);
        }
        burst(SeiryuParticles.SCALE_SHARD.get(), at.add(0, 1.2, 0), dragon ? 80 : 40, 0.4);
        burst(SeiryuParticles.GOLD_SPARK.get(), at.add(0, 1.2, 0), dragon ? 40 : 20, 0.3);
        SoundDesign.play(at, dragon ? SeiryuSounds.FORM_DRAGON : SeiryuSounds.FORM_HYBRID, 1.3f, 1.0f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, dragon ? 1f : 0.6f, 1.0f),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.8f, dragon ? 0.8f : 1.1f));
        // The caster gets direct flash, shake and FOV punch. Everyone else gets a shake at the
        // position, whose last argument is 48 in dragon form and 24 otherwise.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(dragon ? 0.6f : 0.4f, BOLT_FLASH);
            CameraEffects.shake(dragon ? 0.7f : 0.45f);
            CameraEffects.fovPunch(0.12f);
        } else {
            CameraEffects.shakeAt(at, dragon ? 0.5f : 0.3f, dragon ? 48 : 24);
        }
    }

    private static void revert(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = entity != null ? entity.position().add(0, 1, 0) : p.pos();
        // A plain burst and sound; no cinematic branch and no camera effect.
        burst(SeiryuParticles.CLOUD.get(), at, 18, 0.12);
        burst(SeiryuParticles.SCALE_SHARD.get(), at, 24, 0.2);
        SoundDesign.play(at, SeiryuSounds.FORM_REVERT, 1.0f, 1.0f);
    }

    /** Cinematics run only for players with cinematics on; this one for a player in human form. */
    private static boolean cinematicHuman(@Nullable Entity entity) {
        // Null and non-player entities give false, so every cinematic branch gated by these three
        // helpers falls to its legacy path for them.
        return entity instanceof Player p
                && !VfxSettings.legacy() && !UoUoSeiryu.isIn(p, "hybrid") && !UoUoSeiryu.isIn(p, "dragon");
    }

    private static boolean cinematicDragon(@Nullable Entity entity) {
        // Unlike cinematicHuman, this needs the dragon form to be active.
        return entity instanceof Player p && !VfxSettings.legacy() && UoUoSeiryu.isIn(p, "dragon");
    }

    /** Entering dragon form drives the transform cinematic (spawning one if the
        charge didn't), or plays the legacy transform. */
    private static void enterDragon(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // A caster not loaded here gets the legacy transform at the payload position, even with
        // cinematics on.
        if (entity == null || VfxSettings.legacy()) { transform(level, entity, p, true); return; }
        // Picks up the cinematic the dragon charge's stop left running on release. A cinematic
        // spawned here instead gets duration 0.
        DragonTransformCinematic c = DragonTransformCinematic.of(entity);
        if (c == null) c = VfxDirector.spawn(new DragonTransformCinematic(level, VfxAnchor.of(entity, entity.position()),
                new VfxParams(entity.position(), Vec3.ZERO, 0f, p.seed(), 0)));
        // change is called on both the found and the newly spawned cinematic. The layered form
        // sound plays only on this path; transform plays its own.
        c.change(level);
        SoundDesign.play(entity.position(), SeiryuSounds.FORM_DRAGON, 1.5f, 1.0f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.2f, 0.9f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0f, 0.7f),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.9f, 0.8f));
    }

    private static boolean cinematicHybrid(@Nullable Entity entity) {
        // True only for a player in hybrid form with cinematics on.
        return entity instanceof Player p && !VfxSettings.legacy() && UoUoSeiryu.isIn(p, "hybrid");
    }

    // ---- ground abilities ------------------------------------------

    /** Bagua strike: drives the bagua cinematic (spawning one if needed), or
        plays the legacy shockwaves and bolts. */
    private static void thunderBagua(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // An extra of 1 marks a hybrid caster; any other value takes the human values.
        boolean hybrid = p.extra() == 1;
        Vec3 at = p.pos();
        // A direction with squared length below 1e-4 falls back to +Z, so the cone and bolt fan
        // always have a heading.
        Vec3 dir = p.dir().lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : p.dir().normalize();
        // The power is the radius the strike covers.
        float radius = p.power();
        if (entity != null && !VfxSettings.legacy()) {
            // Normally finds the cinematic the bagua charge started. When the charge start was
            // missed, one is spawned here with duration 1 so the strike still plays.
            BaguaCinematic c = BaguaCinematic.of(entity);
            if (c == null) c = VfxDirector.spawn(new BaguaCinematic(level, VfxAnchor.of(entity, entity.position()),
                    new VfxParams(entity.position(), dir, hybrid ? 1f : 0f, p.seed(), 1)));
            c.strike(level, at, dir, radius, hybrid);
            SoundDesign.play(at, SeiryuSounds.THUNDER_BAGUA, hybrid ? 1.8f : 1.3f, hybrid ? 0.8f : 1.0f,
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, hybrid ? 1.0f : 0.6f, 1.2f),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, hybrid ? 0.9f : 0.5f, 0.9f),
                    SoundDesign.layer(SeiryuSounds.THUNDER_BAGUA_SWING, 0.8f, 1.0f));
            return;
        }
        // In legacy mode the hybrid ring is 1.5 times the radius, so a power of 6 gives 9.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.15, 0),
                Vec3.ZERO, radius * (hybrid ? 1.5f : 1f), 0f, hybrid ? 16 : 12, hybrid ? 3 : 2, 1.0f)
                .tint(182, 108, 255).shell(230, 210, 255));
        // The cone wavefront is the swing's arc; skipped when the caster is the
        // camera — a forward cone grows straight into their face.
        if (!ClientFxUtil.firstPersonCaster(entity)) {
            VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.CONE, at.add(0, 0.8, 0), dir,
                    radius * 1.2f, 0.6f, 10, 2, 0.8f).tint(182, 108, 255).shell(243, 232, 255));
        }
        int bolts = hybrid ? 10 : 6;
        for (int i = 0; i < bolts; i++) {
            // The fan is centred on the heading of dir. With 6 bolts the offsets run from -2.5 to
            // +2.5 steps of 0.45 rad, so -1.125 to +1.125. With 10 hybrid bolts they run from -4.5
            // to +4.5 steps of 0.62, so -2.79 to +2.79.
            float a = (float) Math.atan2(dir.z, dir.x) + (i - (bolts - 1) * 0.5f) * (hybrid ? 0.62f : 0.45f);
            // Bit i of the seed picks the reach: a set bit gives the full radius, a clear bit 0.7
            // of it. A radius of 6 gives 6 or 4.2, the same on every client.
            double reach = radius * (0.7 + 0.3 * ((p.seed() >> i) & 1));
            // Odd bolts end 0.8 higher than even ones, 1.0 against 0.2 above the ground.
            Vec3 end = at.add(Mth.cos(a) * reach, 0.2 + ((i & 1) == 0 ? 0 : 0.8),
                    Mth.sin(a) * reach);
            // The seed plus i times 13 gives each bolt its own shape.
            VfxManager.add(new LightningEffect(at.add(0, 0.3, 0), end, hybrid ? 10 : 8,
                    hybrid ? 0.09f : 0.07f, 1, p.seed() + i * 13L));
        }
        // A vertical bolt 4 blocks tall, or 7 for hybrid, with its own derived seed.
        VfxManager.add(new LightningEffect(at, at.add(0, hybrid ? 7 : 4, 0), 8, 0.1f, 2, p.seed() ^ 0x9E37));
        if (hybrid) {
            // Only hybrid strikes crack the ground, over 1.4 times the radius.
            VfxManager.add(new GroundCrackEffect(at, radius * 1.4f, 9, 40, p.seed(), 0xF3E8FF, BOLT_FLASH));
        }
        burst(SeiryuParticles.BOLT_SPARK.get(), at.add(0, 0.5, 0), hybrid ? 30 : 16, 0.4);
        SoundDesign.play(at, SeiryuSounds.THUNDER_BAGUA, hybrid ? 1.8f : 1.3f, hybrid ? 0.8f : 1.0f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, hybrid ? 0.9f : 0.5f, 1.2f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, hybrid ? 0.8f : 0.4f, 0.9f),
                SoundDesign.layer(SeiryuSounds.THUNDER_BAGUA_SWING, 0.8f, 1.0f));
        // The caster gets direct shake, FOV punch and flash. Others get a shake at the strike
        // position, with a last argument of 32 for hybrid and 20 otherwise.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(hybrid ? 0.6f : 0.35f);
            CameraEffects.fovPunch(hybrid ? 0.12f : 0.08f);
            CameraEffects.flash(hybrid ? 0.3f : 0.15f, BOLT_FLASH);
        } else {
            CameraEffects.shakeAt(at, hybrid ? 0.45f : 0.25f, hybrid ? 32 : 20);
        }
    }

    private static void chainArc(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Cinematic path: a branching bolt from pos to dir with an impact at its end.
        if (!VfxSettings.legacy()) {
            // Here p.dir() carries the arc's end point, not a direction; the bolt runs from pos to
            // that point.
            BoltStrike.between(p.pos(), p.dir(), p.seed()).width(0.16f).life(7)
                    .forks(3).rough(0.15f).heat(1.2f).endGlow(1.2f).spawn();
            // The impact and the sound both sit at that end point, and the seed XOR keeps the
            // impact's randomness apart from the bolt's.
            Impact.at(level, p.dir(), p.seed() ^ 0xCA)
                    .thunder().flash(0.6f).glow(BOLT_FLASH).sparks(14, 0.45f).embers(8).play();
            SoundDesign.play(p.dir(), SeiryuSounds.CHAIN_ARC, 0.8f, 1.0f);
            return;
        }
        // The legacy path draws only the bolt, with the same sound at the end point.
        VfxManager.add(new LightningEffect(p.pos(), p.dir(), 7, 0.06f, 1, p.seed()));
        SoundDesign.play(p.dir(), SeiryuSounds.CHAIN_ARC, 0.8f, 1.0f);
    }

    // ---- breath ----------------------------------------------------

    private static void breath(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The extra carries the breath duration in ticks. Any value above 0 is a beam; 0 or less
        // is a single shot.
        int duration = p.extra();
        boolean beam = duration > 0;
        // Beam breathing gets its own dedicated cinematic + its continuous stream
        // sound looped for the channel — hybrid and dragon alike.
        if (beam && (cinematicHybrid(entity) || cinematicDragon(entity))) {
            // Any charging burst cinematic is handed over before the beam cinematic starts.
            BreathBurstCinematic c = BreathBurstCinematic.charging(entity);
            if (c != null) c.handOver();
            boolean dragon = cinematicDragon(entity);
            // The extra constructor value is 5 in dragon form and 1.7 in hybrid.
            VfxDirector.spawn(new PlasmaBeamCinematic(level, VfxAnchor.of(entity, p.pos()),
                    VfxParams.of(p), dragon ? 5f : 1.7f));
            // Louder and lower for the dragon.
            SoundDesign.play(p.pos(), SeiryuSounds.BREATH_RELEASE,
                    dragon ? 2.0f : 1.5f, dragon ? 0.85f : 1.0f);
            // The stream loop is given the beam duration and a condition that the caster is alive.
            Minecraft.getInstance().getSoundManager().play(new LoopSound(SeiryuSounds.BREATH_LOOP
                    .get(), entity, entity.position(), dragon ? 1.6f : 1.2f,
                    dragon ? 0.85f : 1.0f, duration, () -> entity.isAlive()));
            return;
        }
        // A single shot in human form releases the charged burst cinematic.
        if (!beam && cinematicHuman(entity)) {
            // Normally finds the cinematic the blast charge left running on release. When none
            // exists, one is spawned here with duration 1 so release still plays.
            BreathBurstCinematic c = BreathBurstCinematic.charging(entity);
            if (c == null) c = VfxDirector.spawn(new BreathBurstCinematic(level,
                    VfxAnchor.of(entity, entity.position()),
                    new VfxParams(entity.position(), Vec3.ZERO, 0, p.seed(), 1)));
            // The release uses the shot's position, direction and power.
            c.release(level, p.pos(), p.dir(), p.power());
            SoundDesign.play(p.pos(), SeiryuSounds.BREATH_RELEASE, 1.1f, 1.15f);
            return;
        }
        // Every other case reaches here: legacy mode, non-player casters, beams from human-form
        // players, and single shots from hybrid or dragon forms. The entity may be null.
        VfxManager.add(new BreathEffect(entity, p.pos(), p.dir(), p.power(), duration, p.seed()));
        // Release sound by stream kind: quick burst for a shot, loud roar + the
        // continuous stream loop for a beam (louder still in dragon form).
        boolean dragonForm = entity instanceof Player pl && UoUoSeiryu.isIn(pl, "dragon");
        // Worked values: a dragon beam plays at volume 2.0 and pitch 0.85, a hybrid or human beam
        // at 1.5 and 1.0, and any shot at 1.1 and 1.15.
        SoundDesign.play(p.pos(), SeiryuSounds.BREATH_RELEASE,
                beam ? (dragonForm ? 2.0f : 1.5f) : 1.1f, beam ? (dragonForm ? 0.85f : 1.0f) : 1.15f);
        // The loop needs an entity to follow, so a beam from an unloaded caster gets only the
        // release sound.
        if (beam && entity != null) {
            Minecraft.getInstance().getSoundManager().play(new LoopSound(SeiryuSounds.BREATH_LOOP.get(),
                    entity, entity.position(), dragonForm ? 1.6f : 1.2f, dragonForm ? 0.85f : 1.0f,
                    duration, () -> entity.isAlive()));
        }
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(beam ? 0.3f : 0.15f);
            CameraEffects.fovPunch(0.06f);
            // Only beams get the sustained shake, held for the beam's duration in ticks.
            if (beam) CameraEffects.sustain(0.18f, duration);
        }
    }

    private static void breathImpact(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        // An extra of 1 marks a hit from a beam; anything else is a shot.
        boolean fromBeam = p.extra() == 1;
        // Plasma-beam explosion.
        PlasmaBeamCinematic plasma = fromBeam && (cinematicHybrid(entity) || cinematicDragon(entity))
                ? PlasmaBeamCinematic.of(entity) : null;
        if (plasma != null) {
            plasma.explode(level, at, p.power());
            boolean big = cinematicDragon(entity);
            SoundDesign.play(at, SeiryuSounds.BREATH_BURST,
                    big ? 1.6f : 1.0f, (big ? 0.85f : 1.0f) + Fx.random().nextFloat() * 0.15f);
            return;
        }
        // A fired burst cinematic lands its impact here.
        BreathBurstCinematic burst = !fromBeam && cinematicHuman(entity)
                ? BreathBurstCinematic.fired(entity) : null;
        if (burst != null) {
            burst.impact(at, p.power());
            SoundDesign.play(at, SeiryuSounds.BREATH_BURST, 1.2f, 1.0f + Fx.random().nextFloat() * 0.1f);
            return;
        }
        // The fluid is tested 0.05 below the impact point, so a hit resting on a water surface
        // still counts. In that case it gives steam and a hiss instead of flames.
        if (!level.getFluidState(BlockPos.containing(at.x, at.y - 0.05, at.z)).isEmpty()) {
            burst(SeiryuParticles.CLOUD.get(), at.add(0, 0.3, 0), fromBeam ? 6 : 14, 0.12);
            // Quenched in fluid: steam and a short hiss.
            SoundDesign.layerOnly(at, SeiryuSounds.LAYER_FLAME, 0.5f, 1.6f);
            return;
        }
        // Beam hits use 6 flames against 18 for shots, before Fx.count scaling.
        int n = Fx.count(fromBeam ? 6 : 18);
        for (int i = 0; i < n; i++) {
            // The sideways scatter grows with power; a power of 2 scatters flames up to 1.2
            // blocks, and each flame rises at 0.06 to 0.14.
            Fx.spawn(SeiryuParticles.FLAME.get(),
                    at.x + Fx.spread(0.6 * p.power()), at.y + Fx.spread(0.4),
                    at.z + Fx.spread(0.6 * p.power()),
                    Fx.spread(0.15), 0.06 + Fx.random().nextFloat() * 0.08, Fx.spread(0.15));
        }
        // The bound comes from Fx.count and is evaluated on each pass; each pass adds one smoke
        // puff and one ember.
        for (int i = 0; i < Fx.count(fromBeam ? 2 : 6); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(0.6), at.y + 0.2,
                    at.z + Fx.spread(0.6), 0, 0.04, 0);
            Fx.spawn(SeiryuParticles.EMBER.get(), at.x + Fx.spread(0.6), at.y + 0.2,
                    at.z + Fx.spread(0.6), Fx.spread(0.1), 0.1, Fx.spread(0.1));
        }
        // Pitch jitter of 0.95 to 1.1; beam hits are quieter at 1.0 against 1.2.
        SoundDesign.play(at, SeiryuSounds.BREATH_BURST, fromBeam ? 1.0f : 1.2f,
                0.95f + Fx.random().nextFloat() * 0.15f);
    }

    private static void flameCloud(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The cinematic needs a loaded caster; its layered sound plays once here, and flameTrail
        // plays no sound of its own while this cinematic runs.
        if (entity != null && !VfxSettings.legacy()) {
            VfxDirector.spawn(new FlameCloudCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            SoundDesign.play(p.pos(), SeiryuSounds.FLAME_CLOUD, 1.0f, 1.0f,
                    SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.7f, 0.8f),
                    SoundDesign.layer(DFSounds.LAYER_WIND, 0.6f, 1.2f));
            return;
        }
        // No separate visual in legacy mode.
    }

    private static void flameTrail(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The riding cinematic is looked up only for a loaded caster with cinematics on.
        FlameCloudCinematic cloud = entity == null || VfxSettings.legacy()
                ? null : FlameCloudCinematic.riding(entity);
        if (cloud != null) {
            cloud.trail(level, p.pos(), p.dir(), p.power(), p.extra());
            return; // the cinematic draws the trail itself
        }
        // The fallback draws its own trail and sound, and punches the FOV for the caster.
        VfxManager.add(new FlameTrailEffect(p.pos(), p.dir(), p.power(), p.extra()));
        SoundDesign.play(p.pos(), SeiryuSounds.FLAME_CLOUD, 1.0f, 1.0f,
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.6f, 0.8f));
        if (ClientFxUtil.isLocal(entity)) CameraEffects.fovPunch(0.10f);
    }

    private static void dashStreak(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // With a loaded caster and cinematics on, the dash cinematic plays with a four-part
        // layered sound and returns.
        if (entity != null && !VfxSettings.legacy()) {
            VfxDirector.spawn(new DragonDashCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            SoundDesign.play(p.pos(), SeiryuSounds.DRAGON_DASH, 1.0f, 1.0f,
                    SoundDesign.layer(DFSounds.LAYER_WIND, 0.7f, 1.4f),
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.45f, 1.5f),
                    SoundDesign.layer(SeiryuSounds.LAYER_CRACKLE, 0.7f, 1.1f));
            return;
        }
        // The legacy streak needs an entity to follow, but the sound plays without one.
        if (entity != null) VfxManager.add(new DashStreakEffect(entity, p.extra(), p.seed()));
        SoundDesign.play(p.pos(), SeiryuSounds.DRAGON_DASH, 1.0f, 1.0f,
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.7f, 1.4f));
        if (ClientFxUtil.isLocal(entity)) CameraEffects.fovPunch(0.15f);
    }

    private static void meleeSpark(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        // An extra of 1 marks a flame hit; any other value gives the lightning crackle.
        if (p.extra() == 1) {
            burst(SeiryuParticles.FLAME.get(), at, 10, 0.12);
            burst(SeiryuParticles.EMBER.get(), at, 6, 0.15);
            SoundDesign.layerOnly(at, SeiryuSounds.LAYER_FLAME, 0.5f, 1.3f);
        } else {
            for (int i = 0; i < 3; i++) {
                // Three tiny bolts end up to one block from the hit in each axis, with seeds
                // p.seed()+0 to +2.
                Vec3 end = at.add(Fx.spread(1), Fx.spread(1), Fx.spread(1));
                VfxManager.add(new LightningEffect(at, end, 4, 0.035f, 0, p.seed() + i).quiet());
            }
            burst(SeiryuParticles.BOLT_SPARK.get(), at, 6, 0.2);
            SoundDesign.layerOnly(at, SeiryuSounds.LAYER_CRACKLE, 0.5f, 1.4f);
        }
    }

    private static void fireball(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The in-flight visual is chosen here, and fireballImpact later finds it by seed, either
        // as a FireballEffect or a MeteorCinematic.
        if (VfxSettings.legacy()) {
            VfxManager.add(new FireballEffect(p.pos(), p.dir(), p.power(), p.extra(), p.seed()));
        } else {
            VfxDirector.spawn(new MeteorCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
        }
        // The launch sound plays only for shots near the caster, and at most
        // once every 3 ticks so rapid shots don't stack it.
        boolean spat = entity == null || p.pos().distanceToSqr(entity.position()) < 144;
        long now = level.getGameTime();
        // The gap must be more than 2 ticks: after a sound at tick 10, a shot at tick 12 is silent
        // and one at tick 13 plays.
        if (spat && now - lastSpit > 2) {
            lastSpit = now;
            SoundDesign.play(p.pos(), SeiryuSounds.BOLO_BREATH,
                    1.3f, 0.9f + Fx.random().nextFloat() * 0.2f);
        }
    }

    /**
     * Starts far below any game time, yet halved so now minus it cannot overflow, and the first
     * shot always plays. It is a single static value, so shots from every caster share the 3-tick
     * gap.
     */
    private static long lastSpit = Long.MIN_VALUE / 2;

    private static void fireballImpact(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The meteor for this shot is found by seed (or spawned) and lands its impact.
        if (!VfxSettings.legacy()) {
            // The meteor spawned by fireball() is found by seed. When the launch was missed, one
            // is spawned with duration 2 so the impact still plays.
            MeteorCinematic m = MeteorCinematic.of(p.seed());
            if (m == null) {
                m = VfxDirector.spawn(new MeteorCinematic(level,
                        VfxAnchor.of(entity, p.pos()), new VfxParams(p.pos(), p.dir(), p.power(), p.seed(), 2)));
            }
            m.impact(level, p.pos(), p.power());
            impactSound(p.pos(), p.power());
            return;
        }
        // Finish the in-flight effect for this shot.
        FireballEffect ball = VfxManager.find(FireballEffect.class, e -> e.seed == p.seed());
        if (ball != null) ball.finish();
        Vec3 at = p.pos();
        float size = p.power();
        // A hot flash and a ground shockwave ring, scaled by size.
        VfxManager.add(new ImpactFlareEffect(at, 2.2f * size, 7, 0xFFFBE0, 0xFFB72E));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.1, 0),
                Vec3.ZERO, 2.6f * size, 0f, 8, 1, 0.7f).tint(255, 154, 58).shell(255, 228, 122));
        burst(SeiryuParticles.FLAME.get(), at, 14, 0.2 * size);
        burst(SeiryuParticles.EMBER.get(), at, 8, 0.25 * size);
        for (int i = 0; i < Fx.count(3); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(0.5), at.y + 0.3,
                    at.z + Fx.spread(0.5), 0, 0.05, 0);
        }
        // Uses the same 1.5 threshold as impactSound, so large shots are both louder and cracked.
        if (size >= 1.5f) { // large shots also crack the ground
            VfxManager.add(new GroundCrackEffect(at, 2.2f * size, 8, 60, p.seed(), 0xFFE9A8, 0xFFB72E));
            for (int i = 0; i < Fx.count(8); i++) {
                // The smoke is stacked 0.4 higher per step into a rising column.
                Fx.spawnFar(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(1.5), at.y + 0.5 + i * 0.4,
                        at.z + Fx.spread(1.5), 0, 0.08, 0);
            }
            burst(SeiryuParticles.FLAME.get(), at, 20, 0.35);
        }
        impactSound(at, size);
        // Everyone nearby gets the shake, the caster included. Its last argument scales with size,
        // 32 for size 2.
        CameraEffects.shakeAt(at, 0.12f * size, 16 * size);
    }

    /** The impact sound: louder and lower for large shots, with a slight pitch jitter. */
    private static void impactSound(Vec3 at, float size) {
        // Shares the 1.5 threshold with the large-shot branch of fireballImpact.
        boolean meteor = size >= 1.5f;
        // The jitter is plus or minus 0.05, so a large shot plays at 0.85 to 0.95 and a small one
        // at 1.05 to 1.15.
        SoundDesign.play(at, SeiryuSounds.FIREBALL_IMPACT,
                meteor ? 1.5f : 0.9f,
                (meteor ? 0.9f : 1.1f) + (Fx.random().nextFloat() - 0.5f) * 0.1f);
    }

    private static void roar(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Starts at the mouth.
        Vec3 at = entity != null ? BreathEffect.mouth(entity, 1f) : p.pos();
        // A near-zero direction falls back to +Z, as in thunderBagua.
        Vec3 dir = p.dir().lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : p.dir().normalize();
        float range = p.power();
        // The extra is the cone angle in degrees, capped at 160 so the tangent stays finite. An
        // extra of 90 gives tan 45° × 0.5 = 0.5, and 200 is capped to 160, giving about 2.84.
        float spread = (float) Math.tan(Math.toRadians(Math.min(160, p.extra()) * 0.5)) * 0.5f;
        if (!VfxSettings.legacy()) {
            // The cinematic gets the raw extra value, not the derived spread, and this path has no
            // camera effect.
            VfxDirector.spawn(new RoarCinematic(level, VfxAnchor.of(entity, at),
                    new VfxParams(at, dir, range, p.seed(), p.extra())));
            SoundDesign.play(at, SeiryuSounds.ROAR, 2.4f, 0.8f,
                    SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 1.3f, 0.6f),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, 0.8f, 0.6f),
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.6f, 0.7f));
            return;
        }
        // An outer cone and an inner one at 0.6 of the range and 0.7 of the spread.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.CONE, at, dir, range, spread, 16, 4, 1.1f)
                .tint(200, 228, 255).shell(255, 255, 255));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.CONE, at, dir, range * 0.6f, spread * 0.7f, 10, 2, 0.9f)
                .tint(122, 196, 255).shell(232, 248, 255));
        for (int i = 0; i < Fx.count(30); i++) {
            // Each puff's heading is dir jittered by the spread, twice as wide sideways as up and
            // down. It starts up to 3 blocks out along that heading and moves at 0.9 of it.
            Vec3 d = dir.add(Fx.spread(spread * 2), Fx.spread(spread), Fx.spread(spread * 2)).normalize();
            double t = Fx.random().nextFloat() * 3f;
            Fx.spawnFar(SeiryuParticles.CLOUD.get(), at.x + d.x * t, at.y + d.y * t, at.z + d.z * t,
                    d.x * 0.9, d.y * 0.9, d.z * 0.9);
        }
        SoundDesign.play(at, SeiryuSounds.ROAR, 2.4f, 0.8f,
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 1.3f, 0.6f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.8f, 0.6f));
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(0.6f);
            CameraEffects.fovPunch(0.12f);
        } else {
            // Other players' shake reaches 2.5 times the roar range.
            CameraEffects.shakeAt(at, 0.7f, range * 2.5);
        }
    }

    private static void twister(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Every branch follows or looks up the caster, so nothing plays without one.
        if (entity == null) return;
        if (!VfxSettings.legacy()) {
            // Any running twister is released before the new event is handled, so a tail whip also
            // ends the current twister.
            TwisterCinematic spinning = TwisterCinematic.of(entity);
            if (spinning != null) spinning.release(level);
            // extra <= 0 = tail whip: the sound alone, no twister.
            if (p.extra() <= 0) {
                SoundDesign.play(entity.position(), SeiryuSounds.TAIL_WHIP, 1.4f, 0.7f,
                        SoundDesign.layer(DFSounds.LAYER_WIND, 1.0f, 0.7f),
                        SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6f, 0.8f));
                return;
            }
            VfxDirector.spawn(new TwisterCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            // The loop lasts the twister's duration plus 10 ticks and is conditioned on the
            // caster's TWISTING form flag.
            Minecraft.getInstance().getSoundManager().play(new LoopSound(SeiryuSounds.TWISTER_LOOP.get(),
                    entity, entity.position(), 1.6f, 0.9f, p.extra() + 10,
                    () -> FormFlags.has((Player) entity, DragonShells.TWISTING)));
            SoundDesign.play(entity.position(), SeiryuSounds.TAIL_WHIP, 1.2f, 0.8f,
                    SoundDesign.layer(DFSounds.LAYER_WIND, 1.2f, 0.8f),
                    SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.7f, 0.9f),
                    SoundDesign.layer(SeiryuSounds.LAYER_CRACKLE, 0.6f, 0.9f));
            return;
        }
        // Legacy path — only reachable with cinematics disabled (VfxSettings).
        TwisterEffect old = VfxManager.find(TwisterEffect.class, e -> e.casterId() == entity.getId());
        if (old != null) old.stop();
        if (p.extra() <= 0) {
            burst(SeiryuParticles.CLOUD.get(), entity.position(), 30, 0.6);
            SoundDesign.play(entity.position(), SeiryuSounds.TAIL_WHIP, 1.4f, 0.7f,
                    SoundDesign.layer(DFSounds.LAYER_WIND, 1.0f, 0.7f));
            return;
        }
        // The power and duration come from the payload; the sustained shake below lasts that same
        // duration for the caster.
        VfxManager.add(new TwisterEffect(entity, p.power(), p.extra(), p.seed()));
        Minecraft.getInstance().getSoundManager().play(new LoopSound(SeiryuSounds.TWISTER_LOOP.get(),
                entity, entity.position(), 1.6f, 0.9f, p.extra() + 10,
                () -> FormFlags.has((Player) entity, DragonShells.TWISTING)));
        SoundDesign.play(entity.position(), SeiryuSounds.TAIL_WHIP, 1.2f, 0.8f,
                SoundDesign.layer(DFSounds.LAYER_WIND, 1.2f, 0.8f),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.7f, 0.9f));
        if (ClientFxUtil.isLocal(entity)) CameraEffects.sustain(0.12f, p.extra());
    }

    /**
     * The storm cloud, two event shapes on one channel: {@code extra > 0} forms
     * or moves it over {@code pos}, {@code extra <= 0} ends it.
     */
    private static void storm(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The cloud effect is looked up once and used by both the end branch and the move branch.
        StormCloudEffect old = entity == null ? null
                : VfxManager.find(StormCloudEffect.class, e -> e.casterId() == entity.getId());
        // Ending needs no position. The cloud effect and the cinematic are stopped if found, and
        // either may be missing.
        if (p.extra() <= 0) {
            if (old != null) old.stop();
            StormCinematic sc = entity == null ? null : StormCinematic.of(entity);
            if (sc != null) sc.stop();
            return;
        }
        // Forming or moving needs the caster for the follow effect and the bolt's start.
        if (entity == null) return;
        // The cloud effect is added on both paths. strike() looks it up by caster id to light it,
        // so the old cloud is removed and the lookup finds the new one.
        if (old != null) old.finish();
        // The new cloud takes the payload position, power and extra as constructed.
        VfxManager.add(new StormCloudEffect(entity, p.pos(), p.power(), p.extra()));
        if (!VfxSettings.legacy()) {
            // A thick bolt from the caster to the storm, then the storm cinematic
            // is moved there or spawned.
            BoltStrike.between(entity.position().add(0, 2, 0), p.pos(), p.seed())
                    .width(0.7f).life(10).forks(4).rough(0.08f).heat(1.3f).endGlow(3f).spawn();
            // The impact burst sits at the caster's bolt start, not at the storm.
            Impact.at(level, entity.position().add(0, 2, 0), p.seed() ^ 0x5B)
                    .caster(entity).thunder().flash(2.0f).glow(BOLT_FLASH)
                    .sparks(40, 0.7f).embers(24).trauma(0.4f, 0.08f, 2.6f).lens(0.3f)
                    .screenFlash(0.15f).play();
            StormCinematic sc = StormCinematic.of(entity);
            // A running storm cinematic is moved; only when none is found is a new one spawned.
            if (sc != null) sc.moveTo(p.pos());
            else VfxDirector.spawn(new StormCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            SoundDesign.play(p.pos(), SeiryuSounds.STORM, 2.2f, 0.8f,
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 0.7f),
                    SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 1.0f, 0.7f));
            return;
        }
        // The legacy bolt runs from 2 blocks above the caster to the storm, and only the caster
        // gets flash and shake.
        VfxManager.add(new LightningEffect(entity.position().add(0, 2, 0), p.pos(),
                10, 0.16f, 3, p.seed()));
        SoundDesign.play(p.pos(), SeiryuSounds.STORM, 2.2f, 0.8f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 0.7f),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 1.0f, 0.7f));
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(0.35f, BOLT_FLASH);
            CameraEffects.shake(0.5f);
        }
    }

    /** One lightning strike from {@code dir} (the top) down to {@code pos} (the ground). */
    private static void strike(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 ground = p.pos();
        Vec3 top = p.dir();
        if (!VfxSettings.legacy()) {
            // The cinematic draws the whole strike.
            StormCinematic.strike(level, entity, ground, top, p.seed());
            // The cloud is still a StormCloudEffect on this path, since storm() adds one in both
            // modes.
            StormCloudEffect lit = entity == null ? null
                    : VfxManager.find(StormCloudEffect.class, e -> e.casterId() == entity.getId());
            if (lit != null) lit.flash(ground);
            SoundDesign.play(ground, SeiryuSounds.STORM_STRIKE, 2.4f, 0.9f + Fx.random().nextFloat() * 0.2f,
                    true, SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 1.0f),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6f, 1.1f));
            return;
        }
        // Main bolt + an offset crackle branch that lands with it.
        VfxManager.add(new LightningEffect(top, ground, 9, 0.32f, 4, p.seed()));
        VfxManager.add(new LightningEffect(top.add(Fx.spread(3), 0, Fx.spread(3)),
                ground.add(Fx.spread(1.5), 0, Fx.spread(1.5)), 6, 0.12f, 2, p.seed() ^ 0x77).quiet());
        // A flare, a ring, cracks and sparks all centred on the ground point.
        VfxManager.add(new ImpactFlareEffect(ground.add(0, 0.6, 0), 3.2f, 8, 0xFFFFFF, BOLT_FLASH));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, ground.add(0, 0.12, 0),
                Vec3.ZERO, 4.5f, 0f, 10, 2, 0.9f).tint(182, 108, 255).shell(243, 232, 255));
        VfxManager.add(new GroundCrackEffect(ground, 3.2f, 6, 50, p.seed(), 0xF3E8FF, BOLT_FLASH));
        burst(SeiryuParticles.BOLT_SPARK.get(), ground.add(0, 0.4, 0), 24, 0.45);
        for (int i = 0; i < Fx.count(4); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, ground.x + Fx.spread(0.8), ground.y + 0.3,
                    ground.z + Fx.spread(0.8), 0, 0.06, 0);
        }
        // Light the storm cloud at the strike.
        StormCloudEffect cloud = entity == null ? null
                : VfxManager.find(StormCloudEffect.class, e -> e.casterId() == entity.getId());
        if (cloud != null) cloud.flash(ground);
        SoundDesign.play(ground, SeiryuSounds.STORM_STRIKE, 2.4f, 0.9f + Fx.random().nextFloat() * 0.2f,
                true, SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4f, 1.0f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6f, 1.1f));
        // Screen flash fades with distance, none beyond 64 blocks.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(ground);
            // The flash fades in a straight line: at 32 blocks it is 0.22 × 0.5 = 0.11, and at 64
            // it is 0.
            if (d < 64.0) CameraEffects.flash(0.22f * (float) (1.0 - d / 64.0), BOLT_FLASH);
        }
        // Every player gets the positional shake, the caster included.
        CameraEffects.shakeAt(ground, 0.35f, 28.0);
    }

    /** Tail actions, selected by {@code dir.x}: 1 = sweep (side in {@code dir.z}),
        2 = coil crush at {@code pos}. */
    private static void tail(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Shell and body stay null for an unloaded caster or one without a rendered shell, and
        // each body call below is skipped for them.
        SeiryuDragonEntity shell = entity == null ? null : DragonRenderer.shellOf(entity);
        SerpentBody body = shell == null ? null : shell.body();
        // The action is dir.x rounded, so 0.9 gives 1. Any value other than 1 or 2 plays only the
        // cinematic, when one is spawned.
        int action = (int) Math.round(p.dir().x);
        // The cinematic spawns for every action, before the action is decoded.
        if (!VfxSettings.legacy() && entity != null) {
            VfxDirector.spawn(new TailCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
        }
        if (action == 1) { // sweep
            // The sweep runs for extra ticks toward the side given by the sign of dir.z.
            if (body != null) body.sweep(p.extra(), (float) p.dir().z);
            if (shell != null && VfxSettings.legacy()) {
                VfxManager.add(new TailTrailEffect(shell, p.extra()));
            }
            Vec3 at = entity != null ? entity.position() : p.pos();
            SoundDesign.play(at, SeiryuSounds.TAIL_WHIP, 2.0f, 0.8f,
                    SoundDesign.layer(DFSounds.LAYER_WIND, 1.3f, 0.6f),
                    SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.6f, 1.0f));
            if (ClientFxUtil.isLocal(entity)) {
                // The caster's camera rolls for 12 ticks, toward the side of dir.z with a strength
                // of 0.6 × dir.z.
                CameraEffects.roll(12, 0.6f * (float) p.dir().z);
            }
        } else if (action == 2) { // crush
            Vec3 c = p.pos();
            // The crush centres on pos and takes dir.y as its last argument.
            if (body != null) body.crush(p.extra(), c.x, c.y, c.z, (float) p.dir().y);
            // Particles only in legacy mode.
            if (VfxSettings.legacy()) {
                burst(SeiryuParticles.CLOUD.get(), c.add(0, 0.5, 0), 24, 0.3);
                burst(SeiryuParticles.SCALE_SHARD.get(), c.add(0, 1.5, 0), 16, 0.3);
            }
            SoundDesign.play(c, SeiryuSounds.COIL_CRUSH, 1.8f, 0.9f,
                    SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.9f, 0.8f),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5f, 0.6f));
            // Every player gets the shake, the caster included.
            CameraEffects.shakeAt(c, 0.4f, 32);
        }
    }

    // ---- charge cue ------------------------------------------------

    private static ChargeVisuals.ChargeVisual windup(boolean dragon) {
        // The dragon flag lowers the windup pitch to 0.8 and is passed to the swirl.
        return new ChargeVisuals.ChargeVisual() {
            @Override public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                VfxManager.add(new TransformSwirlEffect(entity, (int) payload.duration(), dragon));
                SoundDesign.play(entity.position(), SeiryuSounds.FORM_WINDUP, 1.0f, dragon ? 0.8f : 1.0f);
            }
            @Override public void stop(ClientLevel level, Entity entity, boolean released) {
                // Only the first swirl found for the entity is stopped.
                TransformSwirlEffect swirl = VfxManager.find(TransformSwirlEffect.class,
                        e -> e.entityId() == entity.getId());
                if (swirl != null) swirl.stop();
            }
        };
    }

    // ---- helpers ---------------------------------------------------

    /**
     * Base for charge-follow effects: keeps the caster position updated every tick.
     * Removes itself when the caster is gone or the effect outlives its duration;
     * the charge {@code stop()} removes it on release.
     */
    private abstract static class FollowEffect extends VfxEffect {
        final int entityId;
        final int duration;
        double x, y, z;

        FollowEffect(Entity entity, int duration) {
            this.entityId = entity.getId();
            // A duration of 1 or more keeps MouthCharge's age / duration progress from dividing by
            // zero.
            this.duration = Math.max(1, duration);
            this.x = entity.getX(); this.y = entity.getY(); this.z = entity.getZ();
        }

        /** Returns the live entity (also refreshing x/y/z) or null once gone. */
        @Nullable Entity follow(ClientLevel level) {
            Entity e = level.getEntity(entityId);
            // The effect finishes once the entity is gone from the level or its age passes the
            // duration plus 60 ticks. With a duration of 40, that happens at age 101.
            if (e == null || age > duration + 60) { finish(); return null; }
            // The feet position is refreshed each tick; subclasses may overwrite it afterwards.
            x = e.getX(); y = e.getY(); z = e.getZ();
            return e;
        }

        @Override public double x() { return x; }
        @Override public double y() { return y; }
        @Override public double z() { return z; }
    }

    /** Hand crackle for the human thunder channel: sparks + a sparking arc at the hand. */
    private static final class HandCrackle extends FollowEffect {
        HandCrackle(Entity entity, int duration) { super(entity, duration); }

        @Override public void tick(ClientLevel level) {
            super.tick(level);
            Entity e = follow(level);
            if (e == null) return;
            float yaw = e.getYRot() * Mth.DEG_TO_RAD;
            // The scale is the entity's height over 1.8, so a 3.6-tall entity doubles every
            // offset.
            float scale = e.getBbHeight() / 1.8f;
            // The point sits 0.45 to the side of the feet, 0.3 forward along the yaw and 1.1 up,
            // each value times the scale.
            Vec3 hand = e.position().add(-Mth.cos(yaw) * 0.45 * scale, 1.1 * scale,
                    -Mth.sin(yaw) * 0.45 * scale)
                    .add(-Mth.sin(yaw) * 0.3 * scale, 0, Mth.cos(yaw) * 0.3 * scale);
            Fx.spawn(SeiryuParticles.BOLT_SPARK.get(),
                    hand.x + Fx.spread(0.3), hand.y + Fx.spread(0.5), hand.z + Fx.spread(0.3),
                    0, 0, 0);
            // Every third tick an arc is drawn; seeding it from the age gives each arc a new
            // shape.
            if (age % 3 == 0) {
                VfxManager.add(new LightningEffect(hand,
                        hand.add(Fx.spread(0.9), Fx.spread(0.9), Fx.spread(0.9)),
                        3, 0.03f, 0, age * 31L).quiet());
            }
        }

    }

    /** Breath charge at the mouth: embers drawn inwards and a flare that grows
        with the charge. */
    private static final class MouthCharge extends FollowEffect {
        private float progress;
        private boolean dragon;

        MouthCharge(Entity entity, int duration) { super(entity, duration); }

        @Override public void tick(ClientLevel level) {
            super.tick(level);
            Entity e = follow(level);
            if (e == null) return;
            // The progress is age over duration, capped at 1; age 20 of 40 gives 0.5.
            progress = Math.min(1f, (float) age / duration);
            // In dragon form the charge sits at the dragon's mouth and is larger.
            dragon = e instanceof Player p && UoUoSeiryu.isIn(p, "dragon");
            // In first person the point moves 1.6 ahead of the eyes; otherwise 0.5, scaled by
            // height.
            double ahead = ClientFxUtil.firstPersonCaster(e) ? 1.6 : 0.5 * e.getBbHeight() / 1.8;
            Vec3 mouth = dragon ? BreathEffect.mouth(e, 1)
                    : e.getEyePosition().add(e.getLookAngle().scale(ahead));
            // The mouth position replaces the feet position follow() set, so the flare renders at
            // the mouth.
            this.x = mouth.x; this.y = mouth.y; this.z = mouth.z;
            // The count is 2 at the start and 5 at full charge, doubled in dragon form, before
            // Fx.count scaling. A progress of 0.5 gives 3.
            int n = Fx.count((2 + (int) (progress * 3)) * (dragon ? 2 : 1));
            double reach = (ClientFxUtil.firstPersonCaster(e) ? 0.6 : 1.2)
                    * (dragon ? 2.5 : 1);
            for (int i = 0; i < n; i++) {
                double ox = Fx.spread(reach);
                double oy = Fx.spread(reach);
                double oz = Fx.spread(reach);
                // Each ember moves back toward the mouth at 0.15 of its offset, so embers gather
                // inward.
                Fx.spawn(SeiryuParticles.EMBER.get(), x + ox, y + oy, z + oz,
                        -ox * 0.15, -oy * 0.15, -oz * 0.15);
            }
        }

        @Override public void renderTextured(VfxContext ctx) {
            // The pulse swings between 0.6 and 1.0.
            float pulse = 0.8f + 0.2f * Mth.sin(ctx.time * 1.4f);
            float near = ctx.proximity(x, y, z, 1.2f, 3f, 0.2f);
            // The size grows from 0.15 to 0.5 with progress, times the pulse and by 3 in dragon
            // form. The alpha goes from 0.4 to 1.0, times the proximity value.
            SeiryuDraw.flare(ctx, ctx.rx(x), ctx.ry(y), ctx.rz(z),
                    (0.15f + 0.35f * progress) * pulse * (dragon ? 3f : 1f),
                    0xFFFBE0, 0xFFB72E, (0.4f + 0.6f * progress) * near);
        }

    }

    /**
     * Finishes every effect of the type on the entity, not just the first. The loop ends only once
     * find no longer returns finished effects.
     */
    private static <T extends FollowEffect> void stopAll(Class<T> type, Entity entity) {
        T effect = VfxManager.find(type, e -> e.entityId == entity.getId());
        while (effect != null) {
            effect.finish();
            effect = VfxManager.find(type, e -> e.entityId == entity.getId());
        }
    }

    /**
     * Velocity is random in each axis within the speed, plus an upward bias of 0.3 times the
     * speed, so a speed of 0.4 gives a bias of 0.12.
     */
    private static void burst(ParticleOptions type, Vec3 at, int count, double speed) {
        int n = Fx.count(count);
        for (int i = 0; i < n; i++) {
            Fx.spawn(type, at.x, at.y, at.z,
                    Fx.spread(speed), Fx.spread(speed) + speed * 0.3, Fx.spread(speed));
        }
    }
}
