/*
 * Drives a moving whirlwind of sand on the client. tick() steers the centre along
 * SandStorm.heading for the storm's life, follows the ground, and spawns vortex and skirt
 * particles. renderTextured() draws four nested funnel shells and rings of tumbling lumps around
 * the interpolated centre. size() combines SandStorm.envelope with the break-up state and scales
 * both particles and geometry. blowApart() freezes the storm at a point, after which everything
 * shrinks and flies outward over ten ticks before tick() calls finish(); a looping sound started
 * in the constructor follows the storm's position.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.fruits.suna_suna.SandStorm;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A sandstorm churning across the ground as a spinning whirlwind. One common
 * funnel profile (narrow at the ground, flaring wider toward the top) is used
 * for every shell. A handful of nested copies at different spin speeds and
 * radii, plus tumbling sand lumps riding the spin, give the moving look.
 */
public class SandstormEffect extends VfxEffect {
    private static final int LEVELS = 16;

    public final long seed;
    /**
     * initial is the starting heading in radians, measured from +X toward +Z, and speed is the
     * horizontal distance covered per tick.
     */
    private final double initial, speed;
    private final float radius;
    private final int life;
    private double x, y, z, px, py, pz;
    /**
     * Age at which blowApart() first ran, or -1 while intact.
     */
    private int brokeAt = -1;

    public SandstormEffect(Vec3 at, Vec3 velocity, float radius, int life, long seed) {
        this.seed = seed;
        this.initial = Math.atan2(velocity.z, velocity.x);
        this.speed = velocity.horizontalDistance();
        this.radius = radius;
        this.life = life;
        this.x = this.px = at.x;
        this.y = this.py = at.y;
        this.z = this.pz = at.z;
        // self is captured because inside the anonymous sound class, this.x and this.y refer to
        // the sound's own fields.
        SandstormEffect self = this;
        Minecraft.getInstance().getSoundManager().play(new LoopSound(
                SunaSounds.SABLES_LOOP.get(), null, at, 2.5F, 0.7F, 0,
                () -> !self.isDone() && self.brokeAt < 0) {
            @Override public void tick() {
                super.tick();
                // The sound is placed four blocks above the storm's centre.
                this.x = self.x; this.y = self.y + 4; this.z = self.z;
            }
        });
    }

    public void blowApart(Vec3 at) {
        // Only the first call takes effect; later calls neither move the storm nor spawn another
        // burst.
        if (brokeAt < 0) {
            brokeAt = age;
            // Setting the previous position too keeps rendering from sliding between the old and
            // new centres.
            this.x = this.px = at.x; this.y = this.py = at.y; this.z = this.pz = at.z;
            RandomSource r = Fx.random();
            int n = Fx.count(radius * 14);
            for (int i = 0; i < n; i++) {
                // Burst particles start on a ring at 0.6 of the radius, up to 14 blocks up, and
                // fly outward at 0.25 to 0.6 per tick.
                double a = r.nextDouble() * Math.PI * 2, h = r.nextDouble() * 20.0 * 0.7, s = 0.25 + r.nextDouble() * 0.35;
                Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DUST.get() : (r.nextInt(2) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get()),
                        x + Math.cos(a) * radius * 0.6, y + h, z + Math.sin(a) * radius * 0.6,
                        Math.cos(a) * s, 0.05, Math.sin(a) * s);
            }
        }
    }

    private float size(float t) {
        float env = SandStorm.envelope(t, life);
        // While intact, the size never drops below 0.15; once broken, it starts at 0.6 and falls
        // linearly to 0 ten ticks later, ignoring t.
        return brokeAt < 0 ? Math.max(0.15F, env) : Math.max(0.0F, 0.6F * (1.0F - (age - brokeAt + 0.0F) / 10.0F));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        this.px = x; this.py = y; this.pz = z;
        // Once broken, the storm stops and finishes after more than ten ticks; otherwise it holds
        // still past its life and blows apart in place 40 ticks later.
        if (brokeAt >= 0) { if (age - brokeAt > 10) finish(); return; }
        if (age > life + 40) { blowApart(new Vec3(x, y, z)); return; }
        // k is the zero-based step index, so movement uses steps 0 to life - 1, and renderTextured
        // applies the same age - 1 offset for size.
        int k = age - 1;
        if (k < life) {
            double h = SandStorm.heading(initial, seed, k);
            x += Math.cos(h) * speed;
            z += Math.sin(h) * speed;
            double g = SunaGround.surface(level, x, y, z, 3, 6);
            // If no surface is found, the storm keeps its previous y.
            if (!Double.isNaN(g)) y = g;
        }
        float s = size(k);
        float r = radius * s;
        RandomSource rand = Fx.random();
        // The vortex itself: particles spiralling on the funnel, climbing and hugging the surface.
        int n = Fx.count(10 * s + 2 * r);
        for (int i = 0; i < n; i++) {
            // The funnel is 20 blocks tall at full size; h / 20 is the particle's fraction up the
            // funnel, and its ring radius is jittered between 0.7 and 1.2 times.
            double h = rand.nextDouble() * 20.0 * s;
            double rr = ringRadius(h / 20.0, r) * (0.7 + rand.nextDouble() * 0.5);
            double a = rand.nextDouble() * Math.PI * 2, tang = 0.35 + rand.nextDouble() * 0.2;
            // The horizontal velocity (-sin a, cos a) is perpendicular to the radius, so particles
            // circle the axis while rising.
            Fx.spawn(rand.nextInt(3) == 0 ? SunaParticles.GRAIN.get() : SunaParticles.DUST.get(),
                    x + Math.cos(a) * rr, y + h, z + Math.sin(a) * rr,
                    -Math.sin(a) * tang, 0.12 + rand.nextDouble() * 0.1, Math.cos(a) * tang);
        }
        // The skirt kicked up along the ground.
        int foot = Fx.count(r * 0.8F);
        for (int i = 0; i < foot; i++) {
            double a = rand.nextDouble() * Math.PI * 2, d = r * (0.8 + rand.nextDouble() * 0.6);
            // Skirt clumps spawn 0.8 to 1.4 radii out and move along the ring with a slight inward
            // pull.
            Fx.spawn(SunaParticles.CLUMP.get(), x + Math.cos(a) * d, y + 0.2, z + Math.sin(a) * d,
                    -Math.sin(a) * 0.2 - Math.cos(a) * 0.08, 0.15, Math.cos(a) * 0.2 - Math.sin(a) * 0.08);
        }
        // Shake fires every ten ticks, scaled by size, reaching four times the base radius.
        if (age % 10 == 0) CameraEffects.shakeAt(new Vec3(x, y, z), 0.15F * s, radius * 4);
    }

    /**
     * Funnel profile — narrow at the ground, flaring wider toward the top.
     * Shared by every shell; only the drift differs between copies.
     */
    private static double ringRadius(double f, double r) {
        // f is the fraction of the height, clamped to [0, 1]: the ring is 0.32 r at the ground and
        // 1.17 r at the top, so r = 4 gives 1.28 to 4.68.
        return r * (0.32 + 0.85 * Math.pow(Mth.clamp(f, 0.0, 1.0), 1.3));
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float pt = ctx.partialTick, t = age + pt;
        float s = size(age - 1 + pt);
        if (s <= 0.02F) return;
        double cx = Mth.lerp(pt, px, x), cy = Mth.lerp(pt, py, y), cz = Mth.lerp(pt, pz, z);
        float r = radius * s;
        // flung runs from 0 to 1 over the ten ticks after break-up; the shells widen by it (outer
        // ones faster) while their alpha drops to zero at the same rate.
        float flung = brokeAt < 0 ? 0.0F : (age - brokeAt + pt) / 10.0F;
        int light = SandArt.light(cx, cy + 2, cz);
        VertexConsumer vc = SandArt.wispy(ctx, SandArt.STORM);

        // Layered shells, all the same funnel profile, at different spin speeds
        // so they sweep past one another.
        funnel(ctx, vc, cx, cy, cz, r * 0.45F * (1 + flung),        s, t * 0.07F + 0.15F, t * 0.06F,        1.0F * (1 - flung), light);
        funnel(ctx, vc, cx, cy, cz, r * 0.70F * (1 + flung),        s, t * 0.05F,        t * 0.05F,        1.0F * (1 - flung), light);
        funnel(ctx, vc, cx, cy, cz, r * 1.00F * (1 + flung * 1.5F), s, t * 0.035F + 0.3F, t * 0.035F,       0.8F * (1 - flung), light);
        funnel(ctx, vc, cx, cy, cz, r * 1.35F * (1 + flung * 2.0F), s, t * 0.020F + 0.6F, t * 0.020F,       0.45F * (1 - flung), light);
        // Sand lumps riding the spiralling surface — larger low, more of them higher up.
        VertexConsumer lumps = SandArt.solid(ctx, SandArt.PACKED);
        // Even values of l give eight rings of lumps, from 3 lumps at the bottom (l = 0) to 7 at
        // the top (l = 14), with slower spin higher up.
        for (int l = 0; l < LEVELS; l += 2) {
            float f = (l + 0.5F) / LEVELS;
            double h = f * 20.0 * s;
            double rr = ringRadius(f, r) * (0.75 + flung * 1.5);
            int count = 3 + l / 3;
            float spin = t * (0.36F - 0.012F * l) + l * 0.9F;     // lumps ride the spin too
            for (int i = 0; i < count; i++) {
                float a = spin + i * Mth.TWO_PI / count;
                double bx = cx + Mth.cos(a) * rr, bz = cz + Mth.sin(a) * rr;
                double by = cy + h + Mth.sin(t * 0.3F + i + l) * 0.4;
                // Size cycles through 0.12, 0.17 and 0.22, scaled by 1.2 - 0.4 f: about 1.19 at
                // the lowest ring and 0.84 at the highest.
                float size = (0.12F + 0.05F * ((i + l) % 3)) * (1.2F - 0.4F * f);
                Quaternionf rot = new Quaternionf().rotateY(-a).rotateX(t * 0.5F + i).rotateZ(l * 0.7F);
                SandArt.chunk(ctx, lumps, bx, by, bz, size, size, size, rot, i * 13 + l, light);
            }
        }
    }

    /**
     * One open hollow funnel — a smooth surface of revolution from the ground up,
     * with cyclonic swirl and uv.y flowing upward.
     */
    private static void funnel(VfxContext ctx, VertexConsumer vc, double cx, double cy, double cz,
                               float r, float s, float turn, float rise, float alpha, int light) {
        // Fully faded shells, as when flung reaches 1, are skipped entirely.
        if (alpha <= 0.01F) return;
        int bands = 12;                                 // layers up the height
        int slices = 24;                                // points around each ring
        float height = 20.0F * s;
        for (int l = 0; l < bands; l++) {
            float f0 = l / (float) bands, f1 = (l + 1) / (float) bands;   // 0 bottom → 1 top
            float r0 = (float) ringRadius(f0, r), r1 = (float) ringRadius(f1, r);
            int c0 = SandArt.argb(0xFFFFFF, alpha * fade(f0));
            int c1 = SandArt.argb(0xFFFFFF, alpha * fade(f1));
            // around is a whole number of streak repeats around a ring, one per two blocks of
            // circumference with at least 2; r0 = 3 gives round(9.42) = 9, so u returns to the
            // same phase where the ring closes.
            float around0 = Math.max(2, Math.round(Mth.TWO_PI * r0 / 2));   // seamless streak tiling
            float around1 = Math.max(2, Math.round(Mth.TWO_PI * r1 / 2));
            // Subtracting rise scrolls the texture up the funnel over time, at half a unit per
            // block of height.
            float v0 = f0 * height * 0.5F - rise, v1 = f1 * height * 0.5F - rise;
            for (int i = 0; i < slices; i++) {
                float a0 = i * Mth.TWO_PI / slices, a1 = (i + 1) * Mth.TWO_PI / slices;
                float g0 = i / (float) slices + turn, g1 = (i + 1) / (float) slices + turn;   // cyclonic swirl
                // The ring geometry is rotated by turn * 6 radians while u shifts by turn, so both
                // shape and streaks turn.
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a0 + turn * 6) * r0, cy + f0 * height, cz + Mth.sin(a0 + turn * 6) * r0), g0 * around0, v0, c0, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a1 + turn * 6) * r0, cy + f0 * height, cz + Mth.sin(a1 + turn * 6) * r0), g1 * around0, v0, c0, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a1 + turn * 6) * r1, cy + f1 * height, cz + Mth.sin(a1 + turn * 6) * r1), g1 * around1, v1, c1, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a0 + turn * 6) * r1, cy + f1 * height, cz + Mth.sin(a0 + turn * 6) * r1), g0 * around1, v1, c1, light);
            }
        }
    }

    /**
     * The fade starts at 0.25 at the ground, reaches 1 by f = 0.15, holds until about f = 0.71 and
     * falls to 0 at the top.
     */
    private static float fade(float f) {
        // fades in just above the ground and out toward the top
        return Math.min(1.0F, f * 5 + 0.25F) * Math.min(1.0F, (1.0F - f) * 3.5F);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    @Override public double cullDistance() { return 192.0; }
}
