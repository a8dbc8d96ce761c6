/*
 * Static helpers that add vertices to a BufferBuilder. vertex packs a single vertex's position,
 * color, texture UV, dissolve and fresnel, heat, palette and emissive values, and normal. strip,
 * ring and cone call it four times per quad. sphere and dome reach it through small helpers that
 * place a vertex at a direction times a radius and reuse that direction as the normal. distortQuad
 * and distortVertex fill the same attribute slots with other data: strength in alpha and a mode in
 * UV2. No method here begins or finishes the buffer, so callers own that step.
 */
package com.dravozo.client.vfx.render;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.util.Mth;

public final class MeshWriter {

    public static final int RING_NORMAL = 0;
    public static final int HEAT_HAZE = 1;
    public static final int GLASS = 2;
    public static final int BAND = 3;

    /**
     * Dissolve and fresnel go through VfxFormat.unit into UV1, and heat and the palette/emissive
     * pair go through VfxFormat.heat and VfxFormat.extra into UV2.
     */
    public static void vertex(BufferBuilder b, float x, float y, float z, int argb, float u, float v, float heat,
            int palette, float emissive, float dissolve, float fresnel, float nx, float ny, float nz) {
        b.addVertex(x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setUv1(VfxFormat.unit(dissolve), VfxFormat.unit(fresnel))
                .setUv2(VfxFormat.heat(heat), VfxFormat.extra(palette, emissive))
                .setNormal(nx, ny, nz);
    }

    /**
     * Builds a ribbon through n points, where every array must hold at least n entries. Each point
     * gets two edge points, and each consecutive pair of points adds one quad, so n = 3 gives 2
     * quads and 8 vertices.
     */
    public static void strip(BufferBuilder b, int n, float[] xs, float[] ys, float[] zs, float[] width, float[] heat,
            float[] alpha, float u0, float du, int rgb, int palette, float emissive) {
        if (n < 2) {
            return;
        }
        float pax = 0.0F;
        float pay = 0.0F;
        float paz = 0.0F;
        float pbx = 0.0F;
        float pby = 0.0F;
        float pbz = 0.0F;
        for (int i = 0; i < n; i++) {
            // Neighbour indices are clamped, so interior points use a central difference and the
            // two ends use a one-sided difference. For example, i = 0 uses points 0 and 1.
            int a = Math.max(0, i - 1);
            int c = Math.min(n - 1, i + 1);
            float tx = xs[c] - xs[a];
            float ty = ys[c] - ys[a];
            float tz = zs[c] - zs[a];
            // Side vector: tangent crossed with the point's position, so the strip faces the origin.
            float sx = ty * zs[i] - tz * ys[i];
            float sy = tz * xs[i] - tx * zs[i];
            float sz = tx * ys[i] - ty * xs[i];
            float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            // There is no side vector when the tangent lies along the position or the point is the
            // origin; the tangent crossed with an axis away from it keeps the width, +Y if it is zero.
            if (len < 1.0E-5F) {
                // The tangent is crossed with the X axis when its Y part dominates, which gives
                // (0, tz, -ty); otherwise it is crossed with Y, which gives (-tz, 0, tx). Example:
                // tangent (0,1,0) at point (0,5,0) gives a zero first side, so the side becomes
                // (0,0,-1) with length 1.
                if (Math.abs(ty) > Math.abs(tx) + Math.abs(tz)) {
                    sx = 0.0F;
                    sy = tz;
                    sz = -ty;
                } else {
                    sx = -tz;
                    sy = 0.0F;
                    sz = tx;
                }
                len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
                if (len < 1.0E-5F) {
                    sx = 0.0F;
                    sy = 1.0F;
                    sz = 0.0F;
                    len = 1.0F;
                }
            }
            // Dividing by len scales the side vector to length width[i], so each edge sits
            // width[i] from the point. Example: width 0.5 and side length 4 give w = 0.125, which
            // is 0.5 each way and 1.0 across.
            float w = width[i] / len;
            float ax = xs[i] + sx * w;
            float ay = ys[i] + sy * w;
            float az = zs[i] + sz * w;
            float bx = xs[i] - sx * w;
            float by = ys[i] - sy * w;
            float bz = zs[i] - sz * w;
            // The first point only seeds the previous edges stored at the loop's end. Every later
            // point closes a quad from the previous edges to its own edges.
            if (i > 0) {
                // The normal points from the point toward the origin. The 1.0E-4 term keeps the
                // divisor above zero, so a point at the origin gets a zero normal.
                float d = Mth.sqrt(xs[i] * xs[i] + ys[i] * ys[i] + zs[i] * zs[i]) + 1.0E-4F;
                float nx = -xs[i] / d;
                float ny = -ys[i] / d;
                float nz = -zs[i] / d;
                int c0 = argb(rgb, alpha[i - 1]);
                int c1 = argb(rgb, alpha[i]);
                // U advances by du per point along the strip, while V is 0 on the plus-side edge
                // and 1 on the minus-side edge. Colour and heat change from the previous point to
                // the current one.
                float ua = u0 + (i - 1) * du;
                float ub = u0 + i * du;
                // The vertex order is previous a, previous b, current b, current a, which goes
                // round the quad. Dissolve and fresnel are always 0 for strips.
                vertex(b, pax, pay, paz, c0, ua, 0.0F, heat[i - 1], palette, emissive, 0.0F, 0.0F, nx, ny, nz);
                vertex(b, pbx, pby, pbz, c0, ua, 1.0F, heat[i - 1], palette, emissive, 0.0F, 0.0F, nx, ny, nz);
                vertex(b, bx, by, bz, c1, ub, 1.0F, heat[i], palette, emissive, 0.0F, 0.0F, nx, ny, nz);
                vertex(b, ax, ay, az, c1, ub, 0.0F, heat[i], palette, emissive, 0.0F, 0.0F, nx, ny, nz);
            }
            pax = ax;
            pay = ay;
            paz = az;
            pbx = bx;
            pby = by;
            pbz = bz;
        }
    }

    /**
     * Builds a flat band of segments quads around the centre, in the plane spanned by u and v. The
     * circle is round only when u and v are perpendicular unit vectors. A segments value of zero
     * or less emits nothing.
     */
    public static void ring(BufferBuilder b, float cx, float cy, float cz, float ux, float uy, float uz, float vx,
            float vy, float vz, float radius, float width, int segments, float u0, float uRepeat, int argb, float heat,
            int palette, float emissive, float dissolve) {
        // The normal is u cross v. It is unit length only for perpendicular unit u and v.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        // The inner radius is clamped at 0, so a width beyond twice the radius fills in to a disc.
        // Example: radius 1 and width 0.4 give r0 = 0.8 and r1 = 1.2.
        float r0 = Math.max(0.0F, radius - width * 0.5F);
        float r1 = radius + width * 0.5F;
        // The previous cos and sin start at angle 0, so segment i spans angle (i-1)/segments to
        // i/segments of a full turn. U runs from u0 to u0 + uRepeat once around.
        float pc = 1.0F;
        float ps = 0.0F;
        for (int i = 1; i <= segments; i++) {
            float a = Mth.TWO_PI * i / segments;
            float c = Mth.cos(a);
            float s = Mth.sin(a);
            float ua = u0 + uRepeat * (i - 1) / segments;
            float ub = u0 + uRepeat * i / segments;
            float dx0 = ux * pc + vx * ps;
            float dy0 = uy * pc + vy * ps;
            float dz0 = uz * pc + vz * ps;
            float dx1 = ux * c + vx * s;
            float dy1 = uy * c + vy * s;
            float dz1 = uz * c + vz * s;
            vertex(b, cx + dx0 * r0, cy + dy0 * r0, cz + dz0 * r0, argb, ua, 0.0F, heat, palette, emissive, dissolve,
                    0.0F, nx, ny, nz);
            vertex(b, cx + dx0 * r1, cy + dy0 * r1, cz + dz0 * r1, argb, ua, 1.0F, heat, palette, emissive, dissolve,
                    0.0F, nx, ny, nz);
            vertex(b, cx + dx1 * r1, cy + dy1 * r1, cz + dz1 * r1, argb, ub, 1.0F, heat, palette, emissive, dissolve,
                    0.0F, nx, ny, nz);
            vertex(b, cx + dx1 * r0, cy + dy1 * r0, cz + dz1 * r0, argb, ub, 0.0F, heat, palette, emissive, dissolve,
                    0.0F, nx, ny, nz);
            pc = c;
            ps = s;
        }
    }

    /**
     * Builds the open side of a cone or truncated cone from base b along direction d for length,
     * with radius r0 at the base and r1 at the tip. No end caps are emitted. Colour, heat and V
     * blend from base to tip across each quad.
     */
    public static void cone(BufferBuilder b, float bx, float by, float bz, float dx, float dy, float dz, float length,
            float r0, float r1, int segments, float u0, float uRepeat, float v0, float vRepeat, int argbBase,
            int argbTip, float heatBase, float heatTip, int palette, float emissive, float dissolve, float fresnel) {
        float ax;
        float ay;
        float az;
        // a is Y cross d, or X cross d when d lies within the 0.9 threshold of Y, which keeps a
        // away from zero length. For a unit d with |dy| < 0.9, dx² + dz² exceeds 0.19, so a is
        // longer than about 0.436 before normalising.
        if (Math.abs(dy) < 0.9F) {
            ax = dz;
            ay = 0.0F;
            az = -dx;
        } else {
            ax = 0.0F;
            ay = -dz;
            az = dy;
        }
        float al = Mth.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        // c = d cross a, so for a unit d the vectors a, c and d form an orthonormal frame for the
        // circle.
        float cx = dy * az - dz * ay;
        float cy = dz * ax - dx * az;
        float cz = dx * ay - dy * ax;
        float tx = bx + dx * length;
        float ty = by + dy * length;
        float tz = bz + dz * length;
        // The normal is the radial direction plus d times slope, which tilts it to stay
        // perpendicular to the slanted side. It is not normalised. Example: r0 = 1, r1 = 0, length
        // 2 give slope 0.5, so radial (1,0,0) with d (0,1,0) gives (1,0.5,0), which is
        // perpendicular to the side (-1,2,0). The 0.001 floor avoids dividing by a zero length.
        float slope = (r0 - r1) / Math.max(0.001F, length);
        float pc = 1.0F;
        float ps = 0.0F;
        for (int i = 1; i <= segments; i++) {
            float a = Mth.TWO_PI * i / segments;
            float c = Mth.cos(a);
            float s = Mth.sin(a);
            float ua = u0 + uRepeat * (i - 1) / segments;
            float ub = u0 + uRepeat * i / segments;
            float ox0 = ax * pc + cx * ps;
            float oy0 = ay * pc + cy * ps;
            float oz0 = az * pc + cz * ps;
            float ox1 = ax * c + cx * s;
            float oy1 = ay * c + cy * s;
            float oz1 = az * c + cz * s;
            vertex(b, bx + ox0 * r0, by + oy0 * r0, bz + oz0 * r0, argbBase, ua, v0, heatBase, palette, emissive,
                    dissolve, fresnel, ox0 + dx * slope, oy0 + dy * slope, oz0 + dz * slope);
            vertex(b, tx + ox0 * r1, ty + oy0 * r1, tz + oz0 * r1, argbTip, ua, v0 + vRepeat, heatTip, palette,
                    emissive, dissolve, fresnel, ox0 + dx * slope, oy0 + dy * slope, oz0 + dz * slope);
            vertex(b, tx + ox1 * r1, ty + oy1 * r1, tz + oz1 * r1, argbTip, ub, v0 + vRepeat, heatTip, palette,
                    emissive, dissolve, fresnel, ox1 + dx * slope, oy1 + dy * slope, oz1 + dz * slope);
            vertex(b, bx + ox1 * r0, by + oy1 * r0, bz + oz1 * r0, argbBase, ub, v0, heatBase, palette, emissive,
                    dissolve, fresnel, ox1 + dx * slope, oy1 + dy * slope, oz1 + dz * slope);
            pc = c;
            ps = s;
        }
    }

    /**
     * Builds a full sphere from rings latitude bands by segments longitude slices, which is rings
     * × segments quads. For example, 8 × 16 gives 128 quads and 512 vertices. The bands start at
     * the +Y pole.
     */
    public static void sphere(BufferBuilder b, float cx, float cy, float cz, float radius, int rings, int segments,
            float u0, float v0, float uRepeat, int argb, float heat, int palette, float emissive, float dissolve,
            float fresnel) {
        for (int r = 0; r < rings; r++) {
            // At the poles the sine is 0, so two vertices of each edge quad meet and that quad
            // reduces to a triangle.
            float t0 = Mth.PI * r / rings;
            float t1 = Mth.PI * (r + 1) / rings;
            float y0 = Mth.cos(t0);
            float y1 = Mth.cos(t1);
            float s0 = Mth.sin(t0);
            float s1 = Mth.sin(t1);
            for (int i = 0; i < segments; i++) {
                float a0 = Mth.TWO_PI * i / segments;
                float a1 = Mth.TWO_PI * (i + 1) / segments;
                float c0 = Mth.cos(a0);
                float n0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float n1 = Mth.sin(a1);
                float ua = u0 + uRepeat * i / segments;
                float ub = u0 + uRepeat * (i + 1) / segments;
                // V covers exactly one unit from v0 across all rings, since sphere has no V
                // repeat.
                float va = v0 + (float) r / rings;
                float vb = v0 + (float) (r + 1) / rings;
                sv(b, cx, cy, cz, radius, c0 * s0, y0, n0 * s0, argb, ua, va, heat, palette, emissive, dissolve, fresnel);
                sv(b, cx, cy, cz, radius, c0 * s1, y1, n0 * s1, argb, ua, vb, heat, palette, emissive, dissolve, fresnel);
                sv(b, cx, cy, cz, radius, c1 * s1, y1, n1 * s1, argb, ub, vb, heat, palette, emissive, dissolve, fresnel);
                sv(b, cx, cy, cz, radius, c1 * s0, y0, n1 * s0, argb, ub, va, heat, palette, emissive, dissolve, fresnel);
            }
        }
    }

    /**
     * Builds a spherical cap around axis a out to maxAngle from it. maxAngle of half PI gives a
     * hemisphere and PI gives a full sphere. The vertices lie at the radius only when a is unit
     * length.
     */
    public static void dome(BufferBuilder b, float cx, float cy, float cz, float ax, float ay, float az, float radius,
            float maxAngle, int rings, int segments, float u0, float v0, float uRepeat, float vRepeat, int argb, float heat,
            int palette, float emissive, float dissolve, float fresnel) {
        float ex;
        float ey;
        float ez;
        // The perpendicular vector is built the same way as in cone. f = a cross e then completes
        // the frame, so each direction is a·cos(t) + (e·cos(p) + f·sin(p))·sin(t).
        if (Math.abs(ay) < 0.9F) {
            ex = az;
            ey = 0.0F;
            ez = -ax;
        } else {
            ex = 0.0F;
            ey = -az;
            ez = ay;
        }
        float el = Mth.sqrt(ex * ex + ey * ey + ez * ez);
        ex /= el;
        ey /= el;
        ez /= el;
        float fx = ay * ez - az * ey;
        float fy = az * ex - ax * ez;
        float fz = ax * ey - ay * ex;
        for (int r = 0; r < rings; r++) {
            float t0 = maxAngle * r / rings;
            float t1 = maxAngle * (r + 1) / rings;
            float c0 = Mth.cos(t0);
            float s0 = Mth.sin(t0);
            float c1 = Mth.cos(t1);
            float s1 = Mth.sin(t1);
            // Unlike sphere, V is scaled by vRepeat across the rings.
            float va = v0 + vRepeat * r / rings;
            float vb = v0 + vRepeat * (r + 1) / rings;
            for (int i = 0; i < segments; i++) {
                float p0 = Mth.TWO_PI * i / segments;
                float p1 = Mth.TWO_PI * (i + 1) / segments;
                float q0 = Mth.cos(p0);
                float w0 = Mth.sin(p0);
                float q1 = Mth.cos(p1);
                float w1 = Mth.sin(p1);
                float ua = u0 + uRepeat * i / segments;
                float ub = u0 + uRepeat * (i + 1) / segments;
                capVertex(b, cx, cy, cz, radius, ax * c0 + (ex * q0 + fx * w0) * s0,
                        ay * c0 + (ey * q0 + fy * w0) * s0, az * c0 + (ez * q0 + fz * w0) * s0, argb, ua, va, heat,
                        palette, emissive, dissolve, fresnel);
                capVertex(b, cx, cy, cz, radius, ax * c1 + (ex * q0 + fx * w0) * s1,
                        ay * c1 + (ey * q0 + fy * w0) * s1, az * c1 + (ez * q0 + fz * w0) * s1, argb, ua, vb, heat,
                        palette, emissive, dissolve, fresnel);
                capVertex(b, cx, cy, cz, radius, ax * c1 + (ex * q1 + fx * w1) * s1,
                        ay * c1 + (ey * q1 + fy * w1) * s1, az * c1 + (ez * q1 + fz * w1) * s1, argb, ub, vb, heat,
                        palette, emissive, dissolve, fresnel);
                capVertex(b, cx, cy, cz, radius, ax * c0 + (ex * q1 + fx * w1) * s0,
                        ay * c0 + (ey * q1 + fy * w1) * s0, az * c0 + (ez * q1 + fz * w1) * s0, argb, ub, va, heat,
                        palette, emissive, dissolve, fresnel);
            }
        }
    }

    /**
     * The direction is used both as the offset and as the normal, so it must be unit length for
     * the vertex to sit at distance r.
     */
    private static void capVertex(BufferBuilder b, float cx, float cy, float cz, float r, float nx, float ny, float nz,
            int argb, float u, float v, float heat, int palette, float emissive, float dissolve, float fresnel) {
        vertex(b, cx + nx * r, cy + ny * r, cz + nz * r, argb, u, v, heat, palette, emissive, dissolve, fresnel, nx, ny, nz);
    }

    private static void sv(BufferBuilder b, float cx, float cy, float cz, float r, float nx, float ny, float nz,
            int argb, float u, float v, float heat, int palette, float emissive, float dissolve, float fresnel) {
        vertex(b, cx + nx * r, cy + ny * r, cz + nz * r, argb, u, v, heat, palette, emissive, dissolve, fresnel, nx, ny, nz);
    }

    /**
     * Emits one quad centred on the point, with half-size size along each of its two axes. flat
     * uses the world X and Z axes, and otherwise it uses the negated l vector and the up vector.
     * The mode goes into the first UV2 component and the normal is fixed at +Y.
     */
    public static void distortQuad(BufferBuilder b, float x, float y, float z, float size, float strength, int mode,
            boolean flat, float lx, float ly, float lz, float upx, float upy, float upz, float u0, float v0, float u1,
            float v1, float noiseU, float noiseV) {
        float ax;
        float ay;
        float az;
        float bx;
        float by;
        float bz;
        if (flat) {
            ax = size;
            ay = 0.0F;
            az = 0.0F;
            bx = 0.0F;
            by = 0.0F;
            bz = size;
        } else {
            ax = -lx * size;
            ay = -ly * size;
            az = -lz * size;
            bx = upx * size;
            by = upy * size;
            bz = upz * size;
        }
        // RGB is white and alpha holds strength truncated and clamped to 0..255, so strength 0.5
        // gives 127.
        int argb = Mth.clamp((int) (strength * 255.0F), 0, 255) << 24 | 0x00FFFFFF;
        // The fractional part is scaled by 0.75, so the base lies in [0, 0.75) and the +0.25
        // corner stays below 1. Example: 2.4 gives 0.3 and 0.55, and -0.4 gives 0.45 and 0.7.
        noiseU = (noiseU - Mth.floor(noiseU)) * 0.75F;
        noiseV = (noiseV - Mth.floor(noiseV)) * 0.75F;
        dv(b, x - ax - bx, y - ay - by, z - az - bz, argb, u0, v1, noiseU, noiseV, mode);
        dv(b, x + ax - bx, y + ay - by, z + az - bz, argb, u1, v1, noiseU + 0.25F, noiseV, mode);
        dv(b, x + ax + bx, y + ay + by, z + az + bz, argb, u1, v0, noiseU + 0.25F, noiseV + 0.25F, mode);
        dv(b, x - ax + bx, y - ay + by, z - az + bz, argb, u0, v0, noiseU, noiseV + 0.25F, mode);
    }

    /**
     * The noise coordinates go through VfxFormat.unit into UV1.
     */
    private static void dv(BufferBuilder b, float x, float y, float z, int argb, float u, float v, float nu, float nv,
            int mode) {
        b.addVertex(x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setUv1(VfxFormat.unit(nu), VfxFormat.unit(nv))
                .setUv2(mode, 0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Adds a single vertex, so callers must group these calls into whole primitives themselves. U
     * is fixed at 0.5 and blue stays 0.
     */
    public static void distortVertex(BufferBuilder b, float x, float y, float z, float ox, float oy, float strength,
            float v, int mode) {
        // Offset in [-1, 1] is packed into the red and green channels, strength into alpha.
        int r = Mth.clamp((int) ((ox * 0.5F + 0.5F) * 255.0F), 0, 255);
        int g = Mth.clamp((int) ((oy * 0.5F + 0.5F) * 255.0F), 0, 255);
        int argb = Mth.clamp((int) (strength * 255.0F), 0, 255) << 24 | r << 16 | g << 8;
        b.addVertex(x, y, z)
                .setColor(argb)
                .setUv(0.5F, v)
                .setUv1(0, 0)
                .setUv2(mode, 0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Alpha is rounded to the nearest step and clamped, so 0.5 gives 128 (127.5 + 0.5). Any top
     * byte in rgb is dropped.
     */
    public static int argb(int rgb, float alpha) {
        return Mth.clamp((int) (alpha * 255.0F + 0.5F), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    private MeshWriter() {
    }
}
