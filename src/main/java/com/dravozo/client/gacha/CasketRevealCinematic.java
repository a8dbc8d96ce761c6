package com.dravozo.client.gacha;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.CasketRevealPayload;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.registry.DFItems;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

/**
 * The casket unboxing ceremony for a reveal sent by the server:
 * <ol>
 *   <li>the casket moves from the opener's hand to in front of them, trickling motes,</li>
 *   <li>the lid swings open with a sparkle burst, and halos, rays and motes rise from the mouth,</li>
 *   <li>the fruit rises out of the casket, with a mesh column above it from power 1,</li>
 *   <li>the finale fires per tier power: rings, shock waves, camera effects, bells,</li>
 *   <li>the casket sinks away and the fruit settles onto the opener's chest.</li>
 * </ol>
 * {@code cinematic=false} or the legacy setting drops to vanilla particles and sounds.
 */
public final class CasketRevealCinematic extends Cinematic {
    /** Nominal timeline length the beats are authored for. */
    private static final float BASE_LENGTH = 60f;

    private final int openerId;
    private final GachaTier tier;
    @Nullable private final DevilFruit fruit;
    private final ItemStack fruitStack;
    private final ItemStack casketStack = new ItemStack(DFItems.CASKET.get());
    private final int length;
    /** Timeline scale: beats written for the 60-tick run scale along with revealTicks. */
    private final float k;

    private final boolean simple;
    private final boolean local;
    private final RandomSource random;

    private final int fruitColour;
    private final float power;

    private final Vec3 hand;
    private final Vec3 at;
    private final Vec3 chest;
    private final float yaw;
    private final double floor;

    public CasketRevealCinematic(ClientLevel level, Entity opener, CasketRevealPayload payload) {
        super(VfxAnchor.of(opener, opener.position()), VfxParams.NONE);
        this.openerId = opener.getId();
        this.tier = payload.tier();
        this.fruit = FruitRegistry.get(payload.fruit());
        this.fruitStack = fruit != null && fruit.item().isPresent()
                ? new ItemStack(fruit.item().get()) : ItemStack.EMPTY;
        // The 20-tick floor keeps k at 1/3 or more. For example, revealTicks 90 gives k = 1.5, so
        // the lid opens at tick 18.
        this.length = Math.max(20, payload.revealTicks());
        this.k = length / BASE_LENGTH;
        this.simple = !payload.cinematic() || VfxSettings.legacy();
        this.local = VfxWorld.local(openerId);
        // Particle rolls come from the payload's seed, not from the clock.
        this.random = RandomSource.create(payload.seed());
        this.fruitColour = GachaLook.fruitColour(fruit);
        this.power = GachaLook.tierPower(tier);

        float yaw0 = opener.getYRot();
        // Pitch is passed as zero, so the hand, casket and chest spots stay level however far up
        // or down the opener looks.
        Vec3 look = Vec3.directionFromRotation(0f, yaw0);
        // This is a horizontal vector at a right angle to the look. It puts the hand spot off to
        // one side.
        Vec3 side = new Vec3(-look.z, 0, look.x);
        Vec3 eye = opener.getEyePosition();
        this.hand = eye.add(look.scale(0.45)).add(side.scale(0.3)).add(0, -0.55, 0);
        this.at = eye.add(look.scale(1.5)).add(0, -0.65, 0);
        this.chest = eye.add(look.scale(0.35)).add(0, -0.5, 0);
        // turn the casket to face the opener
        this.yaw = 180f - yaw0;
        // This is the ground height under the casket, searched within 6 blocks. The power-3 ground
        // wave runs along it.
        this.floor = VfxWorld.ground(level, at.x, at.y, at.z, 6);

        play(SoundEvents.VAULT_OPEN_SHUTTER, 0.9f, 1.05f);
        play(SoundEvents.IRON_TRAPDOOR_OPEN, 0.5f, 1.6f);

        CasketRevealClient.add(this);
    }

    // timeline: authored for a 60-tick run, scaled to the real length
    private float t(float base) { return base * k; }

    /**
     * Adding the partial tick makes rendering move smoothly between ticks. tick() works on whole
     * ages instead.
     */
    private float time() { return age + VfxClock.partial(); }

    // ---- the choreography -------------------------------------------------------------

    /** Where the casket sits at time {@code s}. */
    private Vec3 casketAt(float s) {
        // The move from the hand takes base ticks 0–12, arcing up to 0.25 blocks at midway. The
        // sink starts at base tick 46 and drops 0.35 by base tick 56.
        float rise = ease(s / t(12f));
        Vec3 p = hand.lerp(at, rise).add(0, Mth.sin(rise * Mth.PI) * 0.25, 0);
        float bob = 0.03f * Mth.sin(s * 0.18f);
        float sink = smooth((s - t(46f)) / t(10f));
        return p.add(0, bob - sink * 0.35f, 0);
    }

    /** Casket scale: small in the hand, full in front of the opener, gone by the end. */
    private float casketScale(float s) {
        // The casket is 0.38 in the hand and grows to 0.75 by base tick 12. It then shrinks to
        // zero over base ticks 46–56.
        float grow = Mth.lerp(ease(s / t(12f)), 0.38f, 0.75f);
        float fade = 1f - smooth((s - t(46f)) / t(10f));
        return grow * fade;
    }

    /** Lid angle in degrees: eased swing plus a small mechanism clunk at the start. */
    private float lidAngle(float s) {
        // The swing runs over base ticks 12–22. backOut peaks near 1.053, so the lid passes 110°
        // to about 116° before coming back.
        float open = Mth.clamp((s - t(12f)) / t(10f), 0, 1);
        float swing = -110f * backOut(open);
        // This adds an extra 6° for the first 1.5 base ticks of the swing, a jolt on top of the
        // eased curve.
        float clunk = (s >= t(12f) && s < t(13.5f)) ? 6f : 0f;
        return swing - clunk;
    }

    /** Where the fruit sits: inside the casket, then floating, then laid on the chest. */
    private Vec3 fruitAt(float s, Vec3 casket, float scale) {
        // local offset of the inner cushion within the casket model, in world units
        Vec3 inside = casket.add(0, 0.3125f * scale, 0);
        // The top spot is a fixed 0.95 above the casket and does not scale with it.
        Vec3 top = casket.add(0, 0.95, 0);
        // The fruit emerges over base ticks 16–36. It then moves to the chest over base ticks
        // 48–60, arriving as the timeline ends.
        float emerge = ease((s - t(16f)) / t(20f));
        Vec3 p = inside.lerp(top, emerge);
        p = p.add(0, 0.05f * Mth.sin(s * 0.25f) * emerge, 0); // idle hover
        float settle = smooth((s - t(48f)) / t(12f));
        return p.lerp(chest, settle);
    }

    /** Fruit scale: a pop into existence, then a sober settle. */
    private float fruitScale(float s) {
        float pop = ease((s - t(16f)) / t(20f));
        float settle = smooth((s - t(48f)) / t(12f));
        // The fruit grows from 0.25 to 0.8 while emerging, then shrinks to 0.22 as it settles on
        // the chest.
        return Mth.lerp(settle, Mth.lerp(pop, 0.25f, 0.8f), 0.22f);
    }

    /** Colour temperature: warm star-fire at first, settling toward the fruit's own hue. */
    private int colour(float s) {
        int warm = 0xFFC94A; // warm star-fire
        // The blend runs over base ticks 34–40, so the finale at base tick 38 already leans toward
        // the fruit's hue.
        return GachaLook.mix(warm, fruitColour, smooth((s - t(34f)) / t(6f)));
    }

    // ---- particles & finale -----------------------------------------------------------

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Ticks run two past length while renderModels stops drawing at length. finish() then ends
        // the run.
        if (age > length + 2) {
            finish();
            return;
        }
        // This uses whole ticks; only the render paths use the partial tick.
        float s = age;
        Vec3 casket = casketAt(s);
        float scale = casketScale(s);
        // The mouth is 6.5/16 of a block above the casket origin, scaled with the casket.
        Vec3 mouth = casket.add(0, 0.40625f * scale, 0); // inside the lip
        int col = colour(s);

        // timed beats: lid open, rise, finale, settle
        if (age == Math.round(t(12f))) {
            play(SoundEvents.CHEST_OPEN, 0.8f, 0.75f);
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.9f);
            burst(level, mouth, 0.4f);
        }
        if (age == Math.round(t(17f))) {
            play(SoundEvents.ENCHANTMENT_TABLE_USE, 0.7f, 1.3f);
        }
        if (age == Math.round(t(38f))) {
            // The fruit's position is taken once at this tick. The finale effects stay where they
            // spawned and do not follow the fruit.
            finale(level, fruitAt(s, casket, scale));
        }
        if (age == Math.round(t(48f))) {
            play(SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.2f);
        }

        // The open window spans base ticks 12–54, from the lid opening until the casket has nearly
        // sunk away.
        boolean open = s > t(12f) && s < t(54f);

        // The beats above run before this check, so the simple path still gets its sounds, burst
        // and finale.
        if (simple) {
            vanilla(level, s, casket, mouth, open);
            return;
        }

        // a slow mote trickle while the casket is on its way from the hand
        if (s < t(12f) && random.nextFloat() < 0.7f) {
            VfxParticles.emit(GachaLook.MOTE,
                    casket.x + spread(0.12), casket.y + spread(0.1) + 0.15, casket.z + spread(0.12),
                    0, 0.004, 0).tint(0xFFE7A0).alpha(0.8f);
        }

        if (open) {
            // The bloom fades in over base ticks 12–18 and out over 46–54. It scales the halo size
            // and every alpha below.
            float bloomIn = smooth((s - t(12f)) / t(6f))
                    * (1f - smooth((s - t(46f)) / t(8f)));
            // the bloom: a halo breathing over the open mouth
            VfxParticles.emit(GachaLook.HALO, mouth.x, mouth.y + 0.1, mouth.z, 0, 0, 0)
                    .size(1.1f + 0.25f * power * bloomIn).tint(col).alpha(0.4f * bloomIn);
            // rays rising out of the casket
            for (int i = 0; i < VfxSettings.count(1.5f + power); i++) {
                VfxParticles.emit(GachaLook.RAY,
                        mouth.x + spread(0.2), mouth.y, mouth.z + spread(0.12),
                        spread(0.03), 0.09 + random.nextFloat() * 0.08, spread(0.03))
                        .tint(i % 2 == 0 ? 0xFFE7A0 : col).alpha(0.7f * bloomIn);
            }
            // mote plume above the mouth
            if (random.nextFloat() < 0.5f + 0.15f * power) {
                VfxParticles.emit(GachaLook.MOTE,
                        mouth.x + spread(0.4), mouth.y + random.nextFloat() * 0.8, mouth.z + spread(0.4),
                        spread(0.006), 0.008, spread(0.006))
                        .tint(col).alpha(0.9f * bloomIn);
            }
        }

        // mist: a wide mote cloud around the fruit, power 2 and above
        if (s >= t(38f) && s < t(52f) && power >= 2f && random.nextFloat() < 0.8f) {
            Vec3 f = fruitAt(s, casket, scale);
            VfxParticles.emit(GachaLook.MOTE,
                    f.x + spread(1.4), f.y + spread(1.0), f.z + spread(1.4),
                    0, 0.001, 0).tint(col).size(1.3f).life(1.4f);
        }

        // power 3 and above gets a slow push-in toward the fruit (opener only)
        if (local && power >= 3f && s > t(32f) && s < t(38f)) {
            CameraDirector.dolly(0.9f, 0.12f);
        }
    }

    /** The opening lid-lift: a little sparkle burst at the mouth. */
    private void burst(ClientLevel level, Vec3 mouth, float size) {
        if (simple) {
            for (int i = 0; i < 10; i++) {
                level.addParticle(ParticleTypes.END_ROD, mouth.x, mouth.y, mouth.z,
                        spread(0.08), 0.06 + random.nextFloat() * 0.06, spread(0.08));
            }
            return;
        }
        // Size is normalised to the 0.4 call, so the lid-lift burst gets a halo of size 2.0.
        VfxParticles.emit(GachaLook.HALO, mouth.x, mouth.y, mouth.z, 0, 0, 0)
                .size(2.0f * size / 0.4f).tint(0xFFE7A0).alpha(0.75f).life(2f);
        for (int i = 0; i < VfxSettings.count(10f); i++) {
            VfxParticles.emit(GachaLook.GLINT, mouth.x, mouth.y, mouth.z,
                    spread(0.12), 0.08 + random.nextFloat() * 0.1, spread(0.12)).tint(0xFFE7A0);
        }
    }

    private void finale(ClientLevel level, Vec3 f) {
        int col = fruitColour;
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
        play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.6f);
        play(SoundEvents.PLAYER_LEVELUP, 0.35f, 1.5f);

        if (simple) {
            // Power is cast down to an int here. For example, power 2 gives 60 particles.
            int n = 20 + 20 * (int) power;
            for (int i = 0; i < n; i++) {
                level.addParticle(i % 3 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                        f.x, f.y, f.z, spread(0.15), spread(0.15) + 0.03, spread(0.15));
            }
            if (power >= 2f) {
                // 40 rods spaced 0.25 apart form a column 10 blocks tall above the fruit.
                for (int i = 0; i < 40; i++) {
                    level.addParticle(ParticleTypes.END_ROD, f.x + spread(0.2), f.y + i * 0.25,
                            f.z + spread(0.2), 0, 0.05, 0);
                }
            }
            // The simple path always goes through chords(); the full path does only at power 3.
            chords();
            return;
        }

        // a soft bloom, a ring below the fruit and a mote burst
        VfxParticles.emit(GachaLook.HALO, f.x, f.y, f.z, 0, 0, 0)
                .size(1.4f + 0.3f * power).tint(col).alpha(0.5f).life(4f);
        VfxParticles.emit(GachaLook.RING, f.x, f.y - 0.1, f.z, 0, 0, 0)
                .tint(col).alpha(0.8f).size(1.0f + 0.35f * power);
        for (int i = 0; i < VfxSettings.count(10f + 8f * power); i++) {
            VfxParticles.emit(GachaLook.MOTE, f.x, f.y, f.z,
                    spread(0.09), spread(0.09) + 0.02, spread(0.09))
                    .tint(i % 3 == 0 ? 0xFFE7A0 : col);
        }
        if (power >= 1f) {
            for (int i = 0; i < VfxSettings.count(18f + 10f * power); i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double sp = 0.12 + random.nextDouble() * 0.12;
                VfxParticles.emit(GachaLook.GLINT, f.x, f.y, f.z,
                        Math.cos(a) * sp, 0.06 + random.nextDouble() * 0.12, Math.sin(a) * sp)
                        .tint(i % 2 == 0 ? 0xFFF6DC : col);
            }
            play(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.5f);
            note(SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1.0f);
            note(SoundEvents.NOTE_BLOCK_CHIME, 0.7f, 1.5f);
        }
        if (power >= 2f) {
            VfxDirector.spawn(ShockRing.at(f, new Vec3(0, 1, 0)).radius(0.4f, 4.5f + power)
                    .life(14).strength(0.7f).rim(0.35f, col));
            play(SoundEvents.BEACON_ACTIVATE, 0.9f, 1.3f);
            play(SoundEvents.BELL_BLOCK, 0.5f, 1.6f);
            // Slow motion and shake change only the opener's own view.
            if (local) {
                VfxClock.slowMo(12, 0.5f);
                CameraDirector.shake(0.25f + 0.1f * power, 0.05f, 1.2f, 9f);
            }
        }
        if (power >= 3f) {
            // power 3: a wide shock ring, a ground wave racing out, a bloom flash and a camera punch
            VfxDirector.spawn(ShockRing.at(f, new Vec3(0, 1, 0)).radius(0.6f, 9f)
                    .life(20).strength(1f).rim(0.5f, 0xFFF6DC));
            VfxDirector.spawn(GroundWave.at(f.x, floor, f.z, 9f, 22).strength(0.8f).ring(col, 0.6f));
            VfxPost.flash(0xFFF6DC, 0.2f);
            VfxPost.bloomBoost(0.4f);
            if (local) {
                CameraDirector.fovPunch(0.06f);
                CameraDirector.shake(0.7f, 0.035f, 2.2f, 14f);
            }
            chords();
        }
    }

    private void chords() {
        // Power 3 plays the full chord on both paths. The single chime goes only to the simple
        // path from power 1, because the full path plays its chimes in finale.
        if (power >= 3f) {
            note(SoundEvents.NOTE_BLOCK_BELL, 1.0f, 0.5f);
            note(SoundEvents.NOTE_BLOCK_BELL, 0.9f, 0.63f);
            note(SoundEvents.NOTE_BLOCK_BELL, 0.9f, 0.75f);
            note(SoundEvents.NOTE_BLOCK_BASS, 1.0f, 0.5f);
            play(SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.7f);
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.45f, 1.0f);
        } else if (simple && power >= 1f) {
            note(SoundEvents.NOTE_BLOCK_CHIME, 0.8f, 1.2f);
        }
    }

    private void vanilla(ClientLevel level, float s, Vec3 casket, Vec3 mouth, boolean open) {
        if (open && random.nextFloat() < 0.6f) {
            level.addParticle(ParticleTypes.END_ROD, mouth.x + spread(0.15), mouth.y,
                    mouth.z + spread(0.1), spread(0.01), 0.05, spread(0.01));
        }
        if (open && random.nextFloat() < 0.4f) {
            level.addParticle(ParticleTypes.ENCHANT, mouth.x + spread(0.6), mouth.y + 0.6,
                    mouth.z + spread(0.6), spread(0.5), -0.3, spread(0.5));
        }
    }

    // ---- mesh rendering: the pedestal column --------------------------------------------

    @Override
    public void render(VfxFrame frame) {
        // The column needs the full path and power 1 or more.
        if (simple || power < 1f) return;
        float s = time();

        // the column fires over the fruit's rise and shuts off as it settles
        float colOn = smooth((s - t(36f)) / t(3f)) * (1f - smooth((s - t(50f)) / t(8f)));
        // Near-zero strength skips the mesh entirely.
        if (colOn <= 0.01f || !frame.allowMesh()) return;

        Vec3 f = fruitAt(s, casketAt(s), casketScale(s));
        // a tall column from power 2, taller at power 3; a short tapering spike below that
        float height = power >= 3f ? 160f : power >= 2f ? 90f : 3.5f;
        // Width scales with colOn, so the column swells in and thins out rather than popping.
        float baseW = (power >= 3f ? 0.55f : power >= 2f ? 0.32f : 0.22f) * colOn;

        BufferBuilder b = frame.mesh(MeshTex.LANCE);
        final int n = 6;
        // There are six control points, running from 0.45 above the fruit up to the full height.
        float[] xs = new float[n], ys = new float[n], zs = new float[n];
        float[] w = new float[n], h = new float[n], a = new float[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            xs[i] = frame.rx(f.x);
            ys[i] = frame.ry(f.y + 0.45 + u * height);
            zs[i] = frame.rz(f.z);
            // Below power 2 the spike tapers to 40% width and fades to nothing at the tip. From
            // power 2 it keeps its width and fades to half.
            w[i] = baseW * (power >= 2f ? 1f : 1f - 0.6f * u);
            h[i] = 1.05f;
            a[i] = colOn * (power >= 2f ? 1f - 0.5f * u : 1f - u) * VfxWorld.nearFade(xs[i], ys[i], zs[i]);
        }
        MeshWriter.strip(b, n, xs, ys, zs, w, h, a, -s * 0.5f, 0.12f, 0xFFFFFF, 0, 2.2f);
        // a bright thin core inside the body
        for (int i = 0; i < n; i++) {
            // The core reuses the body's points and alpha. It must come after the first strip,
            // because the widths are overwritten here.
            w[i] *= 0.35f;
            h[i] = 1.4f;
        }
        MeshWriter.strip(b, n, xs, ys, zs, w, h, a, -s * 0.9f, 0.12f, 0xFFFFFF, 0, 3.2f);
    }

    // ---- model rendering --------------------------------------------------------------

    /**
     * Draw the base, lid and fruit. Called back by the client from the world pass, at full
     * brightness.
     */
    void renderModels(PoseStack pose, MultiBufferSource buffers, Vec3 camera) {
        float s = time();
        // The model stops drawing at length, two ticks before tick() finishes.
        if (s > length) return;
        int light = LightTexture.FULL_BRIGHT;
        Vec3 casket = casketAt(s);
        float scale = casketScale(s);

        if (scale > 0.01f) {
            pose.pushPose();
            // The pose is camera-relative, so every position is offset by the camera.
            pose.translate(casket.x - camera.x, casket.y - camera.y, casket.z - camera.z);
            // face the opener, plus a small turn of spin while it is on its way from the hand
            pose.mulPose(Axis.YP.rotationDegrees(yaw + (s < t(12f) ? (1f - ease(s / t(12f))) * 25f : 0f)));
            pose.scale(scale, scale, scale);
            // This moves the unit-block model so its centre sits on the anchor, standing 1/16 up.
            pose.translate(-0.5f, 1.0f / 16.0f, -0.5f);
            CasketItemRenderer.drawModel(CasketItemRenderer.BASE, casketStack, pose, buffers,
                    light, OverlayTexture.NO_OVERLAY);

            // the lid swings about its back hinge
            pose.pushPose();
            // The hinge pivot is at y 7/16 and z 3/16 in model units.
            pose.rotateAround(Axis.XP.rotationDegrees(lidAngle(s)), 0f, 0.4375f, 3.0f / 16.0f);
            CasketItemRenderer.drawModel(CasketItemRenderer.LID, casketStack, pose, buffers,
                    light, OverlayTexture.NO_OVERLAY);
            pose.popPose();

            // a glow that fades out as the lid opens
            if (s < t(14f)) {
                CasketItemRenderer.glow(pose, buffers,
                        1f - smooth((s - t(12f)) / t(2f)), s);
            }
            pose.popPose();
        }

        // fruitStack is empty when the fruit id is unknown or has no item; then only the casket is
        // drawn.
        if (!fruitStack.isEmpty() && s > t(16f)) {
            Vec3 f = fruitAt(s, casket, scale);
            float fs = fruitScale(s);
            pose.pushPose();
            pose.translate(f.x - camera.x, f.y - camera.y, f.z - camera.z);
            // The fruit turns 9° per tick, one full turn every 40 ticks.
            pose.mulPose(Axis.YP.rotationDegrees(s * 9f)); // a slow showcase turn
            pose.scale(fs, fs, fs);
            Minecraft.getInstance().getItemRenderer().renderStatic(fruitStack,
                    ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    pose, buffers, Minecraft.getInstance().level, openerId);
            pose.popPose();
        }
    }

    // ---- helpers ----------------------------------------------------------------------

    private void play(SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Sounds come from the casket spot, not from the opener. Nothing plays while no level
            // is loaded.
            mc.level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS,
                    volume, pitch, false);
        }
    }

    private void note(Holder<SoundEvent> sound, float volume, float pitch) {
        play(sound.value(), volume, pitch);
    }

    /**
     * Returns a value in [-a, a).
     */
    private double spread(double a) { return (random.nextDouble() * 2 - 1) * a; }

    /**
     * Smoothstep on x clamped to 0–1. It gives 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    private static float smooth(float x) {
        float c = Mth.clamp(x, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /**
     * Cubic ease-out: a fast start and a flat finish. An input of 0.5 gives 0.875.
     */
    private static float ease(float x) {
        float c = Mth.clamp(x, 0, 1);
        return 1 - (1 - c) * (1 - c) * (1 - c);
    }

    /**
     * Ease-out with overshoot: 0 at 0 and 1 at 1, peaking near 1.053 around 0.64.
     */
    private static float backOut(float x) {
        float c = Mth.clamp(x, 0, 1) - 1;
        return 1 + c * c * (2.2f * c + 1.2f);
    }

    // ---- anchoring --------------------------------------------------------------------

    @Override
    public void removed() {
        // Dropping it from the render list stops its models being drawn.
        CasketRevealClient.remove(this);
    }

    /**
     * The anchor is the casket's front spot, fixed at creation, not the opener's position.
     */
    @Override public double x() { return at.x; }
    @Override public double y() { return at.y; }
    @Override public double z() { return at.z; }
}
