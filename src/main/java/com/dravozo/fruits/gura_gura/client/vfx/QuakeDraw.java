package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxContext;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared Gura drawing helpers: crack network rendering and tinted shockwaves.
 */
public final class QuakeDraw {

    public static final int CORE_R = 255;
    public static final int CORE_G = 255;
    public static final int CORE_B = 255;
    public static final int GLOW_R = 120;
    public static final int GLOW_G = 214;
    public static final int GLOW_B = 255;

    /** How the ribbon width direction of a crack network is chosen. */
    public enum Orientation {
        /** Uses the network's Z axis as the normal. */
        PLANE,
        /** Uses the direction from the network centre to the segment. */
        SPHERE,
        /** Uses the camera-relative segment midpoint. */
        CAMERA
    }

    /**
     * Shared scratch vectors; cracks must not run concurrently or re-enter itself.
     */
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();
    private static final Vector3f D = new Vector3f();
    private static final Vector3f N = new Vector3f();
    private static final Vector3f W = new Vector3f();

    /**
     * Render a crack network: a wide soft glow ribbon then a thin bright core
     * ribbon per segment, with a default glow alpha.
     */
    public static void cracks(VfxContext ctx, float[] seg,
                              float ox, float oy, float oz,
                              Vector3f ax, Vector3f ay, Vector3f az,
                              Orientation orientation,
                              float progress, float core, float glow, float alpha) {
        cracks(ctx, seg, ox, oy, oz, ax, ay, az, orientation, progress, core, glow, alpha, 0.42f);
    }

    /** Variant with an explicit glow alpha. */
    public static void cracks(VfxContext ctx, float[] seg,
                              float ox, float oy, float oz,
                              Vector3f ax, Vector3f ay, Vector3f az,
                              Orientation orientation,
                              float progress, float core, float glow, float alpha,
                              float glowAlpha) {
        if (alpha <= 0.003f || progress <= 0) return;
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        // Each segment is start xyz, end xyz, birth progress, width; a trailing partial group is
        // ignored.
        int count = seg.length / 8;
        for (int i = 0; i < count; i++) {
            int o = i * 8;
            float birth = seg[o + 6];
            // A segment grows over 0.12 of progress after its birth, e.g. birth 0.3 at progress
            // 0.36 is half drawn.
            if (progress <= birth) continue;
            float f = Math.min(1f, (progress - birth) / 0.12f);
            float x1 = seg[o];
            float y1 = seg[o + 1];
            float z1 = seg[o + 2];
            float x2 = Mth.lerp(f, x1, seg[o + 3]);
            float y2 = Mth.lerp(f, y1, seg[o + 4]);
            float z2 = Mth.lerp(f, z1, seg[o + 5]);
            // Local segment coordinates are mapped through the axis vectors onto the origin.
            A.set(ox + ax.x * x1 + ay.x * y1 + az.x * z1,
                    oy + ax.y * x1 + ay.y * y1 + az.y * z1,
                    oz + ax.z * x1 + ay.z * y1 + az.z * z1);
            B.set(ox + ax.x * x2 + ay.x * y2 + az.x * z2,
                    oy + ax.y * x2 + ay.y * y2 + az.y * z2,
                    oz + ax.z * x2 + ay.z * y2 + az.z * z2);
            D.set(B).sub(A);
            // Skips zero-length segments, including one at its moment of birth.
            if (D.lengthSquared() < 1e-8f) continue;
            switch (orientation) {
                case PLANE -> N.set(az);
                case SPHERE -> N.set(A).add(B).mul(0.5f).sub(ox, oy, oz);
                // Positions are camera-relative, so the midpoint points away from the camera.
                case CAMERA -> N.set(A).add(B).mul(0.5f);
            }
            W.set(D).cross(N);
            // Skips segments parallel to N, where no width direction exists.
            if (W.lengthSquared() < 1e-10f) continue;
            W.normalize();
            // Per-segment flicker.
            float width = seg[o + 7];
            float flicker = 0.82f + 0.18f * Mth.sin(ctx.time * 1.9f + i * 1.37f);
            // Glow alpha is a fraction of core alpha, both clamped to 0-255.
            int ga = Mth.clamp((int) (alpha * flicker * glowAlpha * 255f), 0, 255);
            int ca = Mth.clamp((int) (alpha * flicker * 255f), 0, 255);
            VfxDraw.ribbon(vc, m, A, B, W, glow * width, GLOW_R, GLOW_G, GLOW_B, ga);
            // The core keeps at least 0.6 of its width on thin segments.
            VfxDraw.ribbon(vc, m, A, B, W, core * Math.max(0.6f, width), CORE_R, CORE_G, CORE_B, ca);
        }
    }

    /** A shockwave with the glow tint and a pale shell colour. */
    public static ShockwaveEffect shockwave(ShockwaveEffect.Mode mode, Vec3 origin, Vec3 direction,
                                            float length, float spread, int duration, int rings, float strength) {
        return new ShockwaveEffect(mode, origin, direction, length, spread, duration, rings, strength)
                .tint(GLOW_R, GLOW_G, GLOW_B)
                .shell(235, 248, 255);
    }

    private QuakeDraw() {
    }
}
