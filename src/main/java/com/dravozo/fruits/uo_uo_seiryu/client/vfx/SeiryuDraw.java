package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.VfxContext;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Low-level drawing primitives for the Seiryu effects. Vertices are written
 * straight into the given buffer against the given matrix.
 */
public final class SeiryuDraw {

    // ------------------------------------------------------------------
    // Palettes.
    // ------------------------------------------------------------------

    public static final int BOLT_CORE = 0xFFFFFF;
    public static final int BOLT_GLOW = 0xB66CFF;
    public static final int BOLT_HALO = 0x7A3CFF;
    public static final int FIRE_CORE = 0xFFFBE0;
    public static final int FIRE_MID = 0xFFB72E;
    public static final int FIRE_OUTER = 0xD6431A;
    /** Dragonfire ramp, from pale core to ember tip. */
    public static final int FIRE_WHITE = 0xFFF4C2;
    public static final int FIRE_YELLOW = 0xFFD23F;
    public static final int FIRE_ORANGE = 0xFF7A1A;
    public static final int FIRE_RED = 0xE8321E;
    public static final int FIRE_EMBER = 0x7A1F0F;
    public static final int THUNDER_WHITE = 0xF3E8FF;
    public static final int VIOLET = 0x7A3CFF;
    public static final int VIOLET_DEEP = 0x2A1560;
    public static final int VIOLET_LIGHT = 0xB66CFF;
    public static final int SMOKE_BLACK = 0x1A1030;
    public static final int AZURE = 0x3AA6E3;
    public static final int AZURE_LIGHT = 0x7AD6FF;
    public static final int GOLD = 0xF2D25A;

    public static final ResourceLocation FLARE =
            DravoZo.id("textures/misc/uo_uo_seiryu/flare.png");

    /** Integer avalanche mix (SplitMix64 finalizer). */
    public static long mix(long k) {
        // A pure function: the same k always gives the same result, so derived randomness repeats
        // for a given seed.
        k = (k ^ (k >>> 30)) * 0xBF58476D1CE4E5B9L;
        k = (k ^ (k >>> 27)) * 0x94D049BB133111EBL;
        return k ^ (k >>> 31);
    }

    /** The low 24 bits of {@code k} mapped to [0,1). */
    public static float unit(long k) {
        // Always below 1, e.g. 0x800000 gives 0.5 and 0xFFFFFF gives 1 - 2^-24.
        return (k & 0xFFFFFFL) * (1f / 0x1000000);
    }

    /** Point count of a bolt path buffer of {@code depth}. */
    public static int pointCount(int depth) {
        return VfxDraw.boltPointCount(depth);
    }

    /** Fills {@code out} with a jagged bolt path towards (dx, dy, dz). */
    public static void boltPath(float[] out, float dx, float dy, float dz,
                                int depth, float jag, long bounce) {
        VfxDraw.boltPath(out, dx, dy, dz, depth, jag, bounce);
    }

    // Shared scratch vectors; rendering happens on one thread.
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();
    private static final Vector3f W = new Vector3f();
    // Scratch endpoints for texturedBeam.
    private static final Vector3f P = new Vector3f();
    private static final Vector3f Q = new Vector3f();

    private SeiryuDraw() {}

    /**
     * Draws a polyline of {@code count} points as three camera-facing ribbon
     * layers (halo / glow / core), narrowing along its length by {@code taper}.
     */
    public static void ribbons(VfxContext ctx, float[] pts, int count,
                               float ox, float oy, float oz,
                               float width, float taper,
                               int core, int glow, int halo, float alpha) {
        // Needs at least one segment; pts holds 3 floats per point, so it must have count * 3
        // entries.
        if (alpha <= 0.003f || count < 2) {
            return;
        }
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        for (int i = 0; i + 1 < count; i++) {
            float pax = ox + pts[i * 3];
            float pay = oy + pts[i * 3 + 1];
            float paz = oz + pts[i * 3 + 2];
            float pbx = ox + pts[i * 3 + 3];
            float pby = oy + pts[i * 3 + 4];
            float pbz = oz + pts[i * 3 + 5];
            A.set(pax, pay, paz);
            B.set(pbx, pby, pbz);
            // pa + pb is twice the segment midpoint, which is the view ray when the camera is at
            // the origin. W is therefore perpendicular to both the segment and the view, so the
            // strip faces the camera.
            W.set(B).sub(A).cross(pax + pbx, pay + pby, paz + pbz);
            if (W.lengthSquared() < 1e-10f) {
                continue; // along the view ray
            }
            W.normalize();
            // Width shrinks linearly by point index, e.g. taper 0.5 over 5 points gives segment
            // widths of 1, 0.875, 0.75 and 0.625 times width.
            float w = width * (1f - taper * ((float) i / (count - 1)));
            // Thin lines get a halo 4.5 times wider, thick ones at most 0.55 wider, e.g. w = 0.1
            // gives 0.45 and w = 1 gives 1.55. Halo, glow and core are drawn in that order, so the
            // core lands on top.
            ribbon(vc, m, Math.min(w * 4.5f, w + 0.55f), halo, alpha * 0.22f);
            ribbon(vc, m, Math.min(w * 2.2f, w + 0.25f), glow, alpha * 0.55f);
            ribbon(vc, m, w, core, alpha);
        }
    }

    /**
     * A camera-facing textured quad from a to b, widthA wide at a and widthB
     * at b, with the v coordinate running from {@code scroll} to
     * {@code scroll + repeat}.
     */
    public static void texturedBeam(VertexConsumer vc, Matrix4f m,
                                    float ax, float ay, float az,
                                    float bx, float by, float bz,
                                    float widthA, float widthB,
                                    float scroll, float repeat, int rgb,
                                    float alpha) {
        P.set(ax, ay, az);
        Q.set(bx, by, bz);
        W.set(Q).sub(P).cross(
                ax + bx, ay + by, az + bz);
        // The segment points at the camera, so there is no sideways direction to build the quad
        // from.
        if (W.lengthSquared() < 1e-10f) {
            return;
        }
        W.normalize();
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        // Corners run a-, a+, b+, b-: u goes across the beam and v along it.
        vc.addVertex(m, ax - W.x * widthA, ay - W.y * widthA,
                az - W.z * widthA).setUv(0, scroll).setColor(r, g, b, a);
        vc.addVertex(m, ax + W.x * widthA, ay + W.y * widthA,
                az + W.z * widthA).setUv(1, scroll).setColor(r, g, b, a);
        vc.addVertex(m, bx + W.x * widthB, by + W.y * widthB,
                bz + W.z * widthB).setUv(1, scroll + repeat).setColor(r, g, b, a);
        vc.addVertex(m, bx - W.x * widthB, by - W.y * widthB,
                bz - W.z * widthB).setUv(0, scroll + repeat).setColor(r, g, b, a);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, float half,
                               int rgb, float alpha) {
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        // Skips layers whose alpha rounds to zero, i.e. below 1/255.
        if (a <= 0) {
            return;
        }
        VfxDraw.ribbon(vc, m, A, B, W, half, (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a);
    }

    /**
     * A camera-facing glow card with the flare texture: an outer card in
     * {@code outer} and a smaller inner one in {@code inner}.
     */
    public static void flare(VfxContext ctx, float cx, float cy, float cz,
                             float size, int inner, int outer, float alpha) {
        if (alpha <= 0.003f || size <= 0) {
            return;
        }
        // Unlike ribbons, this picks its own buffer from ctx.buffers using the flare texture.
        VertexConsumer vc = ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(FLARE));
        // The outer card at 60% alpha, then the inner card at 45% size and full alpha.
        flareQuad(vc, ctx, cx, cy, cz, size, outer, alpha * 0.6f);
        flareQuad(vc, ctx, cx, cy, cz, size * 0.45f, inner, alpha);
    }

    private static void flareQuad(VertexConsumer vc, VfxContext ctx,
                                  float cx, float cy, float cz, float s, int rgb,
                                  float alpha) {
        Vector3f l = ctx.camLeft;
        Vector3f u = ctx.camUp;
        Matrix4f m = ctx.matrix;
        int r = (rgb >> 16) & 255;
        int g = (rgb >> 8) & 255;
        int b = rgb & 255;
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        // s is the half-size: the corners sit at ±left ±up around the centre.
        vc.addVertex(m, cx + (l.x + u.x) * s, cy + (l.y + u.y) * s, cz + (l.z + u.z) * s)
                .setUv(0, 0).setColor(r, g, b, a);
        vc.addVertex(m, cx + (l.x - u.x) * s, cy + (l.y - u.y) * s, cz + (l.z - u.z) * s)
                .setUv(0, 1).setColor(r, g, b, a);
        vc.addVertex(m, cx + (-l.x - u.x) * s, cy + (-l.y - u.y) * s, cz + (-l.z - u.z) * s)
                .setUv(1, 1).setColor(r, g, b, a);
        vc.addVertex(m, cx + (-l.x + u.x) * s, cy + (-l.y + u.y) * s, cz + (-l.z + u.z) * s)
                .setUv(1, 0).setColor(r, g, b, a);
    }
}
