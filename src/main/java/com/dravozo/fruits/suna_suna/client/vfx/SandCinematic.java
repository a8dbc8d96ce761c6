package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared base for the Suna-Suna cinematics: per-effect deterministic RNG, a caster-following
 * position, ground tracking, light-based sand tints, ground shadows and the sand particle
 * vocabulary (grains, plumes, puffs, haze, streaks, rings, clouds, decals and bursts).
 * Particle density is governed by {@link VfxSettings} at emission time.
 */
public abstract class SandCinematic extends Cinematic {

    /** Deterministic per-effect RNG derived from the params seed. */
    protected final RandomSource random;
    protected final long seed;
    /** Anchor position, sampled from the caster entity each tick while following it. */
    protected double x, y, z;
    /**
     * Used as-is when no entity is found at construction, so y() then reports 0.9 above the
     * fallback point.
     */
    protected float height = 1.8f;
    /** World-space ground top under the effect; NaN when unknown. */
    protected double groundY = Double.NaN;

    protected SandCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(anchor, params);
        this.seed = params.seed();
        // Seeded from the params seed, so the same seed always replays the same random sequence
        // for this effect; the seed is mixed with a constant rather than used raw.
        this.random = RandomSource.create(seed ^ 0x2545F491L);
        Entity e = anchor.entity(level);
        if (e != null) {
            this.x = e.getX();
            this.y = e.getY();
            this.z = e.getZ();
            this.height = e.getBbHeight();
        } else {
            this.x = anchor.fallback().x;
            this.y = anchor.fallback().y;
            this.z = anchor.fallback().z;
        }
        // Probed from half a block above the anchor with the same range as in tick, so both
        // readings agree; the result may be NaN.
        this.groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
    }

    /** Whether this effect tracks its caster's position each tick. */
    protected boolean followsCaster() {
        // Override to return false to hold the effect at its spawn position; groundY is then never
        // re-probed.
        return true;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (followsCaster()) {
            Entity e = caster(level);
            // A missing caster leaves the last known position in place, so the effect stays where
            // the caster was last seen.
            if (e != null) {
                x = e.getX();
                y = e.getY();
                z = e.getZ();
                height = e.getBbHeight();
            }
            // The ground is re-probed only on ages 1, 5, 9, …, so groundY can lag the position by
            // up to three ticks.
            if (age % 4 == 1) groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
        }
    }

    /** The anchored caster, or null if it is not present in the level. */
    @Nullable
    protected Entity caster(ClientLevel level) {
        return anchor.entity(level);
    }

    @Nullable
    protected Entity caster() {
        // Uses the global client level and returns null when no level is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        return level != null ? anchor.entity(level) : null;
    }

    /** Whether this effect is anchored to {@code e}. */
    public boolean follows(Entity e) {
        return anchor.entityId() == e.getId();
    }

    /** True when this effect's caster is the local player. */
    protected boolean local() {
        return VfxWorld.local(anchor.entityId());
    }

    /** True when the caster is the local player viewed in first person. */
    protected boolean firstPersonCaster() {
        return VfxWorld.firstPersonCaster(anchor.entityId());
    }

    /** Sky exposure at a point, evaluated for the caster. */
    protected float exposure(Vec3 at) {
        return VfxWorld.exposure(caster(), at, 8.0, 40.0);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    protected double spread(double amount) {
        // Uniform in [-amount, amount); each call consumes one draw from the effect RNG, shifting
        // every later draw.
        return (random.nextDouble() * 2.0 - 1.0) * amount;
    }

    /** World-lit sand shade (packed 0x__RRGGBB) at a world point. */
    public static int lit(Level level, double px, double py, double pz) {
        // Grey shade from surface light, clamped to 0–255; a light of 0.5 gives 127, which packs
        // to 0x7F7F7F.
        int g = Mth.clamp((int) (VfxWorld.surfaceLight(level, px, py, pz) * 255.0f), 0, 255);
        return (g << 16) | (g << 8) | g;
    }

    /** Scales a packed 0x__RRGGBB tint by a factor, clamping each channel. */
    public static int scale(int rgb, float k) {
        // Channels are clamped separately and any top byte is dropped: 0xC06040 scaled by 1.5
        // gives 0xFF9060, because 0xC0 × 1.5 = 288 clamps to 255.
        int r = Mth.clamp((int) (((rgb >> 16) & 0xFF) * k), 0, 255);
        int g = Mth.clamp((int) (((rgb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp((int) ((rgb & 0xFF) * k), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    // ------------------------------------------------------------------
    // Particle vocabulary (density governed by VfxSettings at emission)
    // ------------------------------------------------------------------

    /** A single sand grain, picked at random from the grain styles, with a random spin. */
    public static VfxParticles.Handle grains(RandomSource r, double px, double py, double pz, double vx, double vy,
                                             double vz, int tint) {
        // Consumes two random draws, one for the style and one for the spin.
        ParticleStyle s = VfxPresets.SAND_GRAINS[r.nextInt(VfxPresets.SAND_GRAINS.length)];
        return VfxParticles.emit(s, px, py, pz, vx, vy, vz).tint(tint).rotation(r.nextFloat() * Mth.TWO_PI);
    }

    public static VfxParticles.Handle plume(RandomSource r, double px, double py, double pz, double vx, double vy,
                                            double vz, int tint) {
        return VfxParticles.emit(VfxPresets.SAND_PLUME, px, py, pz, vx, vy, vz).tint(tint)
                .rotation(r.nextFloat() * Mth.TWO_PI);
    }

    public static VfxParticles.Handle puff(RandomSource r, double px, double py, double pz, double vx, double vy,
                                           double vz, int tint) {
        return VfxParticles.emit(VfxPresets.SAND_PUFF, px, py, pz, vx, vy, vz).tint(tint)
                .rotation(r.nextFloat() * Mth.TWO_PI);
    }

    public static VfxParticles.Handle haze(RandomSource r, double px, double py, double pz, double vx, double vy,
                                           double vz, int tint) {
        return VfxParticles.emit(VfxPresets.SAND_HAZE, px, py, pz, vx, vy, vz).tint(tint)
                .rotation(r.nextFloat() * Mth.TWO_PI);
    }

    /**
     * Takes no RNG and sets no rotation, unlike the other emitters.
     */
    public static VfxParticles.Handle streak(double px, double py, double pz, double vx, double vy, double vz, int tint) {
        return VfxParticles.emit(VfxPresets.SAND_STREAK, px, py, pz, vx, vy, vz).tint(tint);
    }

    public static VfxParticles.Handle ring(RandomSource r, double px, double py, double pz, double vx, double vy,
                                           double vz, int tint) {
        return VfxParticles.emit(VfxPresets.SAND_RING, px, py, pz, vx, vy, vz).tint(tint)
                .rotation(r.nextFloat() * Mth.TWO_PI);
    }

    /** A cloud of alternating puffs and plumes scattered around a point, drifting with the given velocity. */
    public static void clouds(RandomSource r, double px, double py, double pz, double vx, double vy, double vz,
                              float size, float count, int tint) {
        // Always emits at least one particle, even when the settings scale the count down to zero.
        int n = Math.max(1, VfxSettings.count(count));
        for (int i = 0; i < n; i++) {
            // A zero axis gives a fully random unit direction, so each particle lands 0.15–0.45 ×
            // size from the centre.
            Vec3 d = jitter(r, Vec3.ZERO, 1.0f).scale(size * (0.15 + r.nextDouble() * 0.3));
            // Scales the inherited drift by 0.6–1.2; plumes keep only 0.7 of that, and both get an
            // outward push and a 0.01 lift.
            double k = 0.6 + r.nextDouble() * 0.6;
            VfxParticles.Handle h = i % 2 == 0
                    ? puff(r, px + d.x, py + d.y, pz + d.z, vx * k + d.x * 0.15, vy * k + d.y * 0.15 + 0.01,
                    vz * k + d.z * 0.15, tint)
                    : plume(r, px + d.x, py + d.y, pz + d.z, vx * k * 0.7 + d.x * 0.1,
                    vy * k * 0.7 + d.y * 0.1 + 0.01, vz * k * 0.7 + d.z * 0.1, tint);
            // The final size is 0.55–1.05 × size.
            h.size(size * (0.55f + r.nextFloat() * 0.5f));
        }
    }

    /** A flat sand decal just above the ground at {@code gy}. */
    public static void decal(RandomSource r, double px, double gy, double pz, float size, int tint) {
        // Raised 0.03 above the ground, just over the shadow's 0.02, so it doesn't z-fight with
        // the block face.
        VfxParticles.emit(VfxPresets.SAND_DECAL, px, gy + 0.03, pz, 0.0, 0.0, 0.0).size(size).tint(tint)
                .rotation(r.nextFloat() * Mth.TWO_PI);
    }

    /**
     * A ground shadow under a point: fades out with height above the ground (gone by ~7 blocks)
     * and with surface light. No-op when there is no ground below.
     */
    public static void shadow(Level level, double px, double py, double pz, float size, float strength) {
        double gnd = VfxWorld.ground(level, px, py, pz, 8);
        if (Double.isNaN(gnd)) return;
        // k falls linearly to zero at 7 blocks: 3.5 blocks up with strength 1 and full light gives
        // 0.5.
        float k = (float) Math.max(0.0, 1.0 - (py - gnd) / 7.0) * strength
                * VfxWorld.surfaceLight(level, px, gnd + 1.0, pz);
        // Below this value no particle is emitted.
        if (k > 0.02f) {
            // Weaker shadows grow larger: k = 1 keeps the size as given, and k near 0 approaches
            // 1.3×.
            VfxParticles.emit(VfxPresets.SHADOW, px, gnd + 0.02, pz, 0.0, 0.0, 0.0)
                    .size(size * (1.3f - 0.3f * k)).tint(0).alpha(0.55f * k);
        }
    }

    /** A burst of grains and puffs in a cone around {@code dir}. */
    public static void burst(RandomSource r, Vec3 at, Vec3 dir, float cone, float speed, float grains, float puffs,
                             int tint) {
        // Unlike clouds, there is no minimum here, so the settings may reduce this to zero grains.
        int n = VfxSettings.count(grains);
        for (int i = 0; i < n; i++) {
            Vec3 d = jitter(r, dir, cone);
            // Grains leave at 0.4–1.2 × speed with a small extra upward kick, while puffs leave
            // slower, at 0.15–0.5 ×.
            double s = speed * (0.4 + r.nextDouble() * 0.8);
            grains(r, at.x, at.y, at.z, d.x * s, d.y * s + 0.05, d.z * s, tint).life(0.8f + r.nextFloat() * 0.6f);
        }
        int m = VfxSettings.count(puffs);
        for (int i = 0; i < m; i++) {
            Vec3 d = jitter(r, dir, cone);
            double s = speed * (0.15 + r.nextDouble() * 0.35);
            puff(r, at.x, at.y, at.z, d.x * s, d.y * s, d.z * s, tint).size(0.8f + r.nextFloat() * 0.6f);
        }
    }

    /** A random unit direction around {@code axis}; a zero axis gives a fully random direction. */
    public static Vec3 jitter(RandomSource r, Vec3 axis, float spreadAngle) {
        Vec3 rnd = new Vec3(r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1);
        // spreadAngle is a blend weight, not an angle: 0 returns the axis exactly, and 0.3 mixes
        // 0.7 × axis with 0.42 × random.
        Vec3 dir = axis.lengthSqr() < 1.0e-6 ? rnd : axis.normalize().scale(1 - spreadAngle)
                .add(rnd.scale(spreadAngle * 1.4));
        // A degenerate mix falls back to straight up, so the result is always a unit vector.
        return dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        // Reports the caster's mid-height rather than its feet.
        return y + height * 0.5;
    }

    @Override
    public double z() {
        return z;
    }
}
