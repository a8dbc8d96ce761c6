/*
 * Draws a fixed burst of crack segments, produced once from the seed, as flat ribbons at a single
 * height around a centre. tick only ages the effect and ends it after duration. renderGlow turns
 * the life fraction into how far the burst has grown and how opaque it is. cracks is packed in
 * groups of 8 floats: indices 0 and 1 hold the start x/z, 3 and 4 the end x/z, 6 the grow
 * threshold and 7 a width factor, all scaled by radius.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.render.CrackGeometry;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Glowing cracks spreading across the floor from an impact point — a soft wide glow ribbon plus a
 * brighter narrow core ribbon per crack segment. Cracks grow in over the first quarter of
 * `duration`, stay at full strength for the first half and fade out across the second half.
 */
public class GroundCrackEffect extends VfxEffect {

    private final double x, y, z;
    private final float radius;
    private final int duration;
    private final float[] cracks;
    private final int core, glow;

    public GroundCrackEffect(Vec3 center, float radius, int rays, int duration, long seed,
                             int core, int glow) {
        // Every ribbon is drawn on this plane, 0.03 blocks above the given centre.
        this.x = center.x; this.y = center.y + 0.03; this.z = center.z;
        this.radius = radius;
        // A minimum of 4 ticks keeps the later division by duration well defined.
        this.duration = Math.max(4, duration);
        this.cracks = CrackGeometry.burst(seed, rays, 0.45f);
        this.core = core;
        this.glow = glow;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > duration) finish();
    }

    /**
     * These scratch vectors are shared by all instances and overwritten for each segment, so they
     * carry nothing between calls.
     */
    private static final org.joml.Vector3f A = new org.joml.Vector3f();
    private static final org.joml.Vector3f B = new org.joml.Vector3f();
    private static final org.joml.Vector3f W = new org.joml.Vector3f();

    @Override
    public void renderGlow(VfxContext ctx) {
        float t = (age + ctx.partialTick) / duration;
        // At t = 0.125, grow is 0.5 and only segments with a threshold of 0.5 or less are drawn;
        // the burst is complete from t = 0.25.
        float grow = Math.min(1f, t * 4f);
        // Alpha holds at 1 until halfway, then falls linearly, for example to 0.5 at t = 0.75 and
        // 0 at t = 1.
        float alpha = t < 0.5f ? 1f : (1f - t) * 2f;
        float flicker = 0.8f + 0.2f * Mth.sin((age + ctx.partialTick) * 2.3f);
        float cx = ctx.rx(x), cy = ctx.ry(y), cz = ctx.rz(z);
        // The i + 8 bound drops any trailing partial group.
        for (int i = 0; i + 8 <= cracks.length; i += 8) {
            if (cracks[i + 6] > grow) continue;
            A.set(cx + cracks[i] * radius, cy, cz + cracks[i + 1] * radius);
            B.set(cx + cracks[i + 3] * radius, cy, cz + cracks[i + 4] * radius);
            // Crossing with straight up gives a horizontal vector perpendicular to the segment,
            // which sets the ribbon's width direction.
            W.set(B).sub(A).cross(0f, 1f, 0f);
            // Zero-length segments have no perpendicular, so they are skipped before normalize
            // would divide by zero.
            if (W.lengthSquared() < 1.0E-8f) continue;
            W.normalize();
            // A width factor of 1 gives 0.18.
            float w = 0.07f + 0.11f * cracks[i + 7];
            int a = (int) (alpha * flicker * 255);
            // The halo is 2.6 times wider at a third of the alpha and is drawn before the core
            // ribbon.
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, w * 2.6f,
                    (glow >> 16) & 0xFF, (glow >> 8) & 0xFF, glow & 0xFF, a / 3);
            VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, w,
                    (core >> 16) & 0xFF, (core >> 8) & 0xFF, core & 0xFF, a);
        }
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
