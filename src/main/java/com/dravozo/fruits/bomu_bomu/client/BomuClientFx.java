/*
 * Turns the fruit's networked effect messages into client-side sounds, particles, screen
 * distortion and cinematics. register binds each effect id to a static handler. Each handler gets
 * the client level, an optional source entity and the payload, and reads the payload's position,
 * direction, seed, power and extra fields. Every handler except awaken checks the legacy setting
 * and, when it is on, shows a few vanilla particles and returns early. Otherwise most handlers
 * draw their spread from a RandomSource seeded with the payload seed, so the same payload gives
 * the same pattern wherever it is played.
 */
package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ExplosionCinematic;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.fx.BombExplosionPayload;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.dravozo.fruits.bomu_bomu.client.vfx.BomuLook;
import com.dravozo.fruits.bomu_bomu.client.vfx.VanishCinematic;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Only static members plus a private constructor, so the class is never instantiated and all
 * handlers share no state beyond what the VFX helpers keep.
 */
final class BomuClientFx {

    /**
     * Binds all twelve effect ids to their handlers, one id per handler.
     */
    static void register() {
        ClientFxRegistry.register(BomuFx.AWAKEN, BomuClientFx::awaken);
        ClientFxRegistry.register(BomuFx.ABSORB, BomuClientFx::absorb);
        ClientFxRegistry.register(BomuFx.PUNCH_ARM, BomuClientFx::punchArm);
        ClientFxRegistry.register(BomuFx.PUNCH_FIZZLE, BomuClientFx::punchFizzle);
        ClientFxRegistry.register(BomuFx.CANNON_FIRE, BomuClientFx::cannonFire);
        ClientFxRegistry.register(BomuFx.SPLAT, BomuClientFx::splat);
        ClientFxRegistry.register(BomuFx.SHOT_FIRE, BomuClientFx::shotFire);
        ClientFxRegistry.register(BomuFx.BREATH, BomuClientFx::breath);
        ClientFxRegistry.register(BomuFx.GUST, BomuClientFx::gust);
        ClientFxRegistry.register(BomuFx.SELF_DESTRUCT_TIER, BomuClientFx::tier);
        ClientFxRegistry.register(BomuFx.SELF_DESTRUCT_VANISH, BomuClientFx::vanish);
        ClientFxRegistry.register(BomuFx.SELF_DESTRUCT_REFORM, BomuClientFx::reform);
    }

    /**
     * Plays at the given point under the player sound source, passing false for the vanilla
     * distance-delay flag so the sound starts at once.
     */
    private static void sound(final ClientLevel level, final Vec3 at, final SoundEvent event,
                              final float volume, final float pitch) {
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Returns a uniform offset in [-a, a); for example nextDouble 0.75 with a 0.3 gives (1.5 - 1)
     * * 0.3 = 0.15.
     */
    private static double jit(final RandomSource r, final double a) {
        return (r.nextDouble() * 2 - 1) * a;
    }

    // ----- Awaken / Absorb ---------------------------------------------------

    private static void awaken(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        // With an entity the bomb appears one block above its feet, otherwise at the payload
        // position.
        final Vec3 at = e != null ? e.position().add(0, 1.0, 0) : p.pos();
        // A small bomb materialising, played as a SMALL detonation.
        ExplosionCinematic.play(level, e, new BombExplosionPayload(
                at, new Vec3(0, 1, 0), ExplosionProfile.SMALL, 1.3f, p.seed(), 0));
        sound(level, at, BomuSounds.PUNCH_ARM.get(), 1.0f, 0.8f);
    }

    private static void absorb(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        // Only players get the absorb effect; a null or non-player entity produces nothing.
        if (!(e instanceof Player player)) return;
        // The HUD reaction fires only when the entity is the local player.
        if (VfxWorld.local(player.getId())) BomuHud.absorbed();
        sound(level, player.position(), BomuSounds.ABSORB.get(), 0.6f, 1.0f);
        if (VfxSettings.legacy()) {
            // Six small flames within 0.3 sideways and up to 1.8 above the feet, drifting upward.
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.SMALL_FLAME,
                        player.getX() + jit(level.random, 0.3),
                        player.getY() + level.random.nextDouble() * 1.8,
                        player.getZ() + jit(level.random, 0.3),
                        0, 0.02, 0);
            }
            return;
        }
        // Embers and a heat shimmer skittering across the body.
        VfxDirector.spawn(new Shimmer(player));
    }

    /**
     * Cinematic that follows one player: tick scatters embers on the body, and render draws two
     * rising distortion quads that fade out, until age passes 20 or the player is removed.
     */
    private static final class Shimmer extends Cinematic {

        private final Player player;
        /**
         * Unseeded, so ember placement is not tied to the payload seed.
         */
        private final RandomSource random = RandomSource.create();

        Shimmer(final Player player) {
            super(VfxAnchor.of(player, player.position()), VfxParams.NONE);
            this.player = player;
        }

        @Override
        public void tick(final ClientLevel level) {
            super.tick(level);
            // Stopping on removal avoids emitting at a player that has left the level.
            if (age > 20 || player.isRemoved()) {
                finish();
                return;
            }
            // Roughly 60 percent of ticks emit one ember at a point on the body, with a small
            // random sideways drift and a steady 0.04 rise.
            if (random.nextFloat() < 0.6f) {
                final Vec3 at = BomuLook.onBody(player, 1.0f, random);
                VfxParticles.emit(VfxPresets.BLAST_EMBER,
                                at.x, at.y, at.z,
                                jit(random, 0.02), 0.04, jit(random, 0.02))
                        .life(0.6f);
            }
        }

        @Override
        public void render(final VfxFrame f) {
            final BufferBuilder d = f.distortion();
            // Draws nothing without a distortion buffer, and nothing when the player is the local
            // first-person caster.
            if (d == null || VfxWorld.firstPersonCaster(player.getId())) return;
            // Linear fade of the quad strength: age 0 gives 1, age 10 gives 0.5, age 20 gives 0.
            final float k = 1.0f - age / 20.0f;
            final VfxSprites.Sprite glow = VfxSprites.GLOW;
            for (int i = 0; i < 2; i++) {
                // Quads sit 0.5 and 1.25 above the feet and rise 0.03 per age step; at age 10 they
                // are at 0.8 and 1.55.
                final double y = player.getY() + 0.5 + i * 0.75 + age * 0.03;
                // Each quad faces the camera via the frame's left and up vectors, and its time
                // phase is offset by 0.37 per quad.
                MeshWriter.distortQuad(
                        d,
                        f.rx(player.getX()), f.ry(y), f.rz(player.getZ()),
                        0.75f, 0.5f * k, 1, false,
                        f.left.x, f.left.y, f.left.z,
                        f.up.x, f.up.y, f.up.z,
                        glow.u0(), glow.v0(), glow.u1(), glow.v1(),
                        f.time * 0.02f + i * 0.37f, 0.5f);
            }
        }

        /**
         * Position tracks the live player, not the point the anchor was created at.
         */
        @Override public double x() { return player.getX(); }
        @Override public double y() { return player.getY(); }
        @Override public double z() { return player.getZ(); }
    }

    // ----- Punch -------------------------------------------------------------

    /** The wind-up — sparks gathering at the fist. */
    private static void punchArm(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        if (!(e instanceof Player player)) return;
        // In first person the flare, spark count and spark size are all reduced.
        final boolean fp = VfxWorld.firstPersonCaster(player.getId());
        final Vec3 fist = BomuLook.fist(player, 1.0f, true, fp);
        sound(level, fist, BomuSounds.PUNCH_ARM.get(), 0.9f, 1.0f);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.FLAME, fist.x, fist.y, fist.z, 0, 0.03, 0);
            return;
        }
        // Seeded from the payload so the spark spread matches the seed.
        final RandomSource r = RandomSource.create(p.seed());
        VfxParticles.emit(VfxPresets.FLARE, fist.x, fist.y, fist.z, 0, 0, 0).size(fp ? 0.25f : 0.55f);
        // Base count 5 in first person or 10 otherwise, passed through the settings count scaling.
        for (int i = 0; i < VfxSettings.count(fp ? 5 : 10); i++) {
            VfxParticles.emit(VfxPresets.BLAST_SPARK,
                            fist.x, fist.y, fist.z,
                            jit(r, 0.2), 0.05 + r.nextDouble() * 0.15, jit(r, 0.2))
                    .size(fp ? 0.4f : 0.7f);
        }
    }

    /** The fizzle — a quiet puff of soot at the fist. */
    private static void punchFizzle(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        if (!(e instanceof Player player)) return;
        final Vec3 fist = BomuLook.fist(player, 1.0f, true,
                VfxWorld.firstPersonCaster(player.getId()));
        sound(level, fist, BomuSounds.PUNCH_FIZZLE.get(), 0.7f, 1.0f);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.SMOKE, fist.x, fist.y, fist.z, 0, 0.03, 0);
            return;
        }
        // Three identical soot puffs with no jitter, so they stack at one point 0.1 above the
        // fist.
        for (int i = 0; i < 3; i++) {
            VfxParticles.emit(VfxPresets.SOOT,
                            fist.x, fist.y + 0.1, fist.z, 0, 0.025, 0)
                    .size(0.5f).tint(0x4A4440).alpha(0.6f);
        }
    }

    // ----- Cannonball --------------------------------------------------------

    /** The launch — a flick and a fire sound, with a few drops thrown forward. */
    private static void cannonFire(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        final Vec3 nose = p.pos();
        // Flick pitch varies in [1.0, 1.2) and fire pitch in [0.9, 1.2), both from the level
        // random rather than the payload seed.
        sound(level, nose, BomuSounds.CANNON_FLICK.get(), 0.6f, 1.0f + level.random.nextFloat() * 0.2f);
        sound(level, nose, BomuSounds.CANNON_FIRE.get(), 0.7f, 0.9f + level.random.nextFloat() * 0.3f);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.ITEM_SLIME, nose.x, nose.y, nose.z, 0, 0, 0);
            return;
        }
        final RandomSource r = RandomSource.create(p.seed());
        // A near-zero direction (squared length at most 1e-6) becomes zero, so the drops then get
        // only the 0.02 lift and sideways jitter.
        final Vec3 d = p.dir().lengthSqr() > 1.0e-6 ? p.dir().normalize() : Vec3.ZERO;
        // Fixed count of four, not scaled by settings.
        for (int i = 0; i < 4; i++) {
            VfxParticles.emit(BomuLook.DROP,
                            nose.x, nose.y, nose.z,
                            d.x * 0.2 + jit(r, 0.05), d.y * 0.2 + 0.02, d.z * 0.2 + jit(r, 0.05))
                    .tint(0xB8D040).alpha(0.9f);
        }
    }

    /** The splat — a splash, a glow and drops thrown along the surface normal. */
    private static void splat(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        final Vec3 at = p.pos();
        if (VfxSettings.legacy()) {
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.ITEM_SLIME, at.x, at.y, at.z,
                        jit(level.random, 0.1), 0.1, jit(level.random, 0.1));
            }
            return;
        }
        final RandomSource r = RandomSource.create(p.seed());
        // Falls back to straight up when the payload gives no usable surface normal.
        final Vec3 n = p.dir().lengthSqr() > 1.0e-6 ? p.dir().normalize() : new Vec3(0, 1, 0);
        VfxParticles.emit(BomuLook.SPLAT, at.x, at.y, at.z, 0, 0, 0)
                .size(0.9f).tint(0xB8D040).alpha(0.9f);
        VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0)
                .size(0.8f).tint(0xE4F27A).alpha(0.6f);
        for (int i = 0; i < VfxSettings.count(8); i++) {
            // Speed along the normal is 0.08 to 0.16, plus jitter and a 0.03 lift; with an upward
            // normal and nextDouble 0.5 the vertical speed is about 0.12 + 0.03 = 0.15.
            final Vec3 v = n.scale(0.08 + r.nextDouble() * 0.08)
                    .add(jit(r, 0.1), jit(r, 0.05) + 0.03, jit(r, 0.1));
            VfxParticles.emit(BomuLook.DROP,
                            at.x, at.y, at.z, v.x, v.y, v.z)
                    .tint(r.nextBoolean() ? 0xB8D040 : 0xE4F27A).alpha(0.9f);
        }
    }

    // ----- Pistol ------------------------------------------------------------

    /**
     * The shot — recoil for the local shooter, a ring pushed along the bore,
     * a wake of wind and a few puffs of smoke.
     */
    private static void shotFire(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        // The lowest bit of extra marks a bomb shot, which strengthens the recoil, shake, sound,
        // ring and smoke.
        final boolean bomb = (p.extra() & 1) == 1;
        final Vec3 muzzle = p.pos();
        // A missing direction falls back to positive Z so the ring and wake still have an axis.
        final Vec3 d = p.dir().lengthSqr() > 1.0e-6 ? p.dir().normalize() : new Vec3(0, 0, 1);
        // Recoil, shake and field-of-view punch apply only on the shooter's own client.
        if (e instanceof Player player && VfxWorld.local(player.getId())) {
            BombPistolClient.recoil(bomb ? 1.0f : 0.6f);
            CameraDirector.shake(bomb ? 0.1f : 0.05f, 0.2f, 1.2f, 6f);
            CameraDirector.fovPunch(bomb ? 0.015f : 0.008f);
        }
        sound(level, muzzle, BomuSounds.SHOT_WHIZ.get(), bomb ? 0.7f : 0.4f, 1.05f + level.random.nextFloat() * 0.1f);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.CLOUD, muzzle.x, muzzle.y, muzzle.z,
                    d.x * 0.2, d.y * 0.2, d.z * 0.2);
            return;
        }
        // With no entity it is treated as third person.
        final boolean fp = e != null && VfxWorld.firstPersonCaster(e.getId());
        final RandomSource r = RandomSource.create(p.seed());
        // Effects start a little ahead of the muzzle, further out in first person.
        final Vec3 out = muzzle.add(d.scale(fp ? 0.6 : 0.3));
        // A thin ring pushed along the bore with a white rim.
        ShockRing.at(out, d).radius(0.10f, fp ? 0.90f : 1.40f)
                .life(6).strength(bomb ? 1.1f : 0.7f).band(0.45f).rim(0f, 0xFFFFFF)
                .move(d.scale(0.25))
                .spawn();
        // The wake — a fan shoved ahead along the shot direction.
        for (int i = 0; i < VfxSettings.count(bomb ? 10 : 6); i++) {
            // Wind streaks move 0.5 to 1.1 along the shot direction with jitter up to 0.1 per
            // axis.
            final Vec3 v = d.scale(0.5 + r.nextDouble() * 0.6)
                    .add(jit(r, 0.1), jit(r, 0.1), jit(r, 0.1));
            VfxParticles.emit(BomuLook.WIND,
                            out.x, out.y, out.z, v.x, v.y, v.z)
                    .tint(0xE8EEF4).alpha(0.55f).size(fp ? 0.6f : 1.1f);
        }
        // Slow smoke puffs along the bore axis, shaded by the local light.
        final float light = VfxWorld.light(level, out.x, out.y, out.z);
        // Puffs get forward speeds of 0.06, 0.11 and 0.16; in third person their sizes are 0.55,
        // 0.70 and 0.85, while first person always uses 0.3.
        for (int i = 0; i < 3; i++) {
            final Vec3 v = d.scale(0.06 + i * 0.05).add(jit(r, 0.02), 0.01, jit(r, 0.02));
            VfxParticles.emit(VfxPresets.BLAST_SMOKE, out.x, out.y, out.z, v.x, v.y, v.z)
                    .size(fp ? 0.3f : 0.55f + i * 0.15f)
                    .tint(VfxWorld.shade(0xF4F6FA, light))
                    .alpha(bomb ? 0.30f : 0.22f).life(0.16f).unflipped();
        }
    }

    // ----- Breath ------------------------------------------------------------

    /**
     * The exhale from the mouth toward the cylinder — and, on a bomb breath,
     * embers gathering in the cylinder.
     */
    private static void breath(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        if (!(e instanceof Player player)) return;
        // Power above 0.5 marks a bomb breath, which adds embers at the cylinder.
        final boolean bomb = p.power() > 0.5f;
        final boolean fp = VfxWorld.firstPersonCaster(player.getId());
        // The breath starts just below and ahead of the eyes.
        final Vec3 mouth = player.getEyePosition()
                .add(0, -0.18, 0)
                .add(player.getLookAngle().scale(0.2));
        // In first person the target is the fist, choosing the hand by the low bit of extra (0
        // passes true). In third person it is the payload position pulled back 0.55 along the look
        // and raised 0.1.
        final Vec3 cylinder = fp
                ? BomuLook.fist(player, 1.0f, (p.extra() & 1) == 0, true).add(0, 0.12, 0)
                : p.pos().add(player.getLookAngle().scale(-0.55)).add(0, 0.1, 0);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.CLOUD, mouth.x, mouth.y, mouth.z, 0, 0, 0);
            return;
        }
        final RandomSource r = RandomSource.create(p.seed());
        // Not normalised, so streak speed grows with the mouth-to-cylinder gap: each streak moves
        // 12 to 18 percent of that gap.
        final Vec3 d = cylinder.subtract(mouth);
        for (int i = 0; i < VfxSettings.count(10); i++) {
            final Vec3 v = d.scale(0.12 + r.nextDouble() * 0.06)
                    .add(jit(r, 0.01), jit(r, 0.01), jit(r, 0.01));
            VfxParticles.emit(VfxPresets.SPEED_LINE,
                            mouth.x, mouth.y, mouth.z, v.x, v.y, v.z)
                    .tint(0xF6F8FF).alpha(fp ? 0.18f : 0.28f).size(fp ? 0.5f : 0.8f);
        }
        // A single small puff of steam; the bomb breath adds embers instead of a bigger cloud.
        VfxParticles.emit(VfxPresets.GLASS_DUST, mouth.x, mouth.y, mouth.z,
                d.x * 0.1, d.y * 0.1, d.z * 0.1).tint(0xEAF2FF).alpha(0.5f);
        if (bomb) {
            // Three embers within 0.05 of the cylinder, rising slowly and short-lived.
            for (int i = 0; i < 3; i++) {
                VfxParticles.emit(VfxPresets.BLAST_EMBER,
                                cylinder.x + jit(r, 0.05), cylinder.y + jit(r, 0.05),
                                cylinder.z + jit(r, 0.05), 0, 0.01, 0)
                        .life(0.4f).size(fp ? 0.5f : 1.0f);
            }
        }
    }

    /** The gust — a soft blast that pushes the air, not a beam. */
    private static void gust(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        final Vec3 at = p.pos();
        sound(level, at, BomuSounds.SHOT_PLAIN.get(), 0.6f, 1.3f);
        if (VfxSettings.legacy()) {
            for (int i = 0; i < 4; i++) {
                level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z,
                        jit(level.random, 0.05), 0.03, jit(level.random, 0.05));
            }
            return;
        }
        // Falls back to an upward ring axis when the payload direction is near zero.
        final Vec3 d = p.dir().lengthSqr() > 1.0e-6 ? p.dir().normalize() : new Vec3(0, 1, 0);
        ShockRing.at(at, d).radius(0.20f, 1.8f).life(7).strength(0.8f).band(0.45f)
                .rim(0f, 0xFFFFFF)
                .spawn();
        final RandomSource r = RandomSource.create(p.seed());
        // Dust in the colour of the ground half a block below, shaded by the local light.
        final int dust = VfxWorld.shade(
                VfxWorld.groundColour(level, at.x, at.y - 0.5, at.z),
                VfxWorld.light(level, at.x, at.y, at.z));
        // Dust spreads up to 0.1 sideways and rises at 0.03 to 0.07.
        for (int i = 0; i < VfxSettings.count(6); i++) {
            VfxParticles.emit(VfxPresets.DUST,
                            at.x, at.y, at.z, jit(r, 0.1), 0.03 + r.nextDouble() * 0.04, jit(r, 0.1))
                    .tint(dust).size(0.6f).alpha(0.5f);
        }
    }

    // ----- Self-destruct -----------------------------------------------------

    /** One charge tier — a chest-level glow that grows and rises in pitch with the tier. */
    private static void tier(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        // Needs the entity, since the glow is centred on its body.
        if (e == null) return;
        // Centre is half the bounding-box height above the feet.
        final Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);

        // Pitch rises 0.15 per tier: extra 0 gives 0.9 and extra 2 gives 1.2.
        sound(level, c, BomuSounds.SELF_DESTRUCT_TIER.get(), 0.8f, 0.9f + p.extra() * 0.15f);
        if (VfxSettings.legacy()) {
            level.addParticle(ParticleTypes.FLASH, c.x, c.y, c.z, 0, 0, 0);
            return;
        }
        // The rising ring is skipped for the first-person caster.
        if (!VfxWorld.firstPersonCaster(e.getId())) {
            // Ring size grows one unit per tier, from 1.5 at tier 0.
            VfxParticles.emit(VfxPresets.BLAST_RING_UP, c.x, c.y, c.z, 0, 0, 0)
                    .size(1.5f + p.extra()).tint(0xFFB060).alpha(0.5f);
        }
        // Glow size is 2.0 plus 1.2 per tier; tier 1 gives 3.2.
        VfxParticles.emit(VfxPresets.GLOW, c.x, c.y, c.z, 0, 0, 0)
                .size(2.0f + p.extra() * 1.2f).tint(0xFFF2DA).alpha(0.6f);
    }

    /** The vanish — a cinematic for players, or plain smoke in legacy mode. */
    private static void vanish(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        // Legacy mode shows smoke for any non-null entity. Outside legacy mode only players get
        // the cinematic, so a non-player entity shows nothing.
        if (!(e instanceof Player player) || VfxSettings.legacy()) {
            if (e != null && VfxSettings.legacy()) {
                for (int i = 0; i < 12; i++) {
                    level.addParticle(ParticleTypes.LARGE_SMOKE,
                            e.getX() + jit(level.random, 0.4),
                            e.getY() + level.random.nextDouble() * 1.8,
                            e.getZ() + jit(level.random, 0.4),
                            0, 0.02, 0);
                }
            }
            return;
        }
        // The cinematic gets the payload position, extra value and seed.
        VfxDirector.spawn(new VanishCinematic(player, p.pos(), p.extra(), p.seed()));
    }

    /** The reform — smoke drawing in to the body, then sparks and a glow. */
    private static void reform(final ClientLevel level, final @Nullable Entity e, final FxPayload p) {
        final Vec3 c = p.pos();
        sound(level, c, BomuSounds.SELF_DESTRUCT_REFORM.get(), 1.0f, 1.0f);
        if (VfxSettings.legacy()) {
            for (int i = 0; i < 10; i++) {
                level.addParticle(ParticleTypes.POOF,
                        c.x + jit(level.random, 0.5), c.y + jit(level.random, 0.8), c.z + jit(level.random, 0.5),
                        0, 0, 0);
            }
            return;
        }
        final RandomSource r = RandomSource.create(p.seed());
        final float light = VfxWorld.light(level, c.x, c.y, c.z);
        // Smoke rushing in from a ring around the body toward its centre.
        for (int i = 0; i < VfxSettings.count(14); i++) {
            // Each smoke puff starts at a random angle on a ring of radius 1.6 around the centre,
            // at a height offset within 0.9.
            final double a = r.nextDouble() * (float) (Math.PI * 2);
            final double h = jit(r, 0.9);

            final Vec3 from = c.add(Math.cos(a) * 1.6, h, Math.sin(a) * 1.6);
            // Velocity is 9 percent of the offset toward the centre; a puff 1.6 out horizontally
            // starts moving at 0.144 inward.
            final Vec3 v = c.subtract(from).scale(0.09);

            VfxParticles.emit(VfxPresets.BLAST_SMOKE, from.x, from.y, from.z, v.x, v.y, v.z)
                    .size(0.7f + r.nextFloat() * 0.4f)
                    .tint(VfxWorld.shade(0x48423E, light)).alpha(0.7f).life(0.22f).unflipped();
        }
        // Sparks and a glow: still here.
        for (int i = 0; i < VfxSettings.count(16); i++) {
            VfxParticles.emit(VfxPresets.BLAST_SPARK,
                            c.x, c.y, c.z,
                            jit(r, 0.3), 0.05 + r.nextDouble() * 0.25, jit(r, 0.3))
                    .size(0.6f);
        }
        // One warm glow closes the reform, fixed in size regardless of tier.
        VfxParticles.emit(VfxPresets.GLOW, c.x, c.y, c.z, 0, 0, 0)
                .size(2.6f).tint(0xFFB060).alpha(0.7f);
    }

    private BomuClientFx() {
    }
}
