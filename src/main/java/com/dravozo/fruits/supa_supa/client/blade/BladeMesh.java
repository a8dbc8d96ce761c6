package com.dravozo.fruits.supa_supa.client.blade;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds swept weapon surfaces as quad meshes from a 2D station profile.
 *
 * <p>A {@link Shape} is a profile swept along the weapon's centre line. Each
 * station stores, at one position along the spine, where the blade sits
 * across the spine ({@code back}..{@code edge}) and optionally how thick the
 * blade is there. Quads are then emitted between consecutive stations with
 * outward normals.</p>
 */
public final class BladeMesh {
    private BladeMesh() {
    }

    /**
     * A swept profile. The station arrays share one length (the station count)
     * and are given in pixels, in the weapon's local frame: {@code origin} plus
     * {@code along} units along {@code alongAx}, across units along
     * {@code acrossAx} and thickness units along {@code thickAx}.
     */
    public static final class Shape {
        final float[] along;
        final float[] back;
        final float[] edge;
        /** Blade thickness used when no per-station half-thickness is given. */
        final float spine;
        /** 0..1: where the ridge sits between the back (0) and the edge (1). */
        final float ridge;
        final float[] origin;
        final float[] alongAx;
        final float[] acrossAx;
        final float[] thickAx;
        /**
         * Optional explicit per-station half-thickness in pixels. Null falls
         * back to a thickness derived from the local blade width.
         */
        final float[] half;
        final float length;

        Shape(float[] origin, float[] alongAx, float[] acrossAx, float[] thickAx,
                float[] along, float[] back, float[] edge, float[] half, float spine, float ridge) {
            this.origin = origin;
            this.alongAx = alongAx;
            this.acrossAx = acrossAx;
            this.thickAx = thickAx;
            this.along = along;
            this.back = back;
            this.edge = edge;
            this.half = half;
            this.spine = spine;
            this.ridge = ridge;
            // The station arrays are kept by reference, so later changes by the caller show in
            // later sweeps. Length is unsigned, because stations may run in either direction.
            this.length = Math.abs(along[along.length - 1] - along[0]);
        }

        /** Position of the first station along the spine. */
        public float root() {
            // The first station, which is the larger end when the stations descend.
            return along[0];
        }
    }

    @FunctionalInterface
    interface Profile {
        /**
         * s runs from 0 at the first station to 1 at the last. out holds [back, edge, half] on
         * return.
         */
        void at(float s, float[] out);
    }

    /**
     * Samples a profile at {@code stations} positions along the spine.
     * The profile writes {@code [back, edge, half]} into the given array for a
     * normalised position {@code s} in 0..1; {@code half} is preset to
     * {@code -1}. If no station reports a non-negative half-thickness, the
     * shape has no per-station thickness and falls back to {@code spine}.
     */
    static Shape shape(float[] origin, float[] alongAx, float[] acrossAx, float[] thickAx,
            float from, float to, int stations, Profile profile, float spine, float ridge) {
        float[] al = new float[stations];
        float[] bk = new float[stations];
        float[] ed = new float[stations];
        float[] hf = new float[stations];
        float[] out = new float[3];
        boolean own = false;
        for (int i = 0; i < stations; i++) {
            // Dividing by stations - 1 needs at least two stations: with one, the first station
            // gets s = 0/0 = NaN, and with zero the Shape constructor indexes along[-1]. With five
            // stations s runs 0, 0.25, 0.5, 0.75, 1.
            float s = i / (float) (stations - 1);
            // The scratch array is reused across stations, so the -1 marker is reset each time; a
            // profile that leaves out[2] alone reports no half-thickness for that station.
            out[2] = -1f;
            profile.at(s, out);
            al[i] = Mth.lerp(s, from, to);
            bk[i] = out[0];
            ed[i] = out[1];
            hf[i] = out[2];
            own |= out[2] >= 0f;
        }
        // One station with a non-negative half keeps the whole array, -1 entries included; only
        // when none reports one is the array dropped for the spine fallback.
        return new Shape(origin, alongAx, acrossAx, thickAx, al, bk, ed, own ? hf : null, spine, ridge);
    }

    private static final org.joml.Vector3f P = new org.joml.Vector3f();
    private static final org.joml.Vector3f N = new org.joml.Vector3f();

    /**
     * Sweeps a shape into the buffer as quads.
     *
     * @param sx     x-axis mirror sign
     * @param reach  0..1 progress toward the tip; the sweep stops there
     */
    static void emit(VertexConsumer vc, PoseStack.Pose pose, Shape s,
            float sx, float reach, int light, int argb, float vScale) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        int n = s.along.length;
        // The sweep limit in spine units, for example stations from 0 to 20 with reach 0.5 give
        // 10. With reach 0, or a zero-length shape, the first segment already fails the test below
        // and nothing is drawn.
        float limit = s.along[0] + (s.along[n - 1] - s.along[0]) * Mth.clamp(reach, 0f, 1f);
        // Stations may run toward lower along values, so every clip test depends on this
        // direction.
        boolean rising = s.along[n - 1] > s.along[0];
        // Default half-thickness when the shape has no per-station values.
        float thickHalf = s.spine * 0.5f;

        for (int i = 0; i < n - 1; i++) {
            float al0 = s.along[i];
            float al1 = s.along[i + 1];
            float b0 = s.back[i];
            float e0 = s.edge[i];
            float b1 = s.back[i + 1];
            float e1 = s.edge[i + 1];

            // Clip pieces beyond the swept tip. The tip segment is trimmed to
            // the exact limit and narrowed toward a point.
            if (rising ? (al0 >= limit) : (al0 <= limit)) {
                break;
            }
            if (rising ? (al1 > limit) : (al1 < limit)) {
                // Fraction of the segment kept, for example al0 = 8, al1 = 12, limit = 10 give f =
                // 0.5.
                float f = (limit - al0) / (al1 - al0);
                al1 = limit;
                float bf = Mth.lerp(f, b0, b1);
                float ef = Mth.lerp(f, e0, e1);
                // Pull back and edge toward their midpoint so the last
                // segment narrows instead of ending in a flat plate.
                float mid = (bf + ef) * 0.5f;
                // Moving 60% toward the midpoint keeps 40% of the width, for example back 0 and
                // edge 4 become 1.2 and 2.8. The ridge and thickness below use these narrowed
                // values.
                b1 = Mth.lerp(0.6f, bf, mid);
                e1 = Mth.lerp(0.6f, ef, mid);
            }

            // u advances by 1 every 16 pixels along the spine, measured from the first station.
            float u0 = (al0 - s.along[0]) / 16f;
            float u1 = (al1 - s.along[0]) / 16f;

            // Where the ridge apex sits on this station.
            float r0 = Mth.lerp(s.ridge, b0, e0);
            float r1 = Mth.lerp(s.ridge, b1, e1);

            // Facet half-thickness: the explicit per-station value if given,
            // otherwise tapered by the local blade width.
            float w0 = Math.abs(e0 - b0);
            float w1 = Math.abs(e1 - b1);
            // Width tapers the thickness, with a floor of 15% and the full value once the width
            // reaches 1.02 px. For example spine 1 and width 0.6 give 0.5 * 0.65 = 0.325.
            float h0 = s.half != null && s.half[i] >= 0f ? s.half[i] : thickHalf * Math.min(1f, w0 / 1.2f + 0.15f);
            float h1 = s.half != null && s.half[i + 1] >= 0f ? s.half[i + 1] : thickHalf * Math.min(1f, w1 / 1.2f + 0.15f);

            // side = -1, then +1: the two mirrored blade faces, each with back and edge facets
            // meeting at zero thickness on the edge.
            for (int side = -1; side <= 1; side += 2) {
                // Back-side facet: back to ridge.
                quad(vc, m, nm, s, sx, side,
                        al0, b0, h0, al1, b1, h1,
                        al1, r1, h1 * 0.85f, al0, r0, h0 * 0.85f,
                        u0, u1, 0f, s.ridge * vScale, light, argb);
                // Edge-side facet: ridge sloping down to the edge line.
                quad(vc, m, nm, s, sx, side,
                        al0, r0, h0 * 0.85f, al1, r1, h1 * 0.85f,
                        al1, e1, 0f, al0, e0, 0f,
                        u0, u1, s.ridge * vScale, vScale, light, argb);
            }
            // Back face closing the spine between the two sides.
            quadSpine(vc, m, nm, s, sx, al0, b0, h0, al1, b1, h1, u0, u1, light, argb);

            // Close the end of the last segment when it still has width.
            if (i == n - 2 && Math.abs(e1 - b1) > 0.05f) {
                cap(vc, m, nm, s, sx, al1, b1, Mth.lerp(s.ridge, b1, e1), e1, h1, light, argb);
            }
        }
    }

    /**
     * Emits the end cap: two quads closing the last station's cross-section,
     * facing along the spine axis.
     */
    private static void cap(VertexConsumer vc, Matrix4f m, Matrix3f nm, Shape s, float sx,
            float al, float b, float r, float e, float h, int light, int argb) {
        // The cap normal is the spine axis in the sweep direction, mirrored in x like the positions.
        float d = s.along[s.along.length - 1] < s.along[0] ? -1f : 1f;
        nm.transform(s.alongAx[0] * sx * d, s.alongAx[1] * d, s.alongAx[2] * d, N);
        float u = 0.5f;
        // Back to ridge.
        vertex(vc, m, s, sx, al, b, -h, u, 0.1f, light, argb);
        vertex(vc, m, s, sx, al, b, h, u, 0.1f, light, argb);
        vertex(vc, m, s, sx, al, r, h * 0.85f, u, 0.5f, light, argb);
        vertex(vc, m, s, sx, al, r, -h * 0.85f, u, 0.5f, light, argb);
        // Ridge to edge.
        vertex(vc, m, s, sx, al, r, -h * 0.85f, u, 0.5f, light, argb);
        vertex(vc, m, s, sx, al, r, h * 0.85f, u, 0.5f, light, argb);
        // The second quad repeats its edge vertex, so it renders as a triangle.
        vertex(vc, m, s, sx, al, e, 0f, u, 0.95f, light, argb);
        vertex(vc, m, s, sx, al, e, 0f, u, 0.95f, light, argb);
    }

    /** Emits one quad, flipping the normal so it always points away
     *  from the blade body ({@code side} is the facet's thickness sign). */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f nm, Shape s, float sx, int side,
            float al0, float c0, float t0, float al1, float c1, float t1,
            float al2, float c2, float t2, float al3, float c3, float t3,
            float u0, float u1, float v0, float v1, int light, int argb) {
        // Normal from the cross product of the first two edges, checked
        // against the intended thickness direction.
        point(s, sx, al0, c0, t0 * side, PT0);
        point(s, sx, al1, c1, t1 * side, PT1);
        point(s, sx, al3, c3, t3 * side, PT3);
        float ex = PT1[0] - PT0[0], ey = PT1[1] - PT0[1], ez = PT1[2] - PT0[2];
        float fx = PT3[0] - PT0[0], fy = PT3[1] - PT0[1], fz = PT3[2] - PT0[2];
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A collapsed quad, such as a narrowed tip whose edges meet, is skipped entirely, with no
        // vertices written.
        if (len < 1e-6f) {
            return; // degenerate (collapsed point)
        }
        float tx = s.thickAx[0] * sx, ty = s.thickAx[1], tz = s.thickAx[2];
        if ((nx * tx + ny * ty + nz * tz) * side < 0f) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        // N is shared scratch that vertex() reads, so it must be set before the four vertex calls.
        // P, N and the PT arrays are static, so emission must stay on one thread.
        nm.transform(nx, ny, nz, N);
        vertex(vc, m, s, sx, al0, c0, t0 * side, u0, v0, light, argb);
        vertex(vc, m, s, sx, al1, c1, t1 * side, u1, v0, light, argb);
        vertex(vc, m, s, sx, al2, c2, t2 * side, u1, v1, light, argb);
        vertex(vc, m, s, sx, al3, c3, t3 * side, u0, v1, light, argb);
    }

    private static void quadSpine(VertexConsumer vc, Matrix4f m, Matrix3f nm, Shape s, float sx,
            float al0, float b0, float h0, float al1, float b1, float h1,
            float u0, float u1, int light, int argb) {
        // The spine face points away from the edge: -acrossAx when the edge lies above the back,
        // +acrossAx when below, mirrored in x.
        float w = 0f;
        for (int k = 0; k < s.edge.length; k++) {
            w += s.edge[k] - s.back[k];
        }
        float d = w < 0f ? -1f : 1f;
        float nx = -s.acrossAx[0] * sx * d, ny = -s.acrossAx[1] * d, nz = -s.acrossAx[2] * d;
        nm.transform(nx, ny, nz, N);
        float v = 0.02f;
        vertex(vc, m, s, sx, al0, b0, -h0, u0, v, light, argb);
        vertex(vc, m, s, sx, al1, b1, -h1, u1, v, light, argb);
        vertex(vc, m, s, sx, al1, b1, h1, u1, v, light, argb);
        vertex(vc, m, s, sx, al0, b0, h0, u0, v, light, argb);
    }

    private static final float[] PT0 = new float[3];
    private static final float[] PT1 = new float[3];
    private static final float[] PT3 = new float[3];

    private static void point(Shape s, float sx, float al, float cr, float th, float[] out) {
        out[0] = (s.origin[0] + s.alongAx[0] * al + s.acrossAx[0] * cr + s.thickAx[0] * th) * sx;
        out[1] = s.origin[1] + s.alongAx[1] * al + s.acrossAx[1] * cr + s.thickAx[1] * th;
        out[2] = s.origin[2] + s.alongAx[2] * al + s.acrossAx[2] * cr + s.thickAx[2] * th;
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Shape s, float sx,
            float al, float cr, float th, float u, float v, int light, int argb) {
        float x = (s.origin[0] + s.alongAx[0] * al + s.acrossAx[0] * cr + s.thickAx[0] * th) * sx;
        float y = s.origin[1] + s.alongAx[1] * al + s.acrossAx[1] * cr + s.thickAx[1] * th;
        float z = s.origin[2] + s.alongAx[2] * al + s.acrossAx[2] * cr + s.thickAx[2] * th;
        // Positions are in pixels, and dividing by 16 gives model units. The mirror applies to the
        // summed x, origin included.
        m.transformPosition(x / 16f, y / 16f, z / 16f, P);
        vc.addVertex(P.x, P.y, P.z, argb, u, v, OverlayTexture.NO_OVERLAY, light, N.x, N.y, N.z);
    }

    /**
     * Emits a thin full-bright ribbon along the cutting edge on both faces of
     * the blade, as quads. The inner side of the ribbon is inset toward the
     * back and fades to fully transparent.
     */
    static void edgeLine(VertexConsumer vc, PoseStack.Pose pose, Shape s,
            float sx, float reach, int argb, float u, float v) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        int n = s.along.length;
        float limit = s.along[0] + (s.along[n - 1] - s.along[0]) * Mth.clamp(reach, 0f, 1f);
        boolean rising = s.along[n - 1] > s.along[0];
        float inset = 0.28f; // ribbon width in pixels
        for (int i = 0; i < n - 1; i++) {
            float al0 = s.along[i];
            float al1 = s.along[i + 1];
            if (rising ? (al0 >= limit) : (al0 <= limit)) {
                break;
            }
            // The tip segment is trimmed to the limit and its edge narrowed the same way as in emit.
            float e0 = s.edge[i];
            float e1 = s.edge[i + 1];
            float b1 = s.back[i + 1];
            if (rising ? (al1 > limit) : (al1 < limit)) {
                float f = (limit - al0) / (al1 - al0);
                float bf = Mth.lerp(f, s.back[i], b1);
                float ef = Mth.lerp(f, e0, e1);
                b1 = Mth.lerp(0.6f, bf, (bf + ef) * 0.5f);
                e1 = Mth.lerp(0.6f, ef, (bf + ef) * 0.5f);
            }
            al1 = rising ? Math.min(al1, limit) : Math.max(al1, limit);
            // The ribbon's inner side steps toward the back. When edge equals back the sign is 0
            // and the ribbon has no width.
            float dir0 = Math.signum(e0 - s.back[i]);
            float dir1 = Math.signum(e1 - b1);
            for (int side = -1; side <= 1; side += 2) {
                // The edge line has zero thickness in emit, so the two ribbons sit 0.04 px off the
                // centre plane, one on each face.
                float th = 0.04f * side;
                nm.transform(s.thickAx[0] * side * sx, s.thickAx[1] * side, s.thickAx[2] * side, N);
                // 0x00f0_00f0 is the packed full-bright light value, the same as
                // LightTexture.FULL_BRIGHT.
                vertex(vc, m, s, sx, al0, e0, th, u, v, 0x00f0_00f0, argb);
                vertex(vc, m, s, sx, al1, e1, th, u, v, 0x00f0_00f0, argb);
                // Masking keeps the colour but zeroes the alpha, so the ribbon fades out toward
                // the back.
                vertex(vc, m, s, sx, al1, e1 - dir1 * inset, th, u, v, 0x00f0_00f0, argb & 0x00ff_ffff);
                vertex(vc, m, s, sx, al0, e0 - dir0 * inset, th, u, v, 0x00f0_00f0, argb & 0x00ff_ffff);
            }
        }
    }

    /**
     * Emits a tilted, toothed ring around {@code (cx, y)}, as quads.
     *
     * @param cx     x of the ring centre (pixels, local frame)
     * @param y      y of the ring centre (pixels, local frame)
     * @param rIn    inner radius in pixels
     * @param rOut   outer radius in pixels
     * @param thick  ring thickness along the tilted dy axis
     * @param teeth  number of teeth (segments = teeth * 2)
     * @param tilt   roll of the ring plane about local +x
     * @param angle  spin offset in radians
     * @param sx     x-axis mirror sign
     * @param light  ring face light
     * @param argb   ring face tint
     * @param edgeArgb outer-wall tint
     */
    static void ring(VertexConsumer vc, PoseStack.Pose pose, float cx, float y,
            float rIn, float rOut, float thick, int teeth, float tilt, float angle,
            float sx, int light, int argb, int edgeArgb, float u, float v) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // Every tooth spans two segments, and teeth = 0 emits nothing.
        int seg = teeth * 2;
        float ct = Mth.cos(tilt);
        float st = Mth.sin(tilt);
        float h = thick * 0.5f;
        for (int i = 0; i < seg; i++) {
            float a0 = angle + Mth.TWO_PI * i / seg;
            float a1 = angle + Mth.TWO_PI * (i + 1) / seg;
            // Teeth: the outer radius ramps up across every pair of segments.
            float t0 = (i % 2) * 0.5f;
            float t1 = t0 + 0.5f;
            // The outer radius climbs from rOut - 0.5 to rOut across two segments. For example
            // rOut = 6 gives 5.5 to 5.75, then 5.75 to 6, and the step wall below drops it back to
            // 5.5.
            float o0 = rOut - 0.5f + 0.5f * t0;
            float o1 = rOut - 0.5f + 0.5f * t1;
            for (int side = -1; side <= 1; side += 2) {
                float dy = h * side;
                // Flat faces, top and bottom.
                ringVertex(vc, m, nm, cx, y, rIn, a0, dy, ct, st, sx, u, v, light, argb, 0f, side, 0f);
                ringVertex(vc, m, nm, cx, y, o0, a0, dy, ct, st, sx, u, v, light, argb, 0f, side, 0f);
                ringVertex(vc, m, nm, cx, y, o1, a1, dy, ct, st, sx, u, v, light, argb, 0f, side, 0f);
                ringVertex(vc, m, nm, cx, y, rIn, a1, dy, ct, st, sx, u, v, light, argb, 0f, side, 0f);
            }
            // Outer wall, facing out.
            float am = (a0 + a1) * 0.5f;
            ringVertex(vc, m, nm, cx, y, o0, a0, -h, ct, st, sx, u, v, light, edgeArgb, Mth.cos(am), 0f, Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, o1, a1, -h, ct, st, sx, u, v, light, edgeArgb, Mth.cos(am), 0f, Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, o1, a1, h, ct, st, sx, u, v, light, edgeArgb, Mth.cos(am), 0f, Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, o0, a0, h, ct, st, sx, u, v, light, edgeArgb, Mth.cos(am), 0f, Mth.sin(am));
            // Tooth step at the end of every second segment.
            if (i % 2 == 1) {
                // The step wall faces along the tangent (-sin, cos) at its angle.
                ringVertex(vc, m, nm, cx, y, rOut - 0.5f, a1, -h, ct, st, sx, u, v, light, argb, -Mth.sin(a1), 0f, Mth.cos(a1));
                ringVertex(vc, m, nm, cx, y, rOut, a1, -h, ct, st, sx, u, v, light, argb, -Mth.sin(a1), 0f, Mth.cos(a1));
                ringVertex(vc, m, nm, cx, y, rOut, a1, h, ct, st, sx, u, v, light, argb, -Mth.sin(a1), 0f, Mth.cos(a1));
                ringVertex(vc, m, nm, cx, y, rOut - 0.5f, a1, h, ct, st, sx, u, v, light, argb, -Mth.sin(a1), 0f, Mth.cos(a1));
            }
            // Inner wall, facing the hole.
            ringVertex(vc, m, nm, cx, y, rIn, a0, -h, ct, st, sx, u, v, light, argb, -Mth.cos(am), 0f, -Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, rIn, a1, -h, ct, st, sx, u, v, light, argb, -Mth.cos(am), 0f, -Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, rIn, a1, h, ct, st, sx, u, v, light, argb, -Mth.cos(am), 0f, -Mth.sin(am));
            ringVertex(vc, m, nm, cx, y, rIn, a0, h, ct, st, sx, u, v, light, argb, -Mth.cos(am), 0f, -Mth.sin(am));
        }
    }

    /**
     * Emits a flat full-bright annulus on the tilted ring plane, blending from
     * the {@code inner} colour at {@code r0} to the {@code outer} colour at
     * {@code r1}. {@code QUADS} order.
     */
    static void ringBlur(VertexConsumer vc, PoseStack.Pose pose, float cx, float y,
            float r0, float r1, float tilt, float sx, int inner, int outer, float u, float v) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        float ct = Mth.cos(tilt);
        float st = Mth.sin(tilt);
        // A fixed 24 segments starting at angle 0, with no spin offset, unlike ring.
        int seg = 24;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // Single face with the plane's own normal.
            ringVertex(vc, m, nm, cx, y, r0, a0, 0f, ct, st, sx, u, v, LightTexture.FULL_BRIGHT, inner, 0f, 1f, 0f);
            ringVertex(vc, m, nm, cx, y, r1, a0, 0f, ct, st, sx, u, v, LightTexture.FULL_BRIGHT, outer, 0f, 1f, 0f);
            ringVertex(vc, m, nm, cx, y, r1, a1, 0f, ct, st, sx, u, v, LightTexture.FULL_BRIGHT, outer, 0f, 1f, 0f);
            ringVertex(vc, m, nm, cx, y, r0, a1, 0f, ct, st, sx, u, v, LightTexture.FULL_BRIGHT, inner, 0f, 1f, 0f);
        }
    }

    /**
     * One ring vertex: position on the tilted ring plane, offset {@code dy}
     * along the roll axis, normal {@code (nx, ny, nz)} in ring space.
     */
    private static void ringVertex(VertexConsumer vc, Matrix4f m, Matrix3f nm,
            float cx, float y, float r, float a, float dy, float ct, float st,
            float sx, float u, float v, int light, int argb,
            float nx, float ny, float nz) {
        float lx = r * Mth.cos(a);
        float lz = r * Mth.sin(a);
        // This rotates the point about local +x by tilt. At tilt 0 it gives py = dy and pz = lz,
        // so the ring lies in the x-z plane with its thickness along y.
        float py = dy * ct - lz * st;
        float pz = dy * st + lz * ct;
        float x = (cx + lx) * sx;
        float yy = y + py;
        float z = pz;
        m.transformPosition(x / 16f, yy / 16f, z / 16f, P);
        // Rotate the normal the same way about local +x.
        float ny2 = ny * ct - nz * st;
        float nz2 = ny * st + nz * ct;
        // Only the normal's x is mirrored, matching the positions.
        nm.transform(nx * sx, ny2, nz2, N);
        vc.addVertex(P.x, P.y, P.z, argb, u, v, OverlayTexture.NO_OVERLAY, light, N.x, N.y, N.z);
    }

    /**
     * Emits position/UV quads over both side faces of the blade, with UVs
     * derived from the blade-local along and across coordinates.
     * {@code QUADS} order.
     */
    static void sheen(VertexConsumer vc, PoseStack.Pose pose, Shape s, float sx) {
        Matrix4f m = pose.pose();
        int n = s.along.length;
        for (int i = 0; i < n - 1; i++) {
            for (int side = -1; side <= 1; side += 2) {
                float h0 = (s.half != null && s.half[i] >= 0f ? s.half[i]
                        : s.spine * 0.5f * Math.min(1f, Math.abs(s.edge[i] - s.back[i]) / 1.2f + 0.15f)) * side;
                float h1 = (s.half != null && s.half[i + 1] >= 0f ? s.half[i + 1]
                        : s.spine * 0.5f * Math.min(1f, Math.abs(s.edge[i + 1] - s.back[i + 1]) / 1.2f + 0.15f)) * side;
                sheenVertex(vc, m, s, sx, s.along[i], s.back[i], h0);
                sheenVertex(vc, m, s, sx, s.along[i + 1], s.back[i + 1], h1);
                sheenVertex(vc, m, s, sx, s.along[i + 1], s.edge[i + 1], 0f);
                sheenVertex(vc, m, s, sx, s.along[i], s.edge[i], 0f);
            }
        }
    }

    private static void sheenVertex(VertexConsumer vc, Matrix4f m, Shape s, float sx,
            float al, float cr, float th) {
        float x = (s.origin[0] + s.alongAx[0] * al + s.acrossAx[0] * cr + s.thickAx[0] * th) * sx;
        float y = s.origin[1] + s.alongAx[1] * al + s.acrossAx[1] * cr + s.thickAx[1] * th;
        float z = s.origin[2] + s.alongAx[2] * al + s.acrossAx[2] * cr + s.thickAx[2] * th;
        m.transformPosition(x / 16f, y / 16f, z / 16f, P);
        // UVs run diagonally across the blade. For example al = 10 and cr = 2 give u = 0.45 + 0.04
        // = 0.49 and v = 0.1 - 0.12 = -0.02.
        vc.addVertex(P.x, P.y, P.z).setUv(al * 0.045f + cr * 0.02f, cr * 0.05f - al * 0.012f);
    }
}
