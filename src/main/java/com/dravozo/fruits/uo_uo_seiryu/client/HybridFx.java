/*
 * Turns effect events for the hybrid form into client-side visuals, sounds and camera feedback,
 * and draws a veil countdown and a combo counter over the hotbar. register links each event id to
 * a handler here, and for several ids also to a cinematic factory in VfxDirector. Most handlers
 * branch on VfxSettings.legacy(): either they drive a long-lived cinematic tracker that follows
 * the caster, or they stack standalone VfxManager effects, particles and sounds. Where a later
 * beat arrives with no tracker running, the handler starts one on the spot, so a client that
 * starts watching mid-ability still sees it. The VEIL timers, the HUMMING set and the hit counters
 * are static state shared by the handlers, tick and the HUD renderer.
 */
package com.dravozo.fruits.uo_uo_seiryu.client;

import com.dravozo.DravoZo;
import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.hud.AbilityBarLayer;
import com.dravozo.client.hud.DFHud;
import com.dravozo.client.input.DirectKeys;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.GroundDecalEffect;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.SpinRingsEffect;
import com.dravozo.client.render.vfx.StarburstEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuClientConfig;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridGhosts;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.AnchorFlamesEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.AnchorTrailEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.AscensionCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.CataclysmCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.ChargedJumpCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.EmberDriftEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.FlameArcEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.FlamePillarEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.GroundCrackEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.HellfireEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.HellfireRayCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.ImpactFlareEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.LightningEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.RushCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TailSlamCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.ThunderfallCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.ThunderfallEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TransformCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.VeilAuraCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.VeilAuraEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.VeilCastEffect;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.VeilCinematic;
import com.dravozo.registry.DFSounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client effects for the Seiryu hybrid form, plus the hybrid HUD: the veil timer icon and the
 * hit counter.
 */
public final class HybridFx {
    /**
     * Floor texture stamped under the heavy claw smash in the legacy branch of rushClaw.
     */
    static final ResourceLocation CLAW_SCRATCH = DravoZo.id("textures/misc/uo_uo_seiryu/gpo/claw_scratch.png");
    /**
     * Scorched floor texture shared by the rush finisher, the legacy hellfire end and the
     * cataclysm landing, each scaling it by its own radius.
     */
    static final ResourceLocation SCORCH_RING = DravoZo.id("textures/misc/uo_uo_seiryu/gpo/scorch_ring.png");

    /**
     * Links every handler below to its event id in ClientFxRegistry. Each handler receives the
     * level, the possibly null entity and the payload. The VfxDirector registrations supply the
     * cinematic that the later VfxDirector.play calls build when given the same id.
     */
    public static void register(IEventBus modBus) {
        ClientFxRegistry.register(SeiryuFx.VEIL, HybridFx::veil);
        ClientFxRegistry.register(SeiryuFx.HIT, HybridFx::hit);
        ClientFxRegistry.register(SeiryuFx.RUSH, HybridFx::rush);
        ClientFxRegistry.register(SeiryuFx.RUSH_DASH, HybridFx::rushDash);
        ClientFxRegistry.register(SeiryuFx.RUSH_CLAW, HybridFx::rushClaw);
        ClientFxRegistry.register(SeiryuFx.RUSH_FINISHER, HybridFx::rushFinisher);
        ClientFxRegistry.register(SeiryuFx.THUNDERFALL, HybridFx::thunderfall);
        ClientFxRegistry.register(SeiryuFx.THUNDERFALL_STRIKE, HybridFx::thunderfallStrike);
        ClientFxRegistry.register(SeiryuFx.THUNDERFALL_MARK, HybridFx::thunderfallMark);
        ClientFxRegistry.register(SeiryuFx.THUNDERFALL_END, HybridFx::thunderfallEnd);
        ClientFxRegistry.register(SeiryuFx.HELLFIRE_WINDUP, HybridFx::hellfireWindup);
        ClientFxRegistry.register(SeiryuFx.HELLFIRE, HybridFx::hellfire);
        ClientFxRegistry.register(SeiryuFx.HELLFIRE_HIT, HybridFx::hellfireHit);
        ClientFxRegistry.register(SeiryuFx.HELLFIRE_END, HybridFx::hellfireEnd);
        // Cinematic trackers for the non-legacy VFX path.
        VfxDirector.register(SeiryuFx.HELLFIRE_WINDUP, HellfireRayCinematic::new);
        // VEIL_AURA has a cinematic factory but no ClientFxRegistry handler; ensureAura plays it
        // directly.
        VfxDirector.register(SeiryuFx.VEIL, VeilCinematic::new);
        VfxDirector.register(SeiryuFx.VEIL_AURA, VeilAuraCinematic::new);
        VfxDirector.register(SeiryuFx.RUSH, RushCinematic::new);
        VfxDirector.register(SeiryuFx.THUNDERFALL, ThunderfallCinematic::new);
        VfxDirector.register(SeiryuFx.ASCENSION, AscensionCinematic::new);
        VfxDirector.register(SeiryuFx.CATACLYSM_LEAP, CataclysmCinematic::new);
        VfxDirector.register(SeiryuFx.TAIL_SLAM, TailSlamCinematic::new);

        ClientFxRegistry.register(SeiryuFx.ASCENSION, HybridFx::ascension);
        ClientFxRegistry.register(SeiryuFx.ASCENSION_LAUNCH, HybridFx::ascensionLaunch);
        ClientFxRegistry.register(SeiryuFx.ASCENSION_IMPACT, HybridFx::ascensionImpact);
        ClientFxRegistry.register(SeiryuFx.CATACLYSM_LEAP, HybridFx::cataclysmLeap);
        ClientFxRegistry.register(SeiryuFx.CATACLYSM, HybridFx::cataclysm);
        ClientFxRegistry.register(SeiryuFx.TAIL_SLAM, HybridFx::tailSlam);
        ClientFxRegistry.register(SeiryuFx.CHARGED_JUMP, HybridFx::chargedJump);

        // The config value is passed as a ::get supplier, so the setting is read when the supplier
        // is called rather than fixed at registration.
        DirectKeys.enable(UoUoSeiryu.fruit().form("hybrid").id(), SeiryuClientConfig.HYBRID_DIRECT_KEYS::get);
        // The layer is registered above the vanilla hotbar layer, so renderHud paints over the
        // hotbar on every GUI pass.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.HOTBAR, UoUoSeiryu.id("hybrid_buffs"), HybridFx::renderHud));
    }

    /** Charged Jump — beat 0 charge, 1 launch, 2 landing, 3 cancel. */
    private static void chargedJump(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Each beat needs the entity, because both the cinematic anchor and the local-camera check
        // depend on it.
        if (entity == null) {
            return;
        }
        int beat = p.extra();
        // Cinematic mode. Beat 0 replaces any running tracker with a fresh one built from the
        // payload. Beat 3 only cancels. Beats 1 and 2 reuse the running tracker.
        if (!VfxSettings.legacy()) {
            ChargedJumpCinematic c = ChargedJumpCinematic.of(entity);
            if (beat == 0) {
                if (c != null) {
                    c.cancel();
                }
                VfxDirector.spawn(new ChargedJumpCinematic(level, VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
                return; // charge start
            }
            if (beat == 3) {
                if (c != null) {
                    c.cancel();
                }
                return; // cancelled without launching — tracker just unwinds
            }
            // A client that missed beat 0 builds the tracker here with power 1 and extra 0, then
            // applies the launch or landing to it straight away.
            if (c == null) { // launch or landing for an entity synced mid-jump
                c = VfxDirector.spawn(new ChargedJumpCinematic(level, VfxAnchor.of(entity, p.pos()),
                        new VfxParams(p.pos(), Vec3.ZERO, 1F, p.seed(), 0)));
            }
            if (beat == 1) {
                c.launch(level, p.pos(), p.dir(), p.power());
            } else if (beat == 2) {
                c.land(level, p.pos(), p.power());
            }
            return;
        }
        // In legacy mode only launch and landing draw anything; beats 0 and 3 fall through
        // silently.
        if (beat == 1 || beat == 2) {
            // s scales every size below. Launch maps power linearly: 0.5 gives 0.7, so the
            // shockwave reaches 2.5 + 4 × 0.7 = 5.3. Landing clamps power/30: 12 gives 0.4, and 3
            // gives 0.1, which is raised to 0.15.
            float s = beat == 1 ? 0.4F + 0.6F * p.power() : Mth.clamp(p.power() / 30F, 0.15F, 1F);
            Vec3 at = p.pos();
            VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND,
                    at.add(0, 0.1, 0), Vec3.ZERO, 2.5F + 4F * s, 0, 12, 2, 1F)
                    .tint(182, 108, 255).shell(243, 232, 255));
            smokeRing(at, 0.8, Math.round(10F + 10F * s));
            burst(SeiryuParticles.VIOLET_SPARK.get(), at.add(0, 0.5, 0), Math.round(10F + 14F * s), 0.35);
            SoundDesign.play(at, beat == 1 ? SeiryuSounds.ASCENSION_LAUNCH : SeiryuSounds.ASCENSION_IMPACT,
                    1.2F, 1.0F, SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.5F + 0.4F * s, 1.1F));
            // Only the local caster's camera shakes; other clients get no positional shake for
            // this ability.
            if (ClientFxUtil.isLocal(entity)) {
                CameraEffects.shake(0.2F + 0.4F * s);
            }
        }
    }

    // ------------------------------------------------------------------- Veil ----

    /** Per-entity veil timers for the HUD: {expiry game time, total duration}. */
    private static final Int2ObjectMap<long[]> VEIL = new Int2ObjectOpenHashMap<>();

    /**
     * Positive extra starts or refreshes the veil for that many ticks; zero or below cancels it.
     * Positive power marks the turn-on cast, as opposed to a plain refresh.
     */
    private static void veil(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return;
        }
        if (p.extra() <= 0) { // cancelled — strip the aura, flash it away
            // Removing the timer first makes the HUD icon disappear at once, because renderHud
            // draws only when VEIL holds an entry for the player.
            VEIL.remove(entity.getId());
            // The dispel burst is centred halfway up the entity's bounding box.
            Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            if (VfxSettings.legacy()) {
                for (int i = 0; i < Fx.count(14); i++) {
                    Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(), at.x + Fx.spread(1.2), at.y + Fx.spread(1.4),
                            at.z + Fx.spread(1.2), Fx.spread(0.2), 0.05, Fx.spread(0.2));
                }
                for (int i = 0; i < Fx.count(4); i++) {
                    Fx.spawn(ParticleTypes.SMOKE, at.x + Fx.spread(1), at.y + Fx.spread(1), at.z + Fx.spread(1),
                            0, 0.03, 0);
                }
            } else {
                // VfxSettings.count scales the requested particle count in the cinematic branch,
                // as Fx.count does in the legacy branch.
                for (int i = 0; i < VfxSettings.count(16); i++) {
                    VfxParticles.emit(VfxPresets.THUNDER_MOTE, at.x + Fx.spread(0.9),
                            at.y + Fx.spread(1.3), at.z + Fx.spread(0.9), Fx.spread(0.12), 0.05, Fx.spread(0.12));
                }
                for (int i = 0; i < VfxSettings.count(5); i++) {
                    VfxParticles.emit(VfxPresets.SMOKE, at.x + Fx.spread(0.8), at.y + Fx.spread(1),
                            at.z + Fx.spread(0.8), 0, 0.04, 0).tint(0x1A1030).size(0.6F).life(0.6F);
                }
            }
            // The burst sound plays in both modes after the particles.
            SoundDesign.layerOnly(at, SeiryuSounds.VEIL_BURST, 0.5F, 1.4F);
            return;
        }
        // Stores {expiry, duration}. With extra 200 at game time 1000, the entry is {1200, 200}.
        // The Math.max keeps the duration at least 1, because renderHud divides the time left by
        // it.
        VEIL.put(entity.getId(), new long[] {level.getGameTime() + p.extra(), Math.max(p.extra(), 1)});
        int delay = 0; // ticks into the cast before the aura starts
        if (p.power() > 0) { // the turn-on cast
            if (VfxSettings.legacy()) {
                VfxManager.add(new VeilCastEffect(entity, p.seed()));
            } else {
                // VfxDirector.find looks up the running cast that follows this entity by
                // predicate, so a second cast does not run on top of the first.
                VeilCinematic old = VfxDirector.find(VeilCinematic.class, c -> c.follows(entity));
                if (old != null) {
                    old.finish(); // re-cast while the previous cast still plays
                }
                VeilCinematic cast = (VeilCinematic) VfxDirector.play(SeiryuFx.VEIL,
                        VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
                // When play returns no cinematic, the delay stays 0 and the aura starts at once.
                delay = cast != null ? cast.burstTick() : 0;
                // Restart the aura so it waits out the new cast's burst.
                VeilAuraCinematic aura = VeilAuraCinematic.of(entity);
                if (aura != null) {
                    aura.finish();
                }
            }
        }
        // ensureAura starts a cinematic aura only when VeilAuraCinematic.of finds none for the
        // entity, which is why the running aura was finished just above. A refresh with power 0
        // keeps the current aura and hum as they are.
        ensureAura(entity, delay);
    }

    /** Ids with a living veil hum loop. */
    private static final IntSet HUMMING = new IntOpenHashSet();

    /** Starts the veil aura and hum loop for an entity if they aren't running yet. */
    private static void ensureAura(Entity e, int delay) {
        // The legacy aura is looked up by entity id, so repeated calls from tick do not stack a
        // second aura on the same entity.
        if (VfxSettings.legacy()) {
            if (VfxManager.find(VeilAuraEffect.class, a -> a.entityId() == e.getId()) == null) {
                VfxManager.add(new VeilAuraEffect(e));
            }
        } else if (VeilAuraCinematic.of(e) == null) { // waits out the cast's burst tick
            // The aura seed depends only on the entity id, so an aura re-created after tracking
            // churn gets the same seed. The delay travels in the params' last slot.
            VfxDirector.play(SeiryuFx.VEIL_AURA, VfxAnchor.of(e, e.position()),
                    new VfxParams(e.position(), Vec3.ZERO, 0F, e.getId() * 7919L, delay));
        }
        int id = e.getId();
        // IntSet.add returns false when the id is already present, so this branch starts at most
        // one hum loop per id at a time. Once the loop's predicate sees the entity unveiled, it
        // removes the id, which lets a later call start a new loop.
        if (HUMMING.add(id)) {
            Minecraft.getInstance().getSoundManager().play(new LoopSound(SeiryuSounds.VEIL_HUM.get(),
                    e, e.position(), 0.45F, 1F, 0, () -> {
                        boolean on = VeilAuraEffect.veiled(e);
                        if (!on) {
                            HUMMING.remove(id);
                        }
                        return on;
                    }));
        }
    }

    /** Pulses an entity's veil aura (cinematic mode only). */
    static void veilPulse(@Nullable Entity e) {
        // Legacy auras have no pulse, so the call does nothing in that mode or without an entity.
        if (e == null || VfxSettings.legacy()) {
            return;
        }
        VeilAuraCinematic aura = VeilAuraCinematic.of(e);
        if (aura != null) {
            aura.pulse();
        }
    }

    /** Per-tick upkeep: ghosts every tick; every 10 ticks re-ensures veil auras and drops expired timers. */
    public static void tick(ClientLevel level) {
        // Afterimage ghosts advance on every tick, before the 10-tick gate below.
        HybridGhosts.tick(level);
        // The rest runs on game times divisible by 10: time 1230 continues, 1231 returns here.
        if (level.getGameTime() % 10 != 0) {
            return;
        }
        // Only players are rechecked. A veiled entity regains its aura and hum if either was lost
        // while it was out of tracking range.
        for (Player player : level.players()) {
            if (VeilAuraEffect.veiled(player)) {
                ensureAura(player, 0); // re-acquire the aura + hum after tracking range churn
            }
        }
        // Entries expire strictly after their expiry tick. An entry {1200, 200} survives the check
        // at 1200 and is dropped at 1210.
        VEIL.int2ObjectEntrySet().removeIf(e -> e.getValue()[0] < level.getGameTime());
    }

    // ---------------------------------------------------------------- hit counter ----

    private static int hits;
    /**
     * hits and hitDamage accumulate across HIT events and lastHit stamps the game time of the
     * latest one. lastHit starts at Long.MIN_VALUE / 2 so that now - lastHit is far above 40
     * without overflowing a long, which makes the first hit start a fresh combo.
     */
    private static float hitDamage;
    private static long lastHit = Long.MIN_VALUE / 2;

    private static void hit(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        long now = level.getGameTime();
        // A gap of more than 40 ticks starts a new combo. Hits at 970 and 1000 chain (a gap of
        // 30); a next hit at 1041 resets the count (a gap of 41).
        if (now - lastHit > 40) {
            hits = 0;
            hitDamage = 0;
        }
        hits++;
        // The payload power is summed into hitDamage, which renderHits shows as the damage figure.
        hitDamage += p.power();
        lastHit = now;
        // Each hit pulses the local player's veil aura.
        veilPulse(Minecraft.getInstance().player);
    }

    /** Snap a point down to the first collision surface within 6 blocks below it. */
    static Vec3 ground(ClientLevel level, Vec3 at) {
        // Scans the block containing the point and the five below it, returning the top of the
        // first non-empty collision shape. For y = 65.3 over a full block at 64, block 65 is
        // empty, then block 64 yields 64 + 1 = 65.0.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z));
        for (int i = 0; i < 6; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // shape.max on the Y axis gives the shape's own top, so a slab lands the point
                // half a block up. x and z keep the input's exact values.
                return new Vec3(at.x, pos.getY() + shape.max(Direction.Axis.Y), at.z);
            }
            pos.move(0, -1, 0);
        }
        // With no surface in range, the point is returned unchanged, so effects then float at the
        // original height.
        return at;
    }

    // ------------------------------------------------------------------- Rush ----

    private static void rush(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null || VfxSettings.legacy()) {
            return; // legacy mode: the per-hit bursts carry the rush on their own
        }
        RushCinematic old = VfxDirector.find(RushCinematic.class, c -> c.follows(entity));
        if (old != null) {
            old.finish(); // replace a running rush
        }
        // The new rush is anchored at the payload position and uses the payload's own params.
        VfxDirector.play(SeiryuFx.RUSH, VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
    }

    /** The entity's running rush cinematic, started on the spot if events synced in mid-flight. */
    @Nullable
    private static RushCinematic rushOf(@Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return null;
        }
        // Finds the rush tracker that follows this entity, if one is running.
        RushCinematic c = VfxDirector.find(RushCinematic.class, r -> r.follows(entity));
        if (c == null) {
            // The fallback tracker is anchored at the entity's current position with extra 0,
            // taking direction, power and seed from whichever event triggered it.
            c = (RushCinematic) VfxDirector.play(SeiryuFx.RUSH, VfxAnchor.of(entity, entity.position()),
                    new VfxParams(entity.position(), p.dir(), p.power(), p.seed(), 0));
        }
        return c;
    }

    /** The dash: a flame trail along the lunge, plus violet sparks when veiled. */
    private static void rushDash(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // If rushOf returns null, the handler falls through to the legacy particles below even in
        // cinematic mode.
        if (!VfxSettings.legacy()) {
            RushCinematic c = rushOf(entity, p);
            if (c != null) {
                c.dash(level, p.pos(), p.dir(), p.extra());
                return;
            }
        }
        boolean veiled = p.power() > 0;
        Vec3 from = p.pos();
        // p.dir() is used as the dash's end point, so d is the whole lunge. From (0,64,0) to
        // (6,64,8), d = (6,0,8).
        Vec3 d = p.dir().subtract(from);
        // Afterimages along the dash, violet when veiled.
        if (entity != null) {
            // Ghosts last two ticks longer than the dash length carried in extra. Their packed
            // colour is picked by the veiled flag.
            HybridGhosts.start(entity, p.extra() + 2, veiled ? 0x99B66CFF : 0x99FF9A3A);
        }
        int n = Fx.count(14);
        for (int i = 0; i < n; i++) {
            // Each particle sits at a random fraction along the lunge, lifted 0.4 to 2.0 blocks
            // and jittered sideways.
            Vec3 at = from.add(d.scale(Fx.random().nextDouble()))
                    .add(Fx.spread(0.5), 0.4 + Fx.random().nextDouble() * 1.6, Fx.spread(0.5));
            // The flame drifts along the lunge's horizontal direction, scaled by the lunge length.
            Fx.spawn(SeiryuParticles.FLAME.get(), at.x, at.y, at.z, d.x * 0.02, 0.02, d.z * 0.02);
            if (veiled) {
                Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(), at.x, at.y, at.z, Fx.spread(0.1), 0.05, Fx.spread(0.1));
            }
        }
        SoundDesign.play(from, SeiryuSounds.RUSH_DASH, 1.2F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.8F, 1.3F));
    }

    /**
     * One claw hit. {@code extra} picks the variant: 1 and 2 are lighter strikes (2 laces lightning
     * under the veil), anything else is the heavy smash with a claw-scratch decal; 3 shakes the
     * local camera harder.
     */
    private static void rushClaw(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Power above zero means the caster is veiled. extra selects the strike variant.
        boolean veiled = p.power() > 0;
        Vec3 at = p.pos();
        // A direction shorter than 0.01 blocks is replaced by +Z, so the decal yaw and smoke push
        // still have a heading.
        Vec3 dir = p.dir().lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : p.dir().normalize();
        if (!VfxSettings.legacy()) {
            RushCinematic c = rushOf(entity, p);
            if (c != null) {
                // The cinematic gets the nearest living entity near the hit as a target, or null
                // when none is within reach.
                c.claw(level, p.extra(), at, dir, nearestLiving(level, at, entity));
                return;
            }
        }
        // The floor point is found once; case 1 and the default case place their ground effects on
        // it.
        Vec3 floor = ground(level, at);
        switch (p.extra()) {
            case 1 -> {
                VfxManager.add(new StarburstEffect(at, 2.6F, 7, 14, p.seed()).colors(0xFFF4C2, 0xFFD23F, 0xE8321E));
                VfxManager.add(new ImpactFlareEffect(at, 2.4F, 6, 0xFFF4C2, 0xFF7A1A));
                VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, floor.add(0, 0.05, 0),
                        Vec3.ZERO, 3.2F, 0, 10, 2, 0.9F).tint(0xFF, 0xFF, 0xFF).shell(0xF4, 0xF4, 0xF4));
                smokeRing(floor, 1.2, 14);
                burst(SeiryuParticles.FLAME.get(), at, 16, 0.3);
                burst(SeiryuParticles.EMBER.get(), at, 10, 0.35);
                SoundDesign.play(at, SeiryuSounds.RUSH_CLAW, 1.2F, 1.0F,
                        SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.8F, 1.2F),
                        SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.7F, 1.1F));
            }
            case 2 -> {
                Entity target = nearestLiving(level, at, entity);
                VfxManager.add(new SpinRingsEffect(at, 1.5F, 3, 14, p.seed())
                        .spin(1.4F).colors(veiled ? 0xF3E8FF : 0xFFF4C2, veiled ? 0x7A3CFF : 0xFF7A1A, 0.12F)
                        .follow(target, 0.5F));
                VfxManager.add(new StarburstEffect(at, 2.0F, 6, 10, p.seed() ^ 5L)
                        .colors(veiled ? 0xF3E8FF : 0xFFF4C2, veiled ? 0xB66CFF : 0xFFD23F,
                                veiled ? 0x7A3CFF : 0xFF7A1A));
                if (veiled) {
                    // under the veil the strike threads lightning too: three short forks
                    for (int i = 0; i < 3; i++) {
                        // The forks sit 120 degrees apart, rotated by the low three bits of the
                        // seed taken as radians. Seed bits 5 put them at 5, about 7.09 and about
                        // 9.19 radians.
                        float a = i * Mth.TWO_PI / 3 + (p.seed() & 7);
                        Vec3 from = at.add(Mth.cos(a) * 0.8, Fx.spread(0.6), Mth.sin(a) * 0.8);
                        // Each fork runs from 0.8 blocks out to a point 1.4 radians further round
                        // and 1.2 blocks out, with random height jitter on both ends.
                        Vec3 to = from.add(Mth.cos(a + 1.4F) * 1.2, Fx.spread(0.8), Mth.sin(a + 1.4F) * 1.2);
                        VfxManager.add(new LightningEffect(from, to, 6, 0.05F, 1, p.seed() + i).quiet());
                    }
                    burst(SeiryuParticles.VIOLET_SPARK.get(), at, 18, 0.45);
                } else {
                    burst(SeiryuParticles.FLAME.get(), at, 12, 0.3);
                }
                SoundDesign.play(at, SeiryuSounds.RUSH_CLAW, 1.2F, 1.15F,
                        SoundDesign.layer(veiled ? DFSounds.LAYER_THUNDER : SeiryuSounds.LAYER_FLAME, 0.6F, 1.6F));
            }
            default -> {
                for (int i = 0; i < Fx.count(16); i++) {
                    Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(0.8), at.y + Fx.spread(0.8),
                            at.z + Fx.spread(0.8), Fx.spread(0.18) + dir.x * 0.12, Fx.spread(0.1) + 0.04,
                            Fx.spread(0.18) + dir.z * 0.12);
                }
                for (int i = 0; i < Fx.count(8); i++) {
                    Fx.spawn(ParticleTypes.SMOKE, at.x + Fx.spread(1), at.y + Fx.spread(1), at.z + Fx.spread(1),
                            Fx.spread(0.1), 0.05, Fx.spread(0.1));
                }
                burst(SeiryuParticles.EMBER.get(), at, 18, 0.5);
                burst(SeiryuParticles.FLAME.get(), at, 10, 0.4);
                if (veiled) {
                    burst(SeiryuParticles.VIOLET_SPARK.get(), at, 16, 0.5);
                }
                // Flare plus a claw-scratch decal on the floor ahead of the hit.
                VfxManager.add(new ImpactFlareEffect(at, 2.0F, 5, 0xFFD23F, 0x7A1F0F));
                // Yaw is the heading's angle in the XZ plane. The decal adds 0.5 radians to it and
                // sits 0.6 blocks ahead of the hit's floor point.
                float yaw = (float) Math.atan2(dir.z, dir.x);
                VfxManager.add(new GroundDecalEffect(floor.add(dir.scale(0.6)),
                        CLAW_SCRATCH, 3.2F, yaw + 0.5F, 140).growIn(0.3F, 3));
                SoundDesign.play(at, SeiryuSounds.RUSH_SMASH, 1.3F, 1.0F,
                        SoundDesign.layer(DFSounds.LAYER_BOOM, 0.6F, 1.3F),
                        SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.8F, 0.9F));
            }
        }
        // The local attacker gets a direct shake, stronger for variant 3. Everyone else gets a
        // positional shake centred on the hit.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(p.extra() == 3 ? 0.35F : 0.2F); // variant 3 rings the local player hardest
        } else {
            CameraEffects.shakeAt(at, 0.2F, 16);
        }
    }

    /** The nearest living entity within 2 blocks of [at], other than [except]. */
    @Nullable
    private static Entity nearestLiving(ClientLevel level, Vec3 at, @Nullable Entity except) {
        Entity best = null;
        // bestD holds a squared distance, so 4.0 limits the match to 2 blocks. The query box spans
        // 1.5 blocks either way, so an entity must overlap that box and have its box centre within
        // 2 blocks.
        double bestD = 4.0;
        for (Entity e : level.getEntities(except, new AABB(at, at).inflate(1.5))) {
            // A centre 1.2 blocks away (squared 1.44) replaces one at 1.8 (squared 3.24). Entities
            // that are not LivingEntity are skipped.
            if (e instanceof LivingEntity && e.getBoundingBox().getCenter().distanceToSqr(at) < bestD) {
                bestD = e.getBoundingBox().getCenter().distanceToSqr(at);
                best = e;
            }
        }
        return best;
    }

    private static void rushFinisher(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        // Power carries the finisher's radius, which every size below scales from.
        float radius = p.power();
        if (!VfxSettings.legacy()) {
            // The payload is rebuilt with a zero direction, power 1 and extra 0, so a tracker
            // started here by rushOf takes those values rather than the finisher radius.
            RushCinematic c = rushOf(entity, new FxPayload(p.fx(), p.entityId(),
                    p.pos(), Vec3.ZERO, 1F, p.seed(), 0));
            if (c != null) {
                c.finisher(level, at, radius);
                return;
            }
        }
        long seed = p.seed();
        // A main bolt from above plus a thinner echo bolt beside it.
        Vec3 top = at.add(Fx.spread(1.5), 24, Fx.spread(1.5));
        VfxManager.add(new LightningEffect(top, at, 13, 0.42F, 4, seed));
        VfxManager.add(new LightningEffect(top.add(Fx.spread(3.0), 0, Fx.spread(3.0)),
                at.add(Fx.spread(1.0), 0, Fx.spread(1.0)), 9, 0.16F, 2, seed ^ 0x77L).quiet());
        Vec3 mid = at.add(0, 1.0, 0);
        // With radius 4, the flare spans 8, the rings 2.4, the scorch 10.4, the cracks 6 and the
        // shockwave 8.8.
        VfxManager.add(new ImpactFlareEffect(mid, radius * 2.0F, 12, 0xF3E8FF, 0xB66CFF));
        VfxManager.add(new SpinRingsEffect(mid, radius * 0.6F, 3, 12, seed ^ 9L)
                .spin(2.0F).colors(0xF3E8FF, 0x7A3CFF, 0.08F));
        for (int i = 0; i < 6; i++) { // the scatter: forks arcing out over the burst
            // Six forks 60 degrees apart, rotated by the seed's low four bits times 0.3 radians.
            // Each reaches one radius outward with random height jitter.
            float a = i * Mth.TWO_PI / 6 + (seed & 15) * 0.3F;
            VfxManager.add(new LightningEffect(mid,
                    mid.add(Mth.cos(a) * radius, Fx.spread(radius * 0.6), Mth.sin(a) * radius),
                    7, 0.06F, 1, seed + i * 31L).quiet());
        }
        // Scorch ring, cracks, debris, shockwave, sparks and smoke.
        VfxManager.add(new GroundDecalEffect(at,
                SCORCH_RING, radius * 2.6F, (seed & 63) * 0.1F, 240).growIn(0.4F, 4));
        VfxManager.add(new GroundCrackEffect(at, radius * 1.5F, 10, 80, seed, 0xF3E8FF, 0xB66CFF));
        VfxManager.add(new FloorDebrisEffect(level, at, 16, 0.22F, 0.55F, 70, seed));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.05, 0),
                Vec3.ZERO, radius * 2.2F, 0, 12, 2, 1F).tint(0xFF, 0xFF, 0xFF).shell(0xF3, 0xE8, 0xFF));
        burst(SeiryuParticles.VIOLET_SPARK.get(), mid, 40, 0.6);
        for (int i = 0; i < Fx.count(12); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(radius), at.y + 0.3, at.z + Fx.spread(radius),
                    Fx.spread(0.1), 0.06, Fx.spread(0.1));
        }
        SoundDesign.play(at, SeiryuSounds.RUSH_FINISHER, 2.2F, 0.95F, true,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.4F, 0.9F),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.9F, 0.8F));
        // A violet flash for the local player, fading with distance.
        Minecraft mc = Minecraft.getInstance();
        // Only a local player within 48 blocks gets the flash. Strength falls linearly: at 12
        // blocks it is 0.3 × (1 - 12/48) = 0.225.
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(at);
            if (d < 48) {
                CameraEffects.flash(0.3F * (float) (1 - d / 48), 0xB66CFF);
            }
        }
        // The positional shake applies to every viewer.
        CameraEffects.shakeAt(at, 0.6F, 36);
    }

    // ------------------------------------------------------------- Thunderfall ----

    @Nullable
    private static ThunderfallCinematic stormOf(@Nullable Entity entity) {
        // Returns null for a null entity instead of searching.
        return entity == null ? null : VfxDirector.find(ThunderfallCinematic.class, c -> c.follows(entity));
    }

    /** Marks a strike point on the running storm (cinematic mode only). */
    private static void thunderfallMark(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Legacy storms have no marks, so the event does nothing in that mode.
        ThunderfallCinematic storm = VfxSettings.legacy() ? null : stormOf(entity);
        if (storm != null) {
            // Power carries the strike's number, truncated to an int.
            storm.mark(p.pos(), (int) p.power());
        }
    }

    private static void thunderfall(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return;
        }
        if (!VfxSettings.legacy()) {
            ThunderfallCinematic old = stormOf(entity);
            if (old != null) {
                // Ending the old storm with false skips its final burst, as a natural expiry
                // would.
                old.end(level, false); // recast ends the previous storm
            }
            VfxDirector.play(SeiryuFx.THUNDERFALL, VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
            // The storm loop follows the caster until the storm is released.
            Minecraft.getInstance().getSoundManager().play(new LoopSound(
                    SeiryuSounds.THUNDERFALL_LOOP.get(), entity, entity.position(), 0.9F, 0.8F,
                    p.extra() + 10, () -> {
                ThunderfallCinematic c = stormOf(entity);
                return c != null && !c.released();
            }));
            SoundDesign.play(entity.position(), SeiryuSounds.THUNDERFALL, 1.4F, 0.9F,
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.7F, 0.7F));
            return;
        }
        // The legacy storm is found by entity id and ended before the new one is added, so one
        // caster never shows two.
        ThunderfallEffect old = VfxManager.find(ThunderfallEffect.class, t -> t.entityId() == entity.getId());
        if (old != null) {
            old.end(); // recast ends the previous storm
        }
        VfxManager.add(new ThunderfallEffect(level, entity, p.power(), p.extra(), p.seed()));
        // The storm loop runs while the storm effect exists.
        Minecraft.getInstance().getSoundManager().play(new LoopSound(
                SeiryuSounds.THUNDERFALL_LOOP.get(), entity, entity.position(), 0.9F, 0.8F, p.extra() + 10,
                () -> VfxManager.find(ThunderfallEffect.class, t -> t.entityId() == entity.getId()) != null));
        SoundDesign.play(entity.position(), SeiryuSounds.THUNDERFALL, 1.4F, 0.9F,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.7F, 0.7F));
    }

    /** One lightning strike at pos; dir carries the caster's position. */
    private static void thunderfallStrike(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (!VfxSettings.legacy()) {
            ThunderfallCinematic storm = stormOf(entity);
            // In this event p.dir() carries the caster's position, so a storm started mid-way is
            // anchored there, with fixed power and extra values rather than the payload's.
            if (storm == null && entity != null) { // synced in mid-storm
                storm = (ThunderfallCinematic) VfxDirector.play(SeiryuFx.THUNDERFALL, VfxAnchor.of(entity, p.dir()),
                        new VfxParams(p.dir(), Vec3.ZERO, 9F, p.seed(), 80));
            }
            if (storm != null) {
                // The strike is handed to the tracker with its number from power; the legacy
                // visuals below are skipped.
                storm.strike(level, p.pos(), (int) p.power());
                return;
            }
        }
        Vec3 at = p.pos();
        long seed = p.seed();
        int number = (int) p.power();
        // The main bolt from above.
        Vec3 top = at.add(Fx.spread(2.0), 22 + Fx.random().nextDouble() * 6.0, Fx.spread(2.0));
        VfxManager.add(new LightningEffect(top, at, 10, 0.34F, 4, seed));
        // A thinner bolt lands on a ring around the caster.
        Vec3 user = p.dir();
        // The ring angle comes from the seed's low ten bits: bits 256 give 256/1023 of a turn,
        // about 1.57 radians, so the bolt lands 5.5 blocks from the caster on that heading.
        double a = (seed & 1023) / 1023.0 * Math.PI * 2;
        Vec3 ring = user.add(Math.cos(a) * 5.5, 0, Math.sin(a) * 5.5);
        VfxManager.add(new LightningEffect(ring.add(Fx.spread(2.0), 20, Fx.spread(2.0)),
                ground(level, ring.add(0, 2, 0)), 7, 0.14F, 2, seed ^ 0xA5L).quiet());
        VfxManager.add(new ImpactFlareEffect(at.add(0, 0.7, 0), 3.4F, 7, 0xF3E8FF, 0xB66CFF));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.06, 0),
                Vec3.ZERO, 3.6F, 0, 9, 1, 0.9F).tint(0xFF, 0xFF, 0xFF).shell(0xF3, 0xE8, 0xFF));
        VfxManager.add(new FloorDebrisEffect(level, at, 7, 0.16F, 0.5F, 80, seed));
        burst(SeiryuParticles.VIOLET_SPARK.get(), at.add(0, 0.5, 0), 14, 0.5);
        for (int i = 0; i < Fx.count(3); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(0.8), at.y + 0.3, at.z + Fx.spread(0.8),
                    0, 0.06, 0);
        }
        if (entity != null) {
            // The legacy storm is told the strike number, so it can track strikes alongside these
            // one-off visuals.
            ThunderfallEffect storm = VfxManager.find(ThunderfallEffect.class, t -> t.entityId() == entity.getId());
            if (storm != null) {
                storm.strike(number);
            }
        }
        // Pitch is randomised between 0.85 and 1.15 so repeated strikes do not sound identical.
        SoundDesign.play(at, SeiryuSounds.THUNDERFALL_STRIKE, 2.0F, 0.85F + Fx.random().nextFloat() * 0.3F, true,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.2F, 1.0F),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5F, 1.2F));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            double d = mc.player.position().distanceTo(at);
            if (d < 40) {
                // The flash for a local player within 40 blocks falls off linearly: at 10 blocks,
                // 0.14 × 0.75 = 0.105.
                CameraEffects.flash(0.14F * (float) (1 - d / 40), 0xB66CFF);
            }
        }
        CameraEffects.shakeAt(at, 0.3F, 24);
    }

    private static void thunderfallEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // In cinematic mode, power above zero tells the tracker to play its final burst; zero or
        // below lets the storm end quietly.
        ThunderfallCinematic cinematic = VfxSettings.legacy() ? null : stormOf(entity);
        if (cinematic != null) {
            cinematic.end(level, p.power() > 0);
            return;
        }
        if (entity != null) {
            ThunderfallEffect storm = VfxManager.find(ThunderfallEffect.class, t -> t.entityId() == entity.getId());
            if (storm != null) {
                storm.end();
            }
        }
        // In legacy mode the storm has already been ended above, so an expiry just stops here.
        if (p.power() <= 0) { // expired, no final burst
            return;
        }
        // The burst centre is the entity's mid-height, or 1.5 blocks above the payload position
        // without an entity.
        Vec3 mid = (entity != null ? entity.position() : p.pos()).add(0, entity != null ? entity.getBbHeight() * 0.5 : 1.5, 0);
        VfxManager.add(new StarburstEffect(mid, 6.5F, 10, 16, p.seed())
                .colors(0xF3E8FF, 0xB66CFF, 0x7A3CFF).streak(1.8F));
        VfxManager.add(new ImpactFlareEffect(mid, 5.0F, 9, 0xF3E8FF, 0x7A3CFF));
        // The shockwave sits at the payload position and its size is power × 1.2, so power doubles
        // as the release radius.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, p.pos().add(0, 0.08, 0),
                Vec3.ZERO, p.power() * 1.2F, 0, 14, 2, 1F).tint(0xB6, 0x6C, 0xFF).shell(0xF3, 0xE8, 0xFF));
        burst(SeiryuParticles.VIOLET_SPARK.get(), mid, 40, 0.7);
        SoundDesign.play(mid, SeiryuSounds.THUNDERFALL_END, 1.8F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0F, 0.8F),
                SoundDesign.layer(DFSounds.LAYER_SONIC, 0.5F, 1.2F));
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(0.35F, 0xB66CFF);
            CameraEffects.shake(0.6F);
            CameraEffects.fovPunch(0.1F);
        }
    }

    // --------------------------------------------------------------- Hellfire -----

    @Nullable
    private static HellfireRayCinematic hellfireOf(Entity entity) {
        // Called only with a non-null entity; the match is by the cinematic's follows check.
        return VfxDirector.find(HellfireRayCinematic.class, c -> c.follows(entity));
    }

    /** Hellfire windup: anchor flames in legacy mode, otherwise the ray cinematic. */
    private static void hellfireWindup(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return;
        }
        if (VfxSettings.legacy()) {
            // Legacy mode shows only anchor flames for the windup, lasting extra.
            VfxManager.add(new AnchorFlamesEffect(entity, p.extra()));
            return;
        }
        // A second windup finishes the previous ray cinematic before playing a new one.
        HellfireRayCinematic old = hellfireOf(entity);
        if (old != null) {
            old.finish();
        }
        VfxDirector.play(SeiryuFx.HELLFIRE_WINDUP, VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
    }

    /** Releases the ray. */
    private static void hellfire(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return;
        }
        if (VfxSettings.legacy()) {
            hellfireLegacy(level, entity, p);
            return;
        }
        HellfireRayCinematic c = hellfireOf(entity);
        if (c == null) {
            // A client that missed the windup builds the ray from this payload, with extra 1 in
            // the params.
            c = (HellfireRayCinematic) VfxDirector.play(SeiryuFx.HELLFIRE_WINDUP, VfxAnchor.of(entity, p.pos()),
                    new VfxParams(p.pos(), p.dir(), p.power(), p.seed(), 1)); // synced in mid-windup
        }
        if (c != null) {
            // release receives the beam length from extra and the aim from p.dir().
            c.release(level, p.extra(), p.dir());
        }
    }

    /** A hit on the ray whose origin is within 3 blocks of dir (cinematic mode only). */
    private static void hellfireHit(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (VfxSettings.legacy()) {
            return; // legacy mode has no per-hit effect
        }
        // Here p.dir() carries a point the ray is matched against; the nearest matching ray within
        // 3 blocks takes the hit. The entity argument is forwarded as the thing hit.
        HellfireRayCinematic c = VfxDirector.find(HellfireRayCinematic.class, h -> h.near(p.dir(), 3));
        if (c != null) {
            c.hit(level, entity, p.pos(), (int) p.power());
        }
    }

    /** Ends the ray; a client that missed the start gets a quick release-and-end. */
    private static void hellfireEnd(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // The lookup runs in both modes, so a running ray cinematic is ended even if the setting
        // changed to legacy.
        HellfireRayCinematic c = entity != null ? hellfireOf(entity) : null;
        if (c != null) {
            c.end(level);
        } else if (!VfxSettings.legacy() && entity != null) { // synced in mid-beam: release first
            c = (HellfireRayCinematic) VfxDirector.play(SeiryuFx.HELLFIRE_WINDUP, VfxAnchor.of(entity, p.pos()),
                    new VfxParams(p.pos(), p.dir(), p.power(), p.seed(), 1));
            if (c != null) {
                // Releasing with length 1 and then ending straight away plays the tail of the beam
                // for a client that saw none of it.
                c.release(level, 1, p.dir());
                c.end(level);
            }
        } else {
            // Reached in legacy mode without a ray cinematic, and also in cinematic mode when the
            // entity is null.
            hellfireEndLegacy(level, entity, p);
        }
    }

    private static void hellfireLegacy(ClientLevel level, Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        VfxManager.add(new StarburstEffect(at, 4.2F, 8, 16, p.seed()).colors(0xFFF4C2, 0xFFD23F, 0xFF7A1A));
        VfxManager.add(new ImpactFlareEffect(at, 3.4F, 7, 0xFFF4C2, 0xFF7A1A));
        // A beam already running for this entity id collapses before the new one is added.
        HellfireEffect old = VfxManager.find(HellfireEffect.class, h -> h.entityId() == entity.getId());
        if (old != null) {
            old.collapse(); // replace a previous beam
        }
        VfxManager.add(new HellfireEffect(entity, p.power(), p.extra(), p.seed()));
        burst(SeiryuParticles.FLAME.get(), at, 20, 0.35);
        // The beam loop runs while the beam effect exists.
        Minecraft.getInstance().getSoundManager().play(new LoopSound(
                SeiryuSounds.HELLFIRE_LOOP.get(), entity, entity.position(), 1F, 1F, p.extra() + 10,
                () -> VfxManager.find(HellfireEffect.class, h -> h.entityId() == entity.getId()) != null));
        SoundDesign.play(at, SeiryuSounds.HELLFIRE, 1.5F, 1.0F,
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 1.0F, 0.9F),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5F, 1.4F));
        // The flash and FOV punch apply only to the local caster.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(0.25F, 0xFFD23F);
            CameraEffects.fovPunch(0.08F);
        }
    }

    /** Legacy end: collapses the beam and bursts at the end point. */
    private static void hellfireEndLegacy(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity != null) {
            HellfireEffect effect = VfxManager.find(HellfireEffect.class, h -> h.entityId() == entity.getId());
            if (effect != null) {
                effect.collapse();
            }
        }
        Vec3 at = p.pos();
        // Power carries the blast radius. With radius 3, the starburst is 7.2, the flare 6.6, the
        // shockwave 7.8 and the scorch 6.6.
        float radius = p.power();
        // The shockwave and scorch sit on the floor found below the end point; the flare and
        // particles stay at the point itself.
        Vec3 floor = ground(level, at);
        VfxManager.add(new StarburstEffect(at, radius * 2.4F, 10, 18, p.seed())
                .colors(0xFFF4C2, 0xFF7A1A, 0xE8321E));
        VfxManager.add(new ImpactFlareEffect(at, radius * 2.2F, 10, 0xFFD23F, 0xE8321E));
        // Orange shockwave with a gold shell, scorch, flames, embers and smoke.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, floor.add(0, 0.06, 0),
                Vec3.ZERO, radius * 2.6F, 0, 14, 3, 1F).tint(0xFF, 0x7A, 0x1A).shell(0xFF, 0xD2, 0x3F));
        VfxManager.add(new GroundDecalEffect(floor,
                SCORCH_RING, radius * 2.2F, (p.seed() & 63) * 0.1F, 160).growIn(0.5F, 4));
        burst(SeiryuParticles.FLAME.get(), at, 40, 0.5);
        burst(SeiryuParticles.EMBER.get(), at, 30, 0.6);
        for (int i = 0; i < Fx.count(10); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(radius), at.y + Fx.spread(1), at.z + Fx.spread(radius),
                    Fx.spread(0.1), 0.08, Fx.spread(0.1));
        }
        SoundDesign.play(at, SeiryuSounds.HELLFIRE_END, 1.9F, 0.9F, true,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0F, 0.8F),
                SoundDesign.layer(SeiryuSounds.LAYER_BLAST, 0.6F, 1.1F));
        // The local caster gets a direct shake and flash; other viewers get a positional shake
        // within 32 blocks.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(0.55F);
            CameraEffects.flash(0.3F, 0xFF7A1A);
        } else {
            CameraEffects.shakeAt(at, 0.45F, 32);
        }
    }

    // -------------------------------------------------------------- Ascension ------

    /**
     * The entity's running ascension cinematic, started on the spot if it is missing; null in
     * legacy mode or without an entity.
     */
    @Nullable
    private static AscensionCinematic diveOf(@Nullable Entity entity, FxPayload p) {
        if (entity == null || VfxSettings.legacy()) {
            return null;
        }
        // Finds the ascension cinematic that follows this entity, if any.
        AscensionCinematic c = VfxDirector.find(AscensionCinematic.class, d -> d.follows(entity));
        if (c == null) {
            // The fallback tracker is anchored at the entity's current position with power 0 and
            // extra 0; only the seed comes from the payload.
            c = (AscensionCinematic) VfxDirector.play(SeiryuFx.ASCENSION, VfxAnchor.of(entity, entity.position()),
                    new VfxParams(entity.position(), Vec3.ZERO, 0F, p.seed(), 0));
        }
        return c;
    }

    /** The ascension charge. */
    private static void ascension(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // A new charge finishes any running ascension for the entity before playing its own.
        if (entity != null && !VfxSettings.legacy()) {
            AscensionCinematic old = VfxDirector.find(AscensionCinematic.class, d -> d.follows(entity));
            if (old != null) {
                old.finish(); // replace a stale charge
            }
            VfxDirector.play(SeiryuFx.ASCENSION, VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
            return;
        }
        // Legacy charge visuals last extra; nothing is drawn without an entity.
        if (entity != null) { // legacy: anchor flames and the charge sound
            VfxManager.add(new AnchorFlamesEffect(entity, p.extra()));
            SoundDesign.play(entity.position(), SeiryuSounds.ASCENSION_CHARGE, 1.1F, 1.0F,
                    SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.8F, 0.8F));
        }
    }

    /** The launch: trails on the body, a ground shockwave, a smoke ring and flames. */
    private static void ascensionLaunch(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        AscensionCinematic dive = diveOf(entity, p);
        if (dive != null) {
            // launch receives the trail length from extra, along with the launch position and
            // direction.
            dive.launch(level, p.pos(), p.dir(), p.extra());
            return;
        }
        Vec3 from = p.pos();
        if (entity != null) {
            // Trails on two anchors, the first scaled to the body height.
            VfxManager.add(new AnchorTrailEffect(entity, 4, p.extra() + 2, 0.9F * entity.getBbHeight() / 3.6F + 0.3F)
                    .length(12));
            VfxManager.add(new AnchorTrailEffect(entity, 2, p.extra() + 2, 0.4F).length(10));
        }
        // A white shockwave under the launch point.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, from.add(0, 0.05, 0),
                Vec3.ZERO, 3.0F, 0, 8, 1, 0.8F).tint(0xFF, 0xFF, 0xFF).shell(0xF4, 0xF4, 0xF4));
        smokeRing(from, 0.9, 10);
        burst(SeiryuParticles.FLAME.get(), from.add(0, 0.5, 0), 12, 0.3);
        SoundDesign.play(from, SeiryuSounds.ASCENSION_LAUNCH, 1.3F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.9F, 1.1F),
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.7F, 1.2F));
    }

    /** The landing, scaled by the impact radius. */
    private static void ascensionImpact(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        // Power carries the landing radius; diveOf may start a tracker just to play this impact.
        float radius = p.power();
        AscensionCinematic dive = diveOf(entity, p);
        if (dive != null) {
            dive.impact(level, at, radius);
            return;
        }
        // White ground shockwave, spinning rings, burst, debris and a flame pillar.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.05, 0),
                Vec3.ZERO, radius * 2.2F, 0, 12, 3, 1F).tint(0xFF, 0xFF, 0xFF).shell(0xF6, 0xF6, 0xF6));
        VfxManager.add(new SpinRingsEffect(at.add(0, 0.5, 0), radius * 0.9F, 3, 12, p.seed())
                .tilt(2F, 12F).spin(2.4F).colors(0xFFFFFF, 0xD8D8E0, 0.12F));
        VfxManager.add(new StarburstEffect(at.add(0, 1.0, 0), 3.2F, 6, 14, p.seed() ^ 3L)
                .colors(0xFFFFFF, 0xFFD23F, 0xFF7A1A));
        VfxManager.add(new FloorDebrisEffect(level, at, 14, 0.2F, 0.5F, 70, p.seed()));
        VfxManager.add(new FlamePillarEffect(at, 6.0F, 0.45F, 18));
        smokeRing(at, 1.4, 18);
        burst(SeiryuParticles.EMBER.get(), at.add(0, 0.6, 0), 14, 0.4);
        SoundDesign.play(at, SeiryuSounds.ASCENSION_IMPACT, 1.8F, 0.9F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0F, 0.9F),
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 0.9F, 0.8F));
        // The local diver gets a direct shake and FOV punch; others feel a positional shake.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(0.55F);
            CameraEffects.fovPunch(0.1F);
        } else {
            CameraEffects.shakeAt(at, 0.45F, 32);
        }
    }

    // --------------------------------------------------------------- Cataclysm ----

    /** The cataclysm leap start. */
    private static void cataclysmLeap(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) {
            return;
        }
        // The cinematic path replaces a running leap, and the growl plays in both modes.
        if (!VfxSettings.legacy()) {
            CataclysmCinematic old = VfxDirector.find(CataclysmCinematic.class, c -> c.follows(entity));
            if (old != null) {
                old.finish(); // replace a running leap
            }
            VfxDirector.play(SeiryuFx.CATACLYSM_LEAP, VfxAnchor.of(entity, p.pos()), VfxParams.of(p));
            SoundDesign.layerOnly(entity.position(), SeiryuSounds.LAYER_GROWL, 1.0F, 0.8F);
            return;
        }
        // Legacy: anchor flames, three trails and a growl.
        VfxManager.add(new AnchorFlamesEffect(entity, p.extra()));
        VfxManager.add(new AnchorTrailEffect(entity, 0, p.extra() + 30, 0.5F).length(8));
        VfxManager.add(new AnchorTrailEffect(entity, 1, p.extra() + 30, 0.5F).length(8));
        VfxManager.add(new AnchorTrailEffect(entity, 2, p.extra() + 30, 0.45F).length(10));
        // Power above zero adds violet sparks at the entity's mid-height; zero keeps only the
        // flames and trails.
        if (p.power() > 0) { // a positive power adds violet sparks
            burst(SeiryuParticles.VIOLET_SPARK.get(), entity.position().add(0, entity.getBbHeight() * 0.5, 0), 20, 0.4);
        }
        SoundDesign.layerOnly(entity.position(), SeiryuSounds.LAYER_GROWL, 1.0F, 0.8F);
    }

    /** The cataclysm landing; veiled (extra 1) adds lightning. */
    private static void cataclysm(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        float radius = p.power();
        // Only an extra of exactly 1 counts as veiled; any other value gives the unveiled look.
        boolean veiled = p.extra() == 1;
        if (!VfxSettings.legacy() && entity != null) {
            CataclysmCinematic c = VfxDirector.find(CataclysmCinematic.class, d -> d.follows(entity));
            if (c == null) { // synced in mid-leap: start at the impact
                // A client that missed the leap starts the cinematic at the impact point, passing
                // the veiled flag as power 1 or 0.
                c = (CataclysmCinematic) VfxDirector.play(SeiryuFx.CATACLYSM_LEAP, VfxAnchor.of(entity, at),
                        new VfxParams(at, Vec3.ZERO, veiled ? 1F : 0F, p.seed(), 0));
            }
            if (c != null) {
                // The tracker receives the impact point and radius; the legacy effects below are
                // skipped.
                c.impact(level, at, radius);
                return;
            }
        }
        long seed = p.seed();
        Vec3 mid = at.add(0, 1.2, 0);
        // With radius 10, the starburst is 9, the flare 11, the outer shockwave 18, the scorch 17
        // and the cracks 13.
        VfxManager.add(new StarburstEffect(mid, radius * 0.9F, 10, 18, seed)
                .colors(0xFFF4C2, 0xFFD23F, 0xE8321E).streak(1.4F));
        VfxManager.add(new ImpactFlareEffect(mid, radius * 1.1F, 12, 0xFFF4C2, 0xFF7A1A));
        // A wide white ground shockwave, then a tighter orange one above it.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.08, 0),
                Vec3.ZERO, radius * 1.8F, 0, 22, 3, 1.2F).tint(0xFF, 0xFF, 0xFF).shell(0xF6, 0xF6, 0xF6));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.5, 0),
                Vec3.ZERO, radius * 1.1F, 0, 14, 1, 1F).tint(0xFF, 0x7A, 0x1A).shell(0xFF, 0xD2, 0x3F));
        VfxManager.add(new SpinRingsEffect(at.add(0, 0.6, 0), radius * 0.7F, 3, 16, seed ^ 4L)
                .tilt(2F, 10F).spin(2F).colors(0xFFFFFF, 0xD8D8E0, 0.16F));
        VfxManager.add(new GroundDecalEffect(at,
                SCORCH_RING, radius * 1.7F, (seed & 63) * 0.1F, 300).growIn(0.3F, 5));
        VfxManager.add(new GroundCrackEffect(at, radius * 1.3F, 14, 70, seed,
                veiled ? 0xF3E8FF : 0xFFF4C2, veiled ? 0xB66CFF : 0xFF7A1A));
        VfxManager.add(new FloorDebrisEffect(level, at, 26, 0.3F, 0.7F, 90, seed));
        VfxManager.add(new FlamePillarEffect(at, 8.0F, 0.7F, 20));
        if (veiled) {
            // 8 ground bolts radiating out from the impact
            for (int i = 0; i < 8; i++) {
                // Eight ground bolts 45 degrees apart, rotated by the seed's low three bits times
                // 0.3 radians.
                float a = i * Mth.TWO_PI / 8 + (seed & 7) * 0.3F;
                // Bit i of the seed picks each bolt's reach: with radius 10, a set bit gives 10
                // blocks and a clear bit gives 7.
                double reach = radius * (0.7 + 0.3 * ((seed >> i) & 1));
                Vec3 end = at.add(Mth.cos(a) * reach, 0.3, Mth.sin(a) * reach);
                VfxManager.add(new LightningEffect(at.add(0, 0.4, 0), end, 12, 0.1F, 2, seed + i * 17L));
            }
            // A final bolt drops from 24 blocks above onto the impact.
            VfxManager.add(new LightningEffect(at.add(Fx.spread(2.0), 24, Fx.spread(2.0)),
                    at, 12, 0.3F, 3, seed ^ 0x5EEDL)); // the sky bolt
            burst(SeiryuParticles.VIOLET_SPARK.get(), mid, 40, 0.6);
        }
        burst(SeiryuParticles.FLAME.get(), mid, 40, 0.5);
        burst(SeiryuParticles.EMBER.get(), mid, 30, 0.6);
        for (int i = 0; i < Fx.count(14); i++) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x + Fx.spread(radius * 0.6), at.y + 0.3,
                    at.z + Fx.spread(radius * 0.6), Fx.spread(0.15), 0.08, Fx.spread(0.15));
        }
        // The middle sound layer follows the veil: thunder when veiled, the blast layer otherwise.
        SoundDesign.play(at, SeiryuSounds.RAGNARAKU_SLAM, 2.2F, 0.8F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.2F, 0.7F),
                SoundDesign.layer(veiled ? DFSounds.LAYER_THUNDER : SeiryuSounds.LAYER_BLAST, 1.2F, 0.9F),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.7F, 0.8F));
        // The local caster gets a full-strength shake, FOV punch and flash; others get a
        // positional shake reaching 64 blocks.
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(1.0F);
            CameraEffects.fovPunch(0.18F);
            CameraEffects.flash(0.45F, veiled ? 0xB66CFF : 0xFF7A1A);
        } else {
            CameraEffects.shakeAt(at, 0.8F, 64);
        }
    }

    /** The tail slam: a flame arc, a trail, spinning rings and a smoke ring. */
    private static void tailSlam(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        float radius = p.power();
        if (entity != null && !VfxSettings.legacy()) {
            // In cinematic mode the whole slam is delegated to one director cinematic built from
            // the payload.
            VfxDirector.play(SeiryuFx.TAIL_SLAM, VfxAnchor.of(entity, at), VfxParams.of(p));
            return;
        }
        // The flame arc follows p.dir() at 85 percent of the radius, lasting extra.
        VfxManager.add(new FlameArcEffect(at, p.dir(), radius * 0.85F, p.extra()));
        if (entity != null) {
            VfxManager.add(new AnchorTrailEffect(entity, 2, 12, 0.6F).length(9));
        }
        // The rings and smoke ring sit on the floor found below the slam point, so a slam in the
        // air still marks the ground.
        Vec3 floor = ground(level, at);
        VfxManager.add(new SpinRingsEffect(floor.add(0, 0.4, 0), radius * 0.7F, 2, 10, p.seed())
                .tilt(2F, 8F).spin(-2.6F).colors(0xFFFFFF, 0xD8D8E0, 0.1F));
        // With radius 6, the smoke ring is 3 blocks wide and the rings 4.2.
        smokeRing(floor, radius * 0.5, 12);
        SoundDesign.play(at, SeiryuSounds.TAIL_SLAM, 1.4F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_WIND, 1.0F, 0.9F),
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.8F, 1.0F));
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.shake(0.25F);
        }
    }

    // ---------------------------------------------------------- Form transform ----

    /** Charge visual for the hybrid transform windup. */
    public static ChargeVisuals.ChargeVisual windup() {
        // The returned visual is driven through start and stop, with the charge payload's duration
        // setting how long the windup runs.
        return new ChargeVisuals.ChargeVisual() {
            @Override
            public void start(ClientLevel level, Entity entity, ChargePayload payload) {
                // In cinematic mode start replaces any running transform cinematic and spawns a
                // new one with the charge duration as its extra. Its seed mixes the entity id with
                // the game time, so each windup differs.
                if (!VfxSettings.legacy()) {
                    TransformCinematic old = TransformCinematic.of(entity);
                    if (old != null) {
                        old.finish();
                    }
                    VfxDirector.spawn(new TransformCinematic(level, VfxAnchor.of(entity, entity.position()),
                            new VfxParams(entity.position(), Vec3.ZERO, 0F,
                                    entity.getId() * 6151L + level.getGameTime(), (int) payload.duration())));
                    return;
                }
                // The legacy windup drifts embers for the charge duration and spins a ring around
                // the body at 55 percent of its height.
                VfxManager.add(new EmberDriftEffect(entity, (int) payload.duration(), true));
                Vec3 mid = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
                VfxManager.add(new SpinRingsEffect(mid, entity.getBbHeight() * 0.7F, 1, 9, entity.getId() * 31L)
                        .tilt(40F, 60F).spin(3.5F).colors(0xFFFFFF, 0xE8E8F0, 0.08F)
                        .follow(entity, 0.55F));
                SoundDesign.play(entity.position(), SeiryuSounds.FORM_WINDUP, 1.0F, 1.0F,
                        SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.7F, 0.8F));
            }

            @Override
            public void stop(ClientLevel level, Entity entity, boolean released) {
                // A released charge leaves the transform cinematic running, so enterHybrid can
                // find it with TransformCinematic.of and play the change. An aborted one is
                // cancelled here.
                TransformCinematic c = released ? null : TransformCinematic.of(entity);
                if (c != null) {
                    c.cancel(); // not released: cancel instead of finishing the transform
                }
                // Stop every ember drift on this entity.
                for (EmberDriftEffect e = VfxManager.find(EmberDriftEffect.class,
                        d -> d.entityId() == entity.getId()); e != null;
                     e = VfxManager.find(EmberDriftEffect.class, d -> d.entityId() == entity.getId())) {
                    e.stop();
                }
            }
        };
    }

    /** The change into hybrid form. */
    public static void enterHybrid(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity != null && !VfxSettings.legacy()) {
            TransformCinematic c = TransformCinematic.of(entity);
            // A client that missed the windup builds the cinematic here with extra 0, then plays
            // the change at once.
            if (c == null) { // synced in mid-change
                c = VfxDirector.spawn(new TransformCinematic(level, VfxAnchor.of(entity, entity.position()),
                        new VfxParams(entity.position(), Vec3.ZERO, 0F, p.seed(), 0)));
            }
            c.change(level);
            return;
        }
        Vec3 at = entity != null ? entity.position() : p.pos();
        // Without an entity, sizes assume a body height of 3.6 centred on the payload position.
        float h = entity != null ? entity.getBbHeight() : 3.6F;
        Vec3 mid = at.add(0, h * 0.55, 0);
        // Flash → shockwave → spinning rings around the body → ember drift.
        VfxManager.add(new StarburstEffect(mid, h * 1.4F, 10, 18, p.seed()).colors(0xFFF4C2, 0xFFD23F, 0xFF7A1A));
        VfxManager.add(new ImpactFlareEffect(mid, h * 1.1F, 9, 0xFFF4C2, 0xFF7A1A));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at.add(0, 0.08, 0),
                Vec3.ZERO, h * 1.4F, 0, 14, 2, 1F).tint(0xFF, 0x7A, 0x1A).shell(0xFF, 0xF4, 0xC2));
        if (entity != null) {
            VfxManager.add(new SpinRingsEffect(mid, h * 0.55F, 3, 20, p.seed() ^ 0x15L)
                    .spin(2.4F).colors(0xFFF4C2, 0xFF7A1A, 0.14F).follow(entity, 0.55F));
            // The legacy path follows the change with a 40-tick ember drift.
            VfxManager.add(new EmberDriftEffect(entity, 40, false));
        }
        burst(SeiryuParticles.FLAME.get(), mid, 36, 0.4);
        burst(SeiryuParticles.EMBER.get(), mid, 30, 0.45);
        SoundDesign.play(at, SeiryuSounds.FORM_HYBRID, 1.3F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.8F, 0.9F),
                SoundDesign.layer(SeiryuSounds.LAYER_BLAST, 0.6F, 1.1F),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.8F, 1.1F));
        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(0.4F, 0xFF7A1A);
            CameraEffects.shake(0.45F);
            CameraEffects.fovPunch(0.12F);
        } else {
            CameraEffects.shakeAt(at, 0.3F, 24);
        }
    }

    /** [count] particles of [type] scattered around [at], [speed] m/t spread upward-biased. */
    static void burst(ParticleOptions type, Vec3 at, int count, double speed) {
        // Fx.count adjusts the requested number, so the loop count can differ from count. The
        // vertical speed adds 0.3 × speed: speed 0.3 lifts each particle by 0.09 on top of its
        // spread.
        int n = Fx.count(count);
        for (int i = 0; i < n; i++) {
            Fx.spawn(type, at.x, at.y, at.z,
                    Fx.spread(speed), Fx.spread(speed) + speed * 0.3, Fx.spread(speed));
        }
    }

    /** Outward-drifting cloud ring at floor level. */
    static void smokeRing(Vec3 floor, double radius, int count) {
        int n = Fx.count(count);
        for (int i = 0; i < n; i++) {
            // Particles are spaced evenly round the circle: n = 10 puts them 36 degrees apart,
            // each drifting outward along its own angle at 0.22.
            double a = i * Math.PI * 2 / Math.max(1, n);
            Fx.spawn(SeiryuParticles.CLOUD.get(),
                    floor.x + Math.cos(a) * radius, floor.y + 0.15, floor.z + Math.sin(a) * radius,
                    Math.cos(a) * 0.22, 0.01, Math.sin(a) * 0.22);
        }
    }

    /** Hit counter, and in hybrid form the veil timer icon. */
    private static void renderHud(GuiGraphics gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is drawn with the GUI hidden, the mod HUD hidden, or no player or level.
        if (player == null || mc.options.hideGui || DFHud.hidden() || mc.level == null) {
            return;
        }
        // The hit counter is drawn in any form; only the veil icon below needs the hybrid form.
        renderHits(gg, mc);

        if (!UoUoSeiryu.isIn(player, "hybrid")) {
            return;
        }
        long[] veil = VEIL.get(player.getId());
        // The icon needs both a stored timer and the veiled state, so a cancel or lost aura hides
        // it even before expiry.
        if (veil != null && VeilAuraEffect.veiled(player)) {
            // The time left is in ticks and includes the partial tick for smooth draining. Expiry
            // 1200 at time 1069.5 leaves 130.5.
            float left = veil[0] - (mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false));
            if (left <= 0) {
                return;
            }
            // Veil icon beside the ability bar, a strip draining with the time left, and the seconds.
            int x = AbilityBarLayer.vertical() ? AbilityBarLayer.barX() - 24 : AbilityBarLayer.barX() + 2;
            int y = AbilityBarLayer.vertical() ? AbilityBarLayer.barY() : AbilityBarLayer.barY() - 24;
            gg.fill(x - 1, y - 1, x + 19, y + 21, 0xC0100A20); // dark plate, violet rim
            gg.renderOutline(x - 1, y - 1, 20, 22, 0xFF7A3CFF);
            gg.blitSprite(SeiryuAbilities.THUNDERCLAD_VEIL.iconSprite(), x + 1, y + 1, 16, 16);
            // The strip is 18 pixels at full time. 130.5 of 200 ticks gives round(18 × 0.6525) =
            // 12; the min caps it at 18 if the time left exceeds the stored duration.
            int strip = Math.round(18 * Math.min(1F, left / veil[1]));
            gg.fill(x, y + 18, x + strip, y + 20, 0xFFB66CFF);
            // Seconds are rounded up at 20 ticks per second: 130.5 ticks shows 7.
            String secs = String.valueOf((int) Math.ceil(left / 20F));
            gg.drawString(mc.font, secs, x + 21, y + 5, 0xFFF3E8FF, true);
        }
    }

    /** Combo counter on the left side: hit count, "HIT" label, accumulated damage. */
    private static void renderHits(GuiGraphics gg, Minecraft mc) {
        long since = mc.level.getGameTime() - lastHit;
        // The counter hides when disabled in config, before any hit, or more than 40 ticks after
        // the last hit, matching the reset window in hit.
        if (!SeiryuClientConfig.HIT_COUNTER.get() || hits <= 0 || since > 40) {
            return;
        }
        // Layout anchors on a sixth of the screen width and just above the vertical middle.
        int x = gg.guiWidth() / 6;
        int y = gg.guiHeight() / 2 - 24;
        var pose = gg.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(3, 3, 1);
        String n = String.valueOf(hits);
        // In the scaled pose, drawing at minus half the text width centres the number on x. Each
        // push is paired with a pop, so the scale does not leak into later drawing.
        gg.drawString(mc.font, n, -mc.font.width(n) / 2, 0, 0xFFFF3B47, true);
        pose.popPose();
        pose.pushPose();
        pose.translate(x, y + 30, 0);
        pose.scale(2, 2, 1);
        String label = Component.translatable("hud.dravozo.uo_uo_seiryu.hit").getString();
        gg.drawString(mc.font, label, -mc.font.width(label) / 2, 0, 0xFFFFFFFF, true);
        pose.popPose();
        // The damage shows one decimal: 12.345 becomes round(123.45) = 123, shown as 12.3. Unlike
        // the number and label, it is drawn unscaled, centred by hand on x.
        String dmg = String.valueOf(Math.round(hitDamage * 10) / 10F);
        gg.drawString(mc.font, dmg, x - mc.font.width(dmg) / 2, y + 50, 0xFFE8321E, true);
    }

    /**
     * Private constructor: the class only offers static handlers and helpers.
     */
    private HybridFx() {}
}
