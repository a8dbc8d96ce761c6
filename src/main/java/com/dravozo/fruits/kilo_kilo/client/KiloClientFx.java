/*
 * Turns each Kilo effect payload into sound, particles, camera motion, ground cracks and
 * VFX-engine sprites on the client. register binds every KiloFx id to one handler, and each
 * handler reads the payload's position, power, extra, direction and seed, preferring the entity's
 * position where the entity is known. Handlers that scatter anything build a RandomSource from the
 * payload seed, so the same payload gives the same jitter pattern. Vanilla sounds, particles,
 * cracks and camera effects come first, and a VfxSettings.legacy() check then returns before the
 * VFX-engine work. Distance-faded shakes for the local player go through thump, and rampStart
 * reads the player's current size from KiloClientState.
 */
package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.kilo_kilo.KiloFx;
import com.dravozo.fruits.kilo_kilo.KiloParticles;
import com.dravozo.fruits.kilo_kilo.KiloSounds;
import com.dravozo.fruits.kilo_kilo.client.vfx.GroundCracks;
import com.dravozo.fruits.kilo_kilo.client.vfx.KiloLook;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side treatments of the Kilo/Kilo effects listed in {@code KiloFx}: sound, particles, camera motion,
 * ground cracks and VFX-engine sprites. When {@code VfxSettings.legacy()} is set, only the vanilla sounds and
 * particles (plus cracks) are played.
 *
 * <p>Colours are taken from the block at the effect ({@code KiloLook}, {@code VfxWorld.light}).
 */
final class KiloClientFx {

    /**
     * Static-only holder; never instantiated.
     */
    private KiloClientFx() {}

    /**
     * Binds all eight KiloFx ids to their handlers. Each handler takes the level, the entity (or
     * null when it is not known on this client) and the payload.
     */
    static void register() {
        ClientFxRegistry.register(KiloFx.AWAKEN, KiloClientFx::awaken);
        ClientFxRegistry.register(KiloFx.RAMP_START, KiloClientFx::rampStart);
        ClientFxRegistry.register(KiloFx.RAMP_DONE, KiloClientFx::rampDone);
        ClientFxRegistry.register(KiloFx.LIGHT_JUMP, KiloClientFx::lightJump);
        ClientFxRegistry.register(KiloFx.FOOTSTEP, KiloClientFx::footstep);
        ClientFxRegistry.register(KiloFx.PRESS_START, KiloClientFx::pressStart);
        ClientFxRegistry.register(KiloFx.IMPACT, KiloClientFx::impact);
        ClientFxRegistry.register(KiloFx.PUNCH, KiloClientFx::punch);
    }

    /**
     * Near-white tint shared by ring rims and light dust.
     */
    private static final int PALE = 0xEEF4FF;

    private static void sound(ClientLevel level, Vec3 at, SoundEvent event,
                              float volume, float pitch) {
        // Plays locally in the PLAYERS category with distance delay off, so it sounds at once.
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** Pitch tracks scale: larger → lower, clamped to [0.5, 1.6]. */
    private static float pitch(double scale) {
        // Worked values: scale 0 gives 1.0, scale 1 gives 0.55, scale 2 gives 0.1 clamped to 0.5,
        // and scale -2 gives 1.9 clamped to 1.6.
        return (float) Mth.clamp(1.0 - 0.45 * scale, 0.5, 1.6);
    }

    /** The entity's position if it is known on this client, otherwise the payload's point. */
    private static Vec3 at(@Nullable Entity e, FxPayload p) {
        return e != null ? e.position() : p.pos();
    }

    private static void awaken(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = at(e, p);
        // Seeded from the payload, so the feather and dust spread below repeats for the same seed.
        RandomSource r = RandomSource.create(p.seed());
        // Two layered cues: the down sound pitched up and the up sound pitched down.
        sound(level, at, KiloSounds.WEIGHT_DOWN.get(), 1.0f, 1.2f);
        sound(level, at, KiloSounds.WEIGHT_UP.get(), 1.0f, 0.7f);

        // Feathers drifting up around the body.
        for (int i = 0; i < 10; i++) {
            // Ten feathers within ±0.7 horizontally, starting 1 to 2 blocks above the feet and
            // rising at 0.04 per tick.
            level.addParticle(KiloParticles.FEATHER.get(),
                    at.x + jit(r, 0.7), at.y + 1.0 + r.nextDouble(), at.z + jit(r, 0.7),
                    jit(r, 0.05), 0.04, jit(r, 0.05));
        }

        // Placed before the legacy check, so cracks also appear in legacy mode.
        GroundCracks.patch(level, at.x, at.y, at.z, 2.2, 7.0f, 100, p.seed());

        // Everything after this line uses the VFX engine only.
        if (VfxSettings.legacy()) return;

        // Pale dust rising around the body.
        for (int i = 0; i < VfxSettings.count(24); i++) {
            // Spawned from the feet up to 1.8 blocks high, drifting upward at 0.05 to 0.1.
            VfxParticles.emit(VfxPresets.GLASS_DUST,
                    at.x + jit(r, 0.5), at.y + r.nextDouble() * 1.8, at.z + jit(r, 0.5),
                    jit(r, 0.02), 0.05 + r.nextDouble() * 0.05, jit(r, 0.02))
                    .tint(PALE).life(2.0f);
        }

        // Ground wave only when a floor is found below; the ring is always spawned.
        double gy = VfxWorld.ground(level, at.x, at.y + 0.3, at.z, 3);
        // VfxWorld.ground returns NaN when it finds no floor, and the wave is then skipped.
        if (!Double.isNaN(gy)) {
            GroundWave.at(at.x, gy, at.z, 4.0f, 14)
                    .dust(VfxSettings.count(16), KiloLook.earth(level, at.x, gy, at.z), 0.6f, 0.22f, 0.9f, p.seed())
                    .strength(1.0f)
                    .spawn();
        }
        // Horizontal ring one block above the feet, with its normal pointing straight up.
        ShockRing.at(at.add(0, 1.0, 0), new Vec3(0, 1, 0))
                .radius(0.4f, 2.6f).life(12).strength(0.6f).rim(0, PALE)
                .spawn();
        // Not gated on the local player, so every client that receives the payload shakes.
        CameraDirector.shake(0.25f, 0.06f, 2.5f, 3.0f);
    }

    private static void rampStart(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = at(e, p);
        double target = p.power();
        // Shrinking when the target is negative, or when the player's latest sampled scale exceeds
        // it: partial tick 1.0 returns the current sample. For example, current 1.2 and target 0.8
        // gives down. A null or non-player entity with a non-negative target counts as growing.
        boolean down = target < 0 || (e instanceof Player pl && KiloClientState.scale(pl, 1.0f) > target);
        // Extra 1 marks a fast ramp: louder, pitch ×1.3, and half the ring life.
        boolean fast = p.extra() == 1;

        sound(level, at, down ? KiloSounds.WEIGHT_DOWN.get() : KiloSounds.WEIGHT_UP.get(),
                fast ? 1.1f : 0.8f, pitch(target) * (fast ? 1.3f : 1.0f));

        // The ring needs an entity to follow the body; the sound has already played either way.
        if (VfxSettings.legacy() || e == null) return;
        // A ring sweeping vertically along the body: up from the feet when shrinking, down from the head when growing.
        double y0 = down ? at.y + 0.2 : at.y + 1.7;
        ShockRing.at(new Vec3(at.x, y0, at.z), new Vec3(0, 1, 0))
                .radius(0.5f, 1.1f).life(fast ? 6 : 12).move(new Vec3(0, down ? 0.14 : -0.14, 0))
                .strength(0.6f).band(0.5f).rim(0, PALE)
                .spawn();
    }

    private static void rampDone(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = at(e, p);
        // The sign of s selects the branch: above 0.05 is heavier, below -0.05 is lighter. A value
        // between the two gets only the sound.
        double s = p.power();
        sound(level, at, KiloSounds.RAMP_DONE.get(), 0.7f, pitch(s));
        // Returns before the cracks and effects when the entity is unknown; the sound still plays.
        if (e == null) return;
        RandomSource r = RandomSource.create(p.seed());

        // Heavier: cracks and a ground wave at the floor. Lighter: pale dust and a twisting ring.
        double gy = VfxWorld.ground(level, at.x, at.y + 0.3, at.z, 3);
        if (s > 0.05 && !Double.isNaN(gy)) {
            // The size arguments grow with s, so s = 1 passes 2.2 and 8.0.
            GroundCracks.patch(level, at.x, gy, at.z, 0.8 + 1.4 * s, (float) (3.0 + 5.0 * s), 70, p.seed());
        }
        if (VfxSettings.legacy()) return;

        // Dust flies outward at 0.12 in a random horizontal direction from the body's centre line.
        if (s < -0.05) {
            for (int i = 0; i < VfxSettings.count(14); i++) {
                double a = r.nextDouble() * Math.PI * 2.0;
                VfxParticles.emit(VfxPresets.GLASS_DUST,
                        at.x, at.y + 0.6 + r.nextDouble(), at.z,
                        Math.cos(a) * 0.12, 0.05, Math.sin(a) * 0.12)
                        .tint(PALE).life(1.4f);
            }
            ShockRing.at(at.add(0, 1.0, 0), new Vec3(0, 1, 0))
                    .radius(0.4f, 2.4f).life(10).strength(0.5f).rim(0, PALE).twist(0.5f)
                    .spawn();
        } else if (s > 0.05 && !Double.isNaN(gy)) {
            // Wave size 1.5 + 1.5s, so s = 1 gives 3.0.
            GroundWave.at(at.x, gy, at.z, (float) (1.5 + 1.5 * s), 10)
                    .dust(VfxSettings.count(10), KiloLook.earth(level, at.x, gy, at.z), 0.4f, 0.18f, 0.7f, p.seed())
                    .strength(0.8f)
                    .spawn();
            // Only the player whose own ramp finished shakes, scaled by s: s = 1 gives 0.18.
            if (e == Minecraft.getInstance().player) {
                CameraDirector.shake(0.18f * (float) s, 0.10f, 2.0f, 3.0f);
            }
        }
    }

    private static void lightJump(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Uses the payload point, not the entity position.
        Vec3 at = p.pos();
        float height = p.power();
        // Louder and lower with height: height 30 gives volume 1.1 and pitch 1.1, and height 60 or
        // more caps at 1.1 and 0.9.
        sound(level, at, KiloSounds.LIGHT_JUMP.get(), 0.6f + Math.min(0.5f, height / 60f), 1.4f - Math.min(0.5f, height / 100f));

        RandomSource r = RandomSource.create(p.seed());
        // Feather count 2 + height/6, capped at 8. Height 0 gives 2, height 18 gives 5, and height
        // 36 or more gives 8.
        for (int i = 0; i < Math.min(8, 2 + (int) (height / 6f)); i++) {
            level.addParticle(KiloParticles.FEATHER.get(),
                    at.x + jit(r, 0.5), at.y + 0.2, at.z + jit(r, 0.5),
                    jit(r, 0.06), 0.05 + r.nextDouble() * 0.05, jit(r, 0.06));
        }
        if (VfxSettings.legacy()) return;
        double gy = VfxWorld.ground(level, at.x, at.y + 0.3, at.z, 3);
        if (!Double.isNaN(gy)) {
            // Wave size 1.6 + height/20, capped at 3.6 from height 40 upward.
            GroundWave.at(at.x, gy, at.z, 1.6f + Math.min(2.0f, height / 20f), 12)
                    .dust(VfxSettings.count(10), KiloLook.earth(level, at.x, gy, at.z), 0.3f, 0.12f, 0.7f, p.seed())
                    .strength(0.4f)
                    .spawn();
        }
    }

    private static void footstep(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        // h scales every part of the step. At h = 1 the sound is volume 1.1 at pitch 0.65.
        float h = p.power();
        boolean landing = p.extra() == 1;

        sound(level, at, KiloSounds.HEAVY_STEP.get(), 0.5f + 0.6f * h, 1.15f - 0.5f * h);

        RandomSource r = RandomSource.create(p.seed());
        // Camera shake grows with weight and reaches further; landings hit harder.
        thump(at, (landing ? 0.30f : 0.16f) + 0.22f * h, 12f + 10f * h);

        // Samples the block 0.2 below the feet, which supplies the particles' texture.
        BlockState floor = level.getBlockState(BlockPos.containing(at.x, at.y - 0.2, at.z));
        // Cracks grow with weight, larger still on landing.
        GroundCracks.patch(level, at.x, at.y, at.z, 0.5 + 1.0 * h + (landing ? 0.6 : 0.0), 3.0f + 6.0f * h, 60, p.seed());
        // Stepping over air skips the block particles but keeps the cracks.
        if (!floor.isAir()) {
            // The bound is a float, so h = 0.5 gives 7 particles and h = 0.6 gives 8.
            for (int i = 0; i < 4 + 6 * h; i++) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                        at.x + jit(r, 0.5), at.y + 0.1, at.z + jit(r, 0.5),
                        jit(r, 0.15), 0.12 + 0.1 * h, jit(r, 0.15));
            }
        }
        // Past this point only VFX-engine dust is added.
        if (VfxSettings.legacy()) return;

        // Step dust carried by a ground wave at the floor height.
        double gy = VfxWorld.ground(level, at.x, at.y + 0.3, at.z, 2);
        if (!Double.isNaN(gy)) {
            // At h = 1 the wave is 2.8 in size with strength 1.1.
            GroundWave.at(at.x, gy, at.z, 1.0f + 1.8f * h, 9)
                    .dust(VfxSettings.count(4 + 6 * h), KiloLook.earth(level, at.x, gy, at.z), 0.35f,
                            0.08f + 0.10f * h, 0.45f + 0.30f * h, p.seed())
                    .strength(0.5f + 0.6f * h)
                    .spawn();
        }
    }

    /** Camera shake for the local player, fading linearly to nothing at {@code reach} blocks. */
    private static void thump(Vec3 at, float strength, float reach) {
        // There is no local player (for example, while loading), so no shake.
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        double d = player.position().distanceTo(at);
        // Falls off linearly: strength 0.3, reach 12 and a distance of 6 gives 0.15, and at the
        // reach or beyond it there is no shake.
        if (d < reach) {
            CameraDirector.shake((float) (strength * (1 - d / reach)), 0.14f, 2.2f, 3.4f);
        }
    }

    private static void pressStart(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = at(e, p);
        // A loud, low up cue announcing the press.
        sound(level, at, KiloSounds.WEIGHT_UP.get(), 1.2f, 0.6f);

        // Applies only to the caster's own client.
        if (e == Minecraft.getInstance().player) {
            // Anticipation for the caster: a FOV punch and a light shake.
            CameraDirector.fovPunch(0.06f);
            CameraDirector.shake(0.20f, 0.08f, 2.0f, 4.0f);
        }
        if (VfxSettings.legacy()) return;

        RandomSource r = RandomSource.create(p.seed());
        // Three rings at heights +0.9, +0.4 and -0.1 from the feet, starting at radius 0.5, 0.9
        // and 1.3 and widening to 2.6, 3.6 and 4.6. Their lives are 9, 11 and 13 ticks, and all of
        // them sink 0.3 per tick.
        for (int i = 0; i < 3; i++) {
            ShockRing.at(at.add(0, 0.9 - i * 0.5, 0), new Vec3(0, 1, 0))
                    .radius(0.5f + i * 0.4f, 2.6f + i).life(9 + i * 2)
                    .move(new Vec3(0, -0.30, 0)) // moving DOWN
                    .strength(0.9f).band(0.4f).rim(0, PALE)
                    .spawn();
        }
        // Speed lines start on a 0.5 circle and fly outward and upward.
        for (int i = 0; i < VfxSettings.count(12); i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            VfxParticles.emit(VfxPresets.SPEED_LINE,
                    at.x + Math.cos(a) * 0.5, at.y + r.nextDouble() * 1.8, at.z + Math.sin(a) * 0.5,
                    Math.cos(a) * 0.5, 0.3, Math.sin(a) * 0.5)
                    .tint(0xE6EAF0).alpha(0.6f).size(1.3f);
        }
    }

    private static void impact(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        float power = p.power();
        // Extra carries the radius in sixteenths of a block, so 48 gives 3.
        float radius = p.extra() / 16f;
        // A mostly upward direction marks a press, which earns the longer hit-stop below.
        boolean press = p.dir().y > 0.5;
        // Everything below scales off this clamped intensity.
        float k = Mth.clamp(power / 2.6f, 0.15f, 1.2f);

        // Intensity k = power / 2.6 clamped to [0.15, 1.2]. Power 1.3 gives 0.5, power 0.2 rises
        // to 0.15, and power 5 caps at 1.2. At k = 0.5 the sound plays at volume 1.5 and pitch
        // 0.875.
        sound(level, at, KiloSounds.PRESS_IMPACT.get(), 1.0f + k, 1.05f - 0.35f * k);
        // A low, pitched-down explosion under the impact sound.
        level.playLocalSound(at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.6f + 0.5f * k, 0.55f, false);
        RandomSource r = RandomSource.create(p.seed());

        // Floor below the impact if one is found, otherwise the impact height; cracks scale with intensity.
        double gy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        // Falls back to the impact height when no floor is found within the search.
        double floorY = Double.isNaN(gy) ? at.y : gy;
        // The count grows with k, so k = 0.5 passes 160.
        GroundCracks.patch(level, at.x, floorY, at.z,
                Math.max(1.5, radius * 0.75), 9f, (int) (120 + 80 * k), p.seed());

        // The shake reaches five radii, 15 blocks for radius 3, and starts at 0.3 + 0.45k.
        thump(at, 0.30f + 0.45f * k, radius * 5f);

        // Used to soften chromatic aberration and drop debris when the caster views in first
        // person.
        boolean firstPerson = e != null && VfxWorld.firstPersonCaster(e.getId());
        // FOV punch and hit-stop for the local player when close to the impact.
        LocalPlayer self = Minecraft.getInstance().player;
        // Within three radii. A hit-stop needs k above 0.4, and it lasts 3 rather than 2 only for
        // a press with k above 0.6.
        if (self != null && self.position().distanceTo(at) < radius * 3.0f) {
            CameraDirector.fovPunch(-0.03f - 0.05f * k);
            // Longer hit-stop for strong downward presses.
            if (k > 0.4f) VfxClock.hitStop(press && k > 0.6f ? 3 : 2);
        }

        // Sounds, cracks, shake, FOV punch and hit-stop have already run; legacy mode adds only
        // one vanilla explosion emitter at the floor.
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.EXPLOSION_EMITTER,
                    at.x, floorY + 0.2, at.z, 0, 0, 0);
            return;
        }

        // Colour comes from the landing spot.
        int earth = KiloLook.earth(level, at.x, floorY, at.z);

        // Post effects, softened for a first-person caster.
        VfxPost.chromatic((0.25f + 0.5f * k) * (firstPerson ? 0.35f : 1f));
        // Radial blur centred on the impact, with strength 0.05k.
        VfxPost.radialBlur(at, 0.05f * k);

        // Inner wave at 1.2 radii. Its life grows from 12 ticks to 21 at k = 1.2.
        GroundWave.at(at.x, floorY, at.z, radius * 1.2f, 12 + (int) (8 * k))
                .dust(VfxSettings.count(14 + 22 * k), earth, 0.9f, 0.30f + 0.12f * k, 0.8f + 0.5f * k, p.seed())
                .strength(1.3f)
                .spawn();
        // A wider second wave with an airborne part above the floor.
        GroundWave.at(at.x, floorY, at.z, radius * 1.9f, 20)
                .air(floorY + 1.2, radius * 1.4f)
                .dust(VfxSettings.count(10 + 14 * k), earth, radius * 0.5f, 0.20f + 0.10f * k, 1.0f + 0.6f * k, p.seed() ^ 0x4DL)
                .strength(1.2f * k)
                .spawn();

        // Floor debris thrown from the impact site; skipped for a first-person caster.
        if (!firstPerson) {
            // Two debris bursts with different seeds (seed XOR 0xB for the second), so they
            // scatter apart.
            VfxManager.add(
                    new FloorDebrisEffect(level,
                            new Vec3(at.x, floorY, at.z),
                            VfxSettings.count(10 + 22 * k), 0.24f + 0.10f * k, 0.4f + 0.3f * k, 70, p.seed()));
            // A thinner second wave, flung harder.
            VfxManager.add(
                    new FloorDebrisEffect(level,
                            new Vec3(at.x, floorY, at.z),
                            VfxSettings.count(6 + 10 * k), 0.10f, 0.55f + 0.35f * k, 70, p.seed() ^ 0xBL));
        }

        // Dust sits within 0.7 radii of the centre, 0.4 to 1.9 above the floor, drifting outward
        // at 0.04.
        for (int i = 0; i < VfxSettings.count(6 + 8 * k); i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = r.nextDouble() * radius * 0.7;
            VfxParticles.emit(VfxPresets.DUST,
                    at.x + Math.cos(a) * d, floorY + 0.4 + r.nextDouble() * 1.5, at.z + Math.sin(a) * d,
                    Math.cos(a) * 0.04, 0.03, Math.sin(a) * 0.04)
                    .tint(earth).size(1.4f + k).alpha(0.8f).life(1.5f);
        }

        // Smoke above the impact, shaded by the light level there.
        for (int i = 0; i < VfxSettings.count(4 + 8 * k); i++) {
            // The same random h sets both the start height and the upward speed, so higher puffs
            // rise faster.
            double h = r.nextDouble();
            VfxParticles.emit(VfxPresets.SMOKE,
                    at.x + jit(r, 0.8), floorY + h, at.z + jit(r, 0.8),
                    jit(r, 0.06), 0.03 + h * 0.05, jit(r, 0.06))
                    .tint(VfxWorld.shade(0x7A746C, VfxWorld.light(level, at.x, floorY + 1.0, at.z)))
                    .size(1.2f + 0.8f * k).alpha(0.7f);
        }

        // Vignette for strong impacts, only for the local player's own press.
        if (k > 0.8f && e == self) {
            VfxPost.vignette(0.3f * k);
        }
    }

    /**
     * The payload's extra holds a block state id; that block supplies the hardness, break sound
     * and particle texture.
     */
    private static void punch(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        Vec3 dir = p.dir();
        BlockState state =
                Block.stateById(p.extra());
        // The seed fixes the jitter of both the debris and the dust.
        RandomSource r = RandomSource.create(p.seed());

        // Hardness is clamped to 0–5, so pitch falls from 1.1 to 0.7; hardness 2.5 gives 0.9.
        float hard = Mth.clamp(state.getDestroySpeed(level, BlockPos.containing(at)), 0f, 5f);
        sound(level, at, KiloSounds.PUNCH_THROUGH.get(), 0.9f, 1.1f - hard * 0.08f);

        // The block's own break sound, pitched down to 0.7.
        net.minecraft.world.level.block.SoundType type = state.getSoundType(level, BlockPos.containing(at), null);
        // Break sound in the BLOCKS category at pitch 0.7.
        level.playLocalSound(at.x, at.y, at.z, type.getBreakSound(),
                SoundSource.BLOCKS, 1.0f, 0.7f, false);

        // Fourteen block chips thrown along the punch direction at 0.4, plus ±0.25 jitter and an
        // extra 0.1 upward.
        for (int i = 0; i < 14; i++) {
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x + jit(r, 0.5), at.y + jit(r, 0.5), at.z + jit(r, 0.5),
                    dir.x * 0.4 + jit(r, 0.25), dir.y * 0.4 + jit(r, 0.25) + 0.1, dir.z * 0.4 + jit(r, 0.25));
        }
        // A fixed light shake, reaching 14 blocks.
        thump(at, 0.18f, 14f);

        if (VfxSettings.legacy()) return;
        // Tint sampled half a block above the hit point.
        int colour = KiloLook.earth(level, at.x, at.y + 0.5, at.z);
        for (int i = 0; i < VfxSettings.count(6); i++) {
            VfxParticles.emit(VfxPresets.DUST,
                    at.x + jit(r, 0.4), at.y + jit(r, 0.4), at.z + jit(r, 0.4),
                    dir.x * 0.08 + jit(r, 0.06), 0.03, dir.z * 0.08 + jit(r, 0.06))
                    .tint(colour).size(0.9f).alpha(0.8f);
        }
        // The glow is further gated by the hit-flash setting.
        if (VfxSettings.hitFlashes()) {
            // A short-lived glow at the impact point.
            VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0)
                    .tint(0xF2ECFF).size(1.6f).alpha(0.5f).life(0.6f);
        }
    }

    // ── helpers ─────────────────────────────────────────────────

    private static double jit(RandomSource r, double amount) {
        // Uniform offset in [-amount, amount), centred on zero.
        return (r.nextDouble() * 2.0 - 1.0) * amount;
    }
}
