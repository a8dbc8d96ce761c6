/*
 * Draws a fixed crack pattern on a plane through `center`. The constructor normalizes the surface
 * normal, builds in-plane axes `u` and `v`, and generates crack segments in local coordinates that
 * are later scaled by `radius`. Over its lifetime the cracks grow for `growTicks`, hold for
 * `holdTicks`, and then `tick` shatters them once into glass shards spawned along the segments.
 * They then fade over `fadeTicks` before the effect finishes. `renderShell` draws a translucent
 * ring, and `renderGlow` passes the segments to `QuakeDraw.cracks` with plane orientation, plus a
 * centre flash while the cracks grow.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CrackGeometry;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.gura_gura.GuraParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A planar crack network (oriented by the given surface normal) that grows
 * outward with an ease-out front, holds, then fades after shattering into
 * glass shards. The shell pass draws a soft translucent ring on the same plane.
 */
public class PlaneCrackEffect extends VfxEffect {

    private final double x, y, z;
    private final Vector3f normal = new Vector3f();
    private final Vector3f u = new Vector3f();
    private final Vector3f v = new Vector3f();
    /**
     * Flat array with 8 floats per segment: start xyz, end xyz, birth progress and width, as
     * `QuakeDraw.cracks` and `shatter` read it.
     */
    private final float[] cracks;
    private final float radius;
    private final int growTicks;
    private final int holdTicks;
    private final int fadeTicks;
    private final int shards;
    private final boolean far;
    private final Vec3 shardPush;

    private float coreScale = 1.0F;
    private float fill = 0.05F;

    private boolean shattered;

    public PlaneCrackEffect(Vec3 center, Vec3 surfaceNormal, float radius, long seed, boolean web,
                            int growTicks, int holdTicks, int fadeTicks, int shards, boolean far, Vec3 shardPush) {
        this.x = center.x;
        this.y = center.y;
        this.z = center.z;
        this.normal.set((float) surfaceNormal.x, (float) surfaceNormal.y, (float) surfaceNormal.z);
        // A near-zero normal falls back to straight up, so `normalize` never works on a zero
        // vector.
        if (this.normal.lengthSquared() < 1.0e-6F) this.normal.set(0, 1, 0);
        this.normal.normalize();
        VfxDraw.basis(this.normal, u, v);
        this.radius = radius;

        // Spoke count, for example: radius 2 gives round(7.6) = 8, radius 0 gives 5, and radius 10
        // gives 18, clamped to 16.
        int spokes = Mth.clamp(Math.round(5f + radius * 1.3f), 5, 16);
        // A web's ring count is round(1 + 0.6·radius) clamped to 1–6, so radius 2 gives 2. A burst
        // uses 5–8 arms, chosen by the seed's low two bits.
        this.cracks = web
                ? CrackGeometry.web(seed, spokes, Mth.clamp(Math.round(1 + radius * 0.6f), 1, 6))
                : CrackGeometry.burst(seed, 5 + (int) (seed & 3), 0.25f);

        // `growTicks` and `fadeTicks` are divisors in `progress` and `fadeT`, so both are held to
        // at least 1; `holdTicks` may be 0.
        this.growTicks = Math.max(1, growTicks);
        this.holdTicks = holdTicks;
        this.fadeTicks = Math.max(1, fadeTicks);
        this.shards = shards;
        this.far = far;
        this.shardPush = shardPush;
    }

    /** Scale the core ribbon width. */
    public PlaneCrackEffect coreScale(float scale) {
        this.coreScale = scale;
        return this;
    }

    /** Ring fill alpha. */
    public PlaneCrackEffect fill(float alpha) {
        this.fill = alpha;
        return this;
    }

    private float progress(float partial) {
        // Uses age plus the partial tick, so the front moves smoothly between ticks.
        float t = Mth.clamp((age + partial) / growTicks, 0f, 1f);
        // Cubic ease-out: t = 0.5 gives 1 - 0.125 = 0.875, so the front moves fast at first and
        // then slows.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private float fadeT(float partial) {
        // Stays 0 until grow plus hold has passed, then rises linearly to 1 across `fadeTicks`.
        return Mth.clamp((age + partial - growTicks - holdTicks) / fadeTicks, 0f, 1f);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        // The `shattered` flag makes the shards spawn exactly once, on the tick the fade begins.
        if (!shattered && age >= growTicks + holdTicks) {
            shattered = true;
            shatter();
        }
        if (age > growTicks + holdTicks + fadeTicks) finish();
    }

    private void shatter() {
        int count = Fx.count(shards);
        // When the crack array holds no whole segment, `shatter` returns before spawning anything.
        int segments = cracks.length / 8;
        if (segments == 0) return;
        for (int i = 0; i < count; i++) {
            // Stepping through segments by 13 spreads the shards across them: with 10 segments it
            // visits 0, 3, 6, 9, 2, and so on. Each shard then lands at a random point along its
            // segment, using only the in-plane x and y.
            int o = (i * 13 % segments) * 8;
            float t = Fx.random().nextFloat();
            float lx = Mth.lerp(t, cracks[o], cracks[o + 3]) * radius;
            float ly = Mth.lerp(t, cracks[o + 1], cracks[o + 4]) * radius;
            double px = x + u.x * lx + v.x * ly;
            double py = y + u.y * lx + v.y * ly;
            double pz = z + u.z * lx + v.z * ly;
            // Fly outward from the centre, a little faster for larger radii.
            double out = 0.04 + radius * 0.01;
            // Divides the in-plane offset by the radius (never less than 0.1, which avoids
            // dividing by zero), multiplies it by `out`, then adds the shared push and a little
            // random spread.
            double vx = (u.x * lx + v.x * ly) / Math.max(0.1, radius) * out + shardPush.x + Fx.spread(0.04);
            double vy = (u.y * lx + v.y * ly) / Math.max(0.1, radius) * out + shardPush.y + Fx.spread(0.04);
            double vz = (u.z * lx + v.z * ly) / Math.max(0.1, radius) * out + shardPush.z + Fx.spread(0.04);
            if (far) {
                Fx.spawnFar(GuraParticles.GLASS_SHARD.get(), px, py, pz, vx, vy, vz);
            } else {
                Fx.spawn(GuraParticles.GLASS_SHARD.get(), px, py, pz, vx, vy, vz);
            }
        }
    }

    @Override
    public void renderShell(VfxContext ctx) {
        float fade = fadeT(ctx.partialTick);
        float a = fill * progress(ctx.partialTick) * (1f - fade)
                * ctx.proximity(x, y, z, 1f, 4f, 0.2f);
        // Skips nearly invisible rings.
        if (a <= 0.003f) return;
        // The ring grows by up to 15% as it fades; its inner edge sits at half the outer radius.
        float r = radius * (1f + 0.15f * fade);
        VfxDraw.ring(ctx, ctx.rx(x), ctx.ry(y), ctx.rz(z), u, v,
                r * 0.5f, r, 28, 230, 248, 255, a);
    }

    private static final Vector3f AX = new Vector3f();
    private static final Vector3f AY = new Vector3f();
    private static final Vector3f AZ = new Vector3f();

    @Override
    public void renderGlow(VfxContext ctx) {
        float fade = fadeT(ctx.partialTick);
        // Scaling the axes by `radius` maps local crack coordinates to world size, with the same
        // 15% growth as the ring so the two stay aligned.
        float scale = radius * (1f + 0.15f * fade);
        AX.set(u).mul(scale);
        AY.set(v).mul(scale);
        AZ.set(normal).mul(scale);

        float near = ctx.proximity(x, y, z, 1f, 4f, 0.25f);
        float alpha = (1f - fade) * near;
        // Core width is 0.015·radius clamped to 0.025–0.12, then scaled: radius 4 gives 0.06, and
        // radius 10 gives 0.15, capped at 0.12.
        float core = Math.max(0.025f, Math.min(0.12f, radius * 0.015f)) * coreScale;
        boolean big = radius > 4f;
        // Large cracks get a narrower glow relative to the core, and a lower glow alpha.
        float glow = core * (big ? 2.4f : 4.5f);
        // Multiplying progress by 1.15 lets it run past 1, so segments born close to 1 still get
        // the extra 0.12 they need to extend fully.
        QuakeDraw.cracks(ctx, cracks, ctx.rx(x), ctx.ry(y), ctx.rz(z),
                AX, AY, AZ, QuakeDraw.Orientation.PLANE, progress(ctx.partialTick) * 1.15f,
                core, glow, alpha, big ? 0.18f : 0.42f);

        // Brief flash at the centre while the crack forms.
        float flash = 1f - Mth.clamp((age + ctx.partialTick) / (growTicks + 3f), 0f, 1f);
        if (flash > 0f) {
            float flashNear = ctx.proximity(x, y, z, 1.5f, 5f, 0f);
            VfxDraw.billboard(ctx, ctx.rx(x), ctx.ry(y), ctx.rz(z),
                    Math.min(1.4f, radius * 0.16f), 220, 245, 255, flash * 0.6f * flashNear);
        }
    }

    @Override
    public double cullDistance() {
        // The longer cull distance pairs with `shatter` using `Fx.spawnFar` when `far` is set.
        return far ? 256.0 : 96.0;
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }
}
