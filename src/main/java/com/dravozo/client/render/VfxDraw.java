package com.dravozo.client.render;

import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.core.util.DeterministicRandom;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Immediate-mode primitives for the effects. The colour primitives write position and colour
 * quads (the layout of {@link VfxRenderTypes#SHELL} and {@link VfxRenderTypes#GLOW}) in
 * camera-relative coordinates, so the camera sits at the origin; the boxes write the entity
 * layout. Scratch vectors are shared, so everything here runs on the render thread only.
 */
public final class VfxDraw {

    private static final Vector3f T = new Vector3f();

    /**
     * Unit vectors u and v perpendicular to n and to each other, with u × v along n. For +Y, u is
     * +Z and v is +X.
     */
    public static void basis(Vector3f n, Vector3f u, Vector3f v) {
        // Any axis not nearly parallel to n gives a usable cross product.
        if (Math.abs(n.x) < 0.9f) {
            T.set(1, 0, 0);
        } else {
            T.set(0, 1, 0);
        }
        u.set(T).cross(n).normalize();
        v.set(n).cross(u).normalize();
    }

    /**
     * A quad from a to b, pushed half to either side along w (a unit vector). Nothing is drawn for
     * an alpha of 0.
     */
    public static void ribbon(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, Vector3f w, float half,
                              int r, int g, int bl, int alpha) {
        if (alpha <= 0) {
            return;
        }
        float wx = w.x * half, wy = w.y * half, wz = w.z * half;
        vc.addVertex(m, a.x - wx, a.y - wy, a.z - wz).setColor(r, g, bl, alpha);
        vc.addVertex(m, a.x + wx, a.y + wy, a.z + wz).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x + wx, b.y + wy, b.z + wz).setColor(r, g, bl, alpha);
        vc.addVertex(m, b.x - wx, b.y - wy, b.z - wz).setColor(r, g, bl, alpha);
    }

    /**
     * A soft annulus in the plane of u and v around the centre: thick wide, centred on radius,
     * full alpha on its middle line and none on its edges. The inner edge floors at 0, so a
     * thickness of twice the radius gives a disc brightest halfway out.
     */
    public static void ring(VfxContext ctx, float cx, float cy, float cz, Vector3f u, Vector3f v,
                            float radius, float thick, int segments, int r, int g, int b, float alpha) {
        int a = alpha(alpha);
        if (a <= 0 || segments < 1) {
            return;
        }
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        float r0 = Math.max(0f, radius - thick * 0.5f);
        float r1 = radius + thick * 0.5f;
        float pc = 1f, ps = 0f;
        for (int i = 1; i <= segments; i++) {
            float ang = Mth.TWO_PI * i / segments;
            float c = Mth.cos(ang), s = Mth.sin(ang);
            // Directions of the two edges of this segment.
            float ax = u.x * pc + v.x * ps, ay = u.y * pc + v.y * ps, az = u.z * pc + v.z * ps;
            float bx = u.x * c + v.x * s, by = u.y * c + v.y * s, bz = u.z * c + v.z * s;
            band(vc, m, cx, cy, cz, ax, ay, az, bx, by, bz, r0, radius, r, g, b, 0, a);
            band(vc, m, cx, cy, cz, ax, ay, az, bx, by, bz, radius, r1, r, g, b, a, 0);
            pc = c;
            ps = s;
        }
    }

    private static void band(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float rIn, float rOut, int r, int g, int b, int aIn, int aOut) {
        vc.addVertex(m, cx + ax * rIn, cy + ay * rIn, cz + az * rIn).setColor(r, g, b, aIn);
        vc.addVertex(m, cx + ax * rOut, cy + ay * rOut, cz + az * rOut).setColor(r, g, b, aOut);
        vc.addVertex(m, cx + bx * rOut, cy + by * rOut, cz + bz * rOut).setColor(r, g, b, aOut);
        vc.addVertex(m, cx + bx * rIn, cy + by * rIn, cz + bz * rIn).setColor(r, g, b, aIn);
    }

    /**
     * A soft camera-facing disc of radius size: full alpha at the centre, none at the rim.
     */
    public static void billboard(VfxContext ctx, float cx, float cy, float cz, float size,
                                 int r, int g, int b, float alpha) {
        int a = alpha(alpha);
        if (a <= 0 || size <= 0f) {
            return;
        }
        Vector3f l = ctx.camLeft, up = ctx.camUp;
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        final int n = 12;
        float pc = size, ps = 0f;
        for (int i = 1; i <= n; i++) {
            float ang = Mth.TWO_PI * i / n;
            float c = Mth.cos(ang) * size, s = Mth.sin(ang) * size;
            // Each wedge is a quad with its centre corner doubled.
            vc.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
            vc.addVertex(m, cx + l.x * pc + up.x * ps, cy + l.y * pc + up.y * ps, cz + l.z * pc + up.z * ps)
                    .setColor(r, g, b, 0);
            vc.addVertex(m, cx + l.x * c + up.x * s, cy + l.y * c + up.y * s, cz + l.z * c + up.z * s)
                    .setColor(r, g, b, 0);
            vc.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
            pc = c;
            ps = s;
        }
    }

    /**
     * An ellipsoid of radii rx, ry, rz around the centre, rings × segments quads. Alpha runs from
     * faceAlpha where the surface faces the camera to rimAlpha at the silhouette, so it reads as
     * a bubble.
     */
    public static void shell(VfxContext ctx, float cx, float cy, float cz, float rx, float ry, float rz,
                             int rings, int segments, int r, int g, int b, float faceAlpha, float rimAlpha) {
        if (rings < 1 || segments < 1 || (faceAlpha <= 0.002f && rimAlpha <= 0.002f)) {
            return;
        }
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                shellVertex(vc, m, cx, cy, cz, rx, ry, rz, i, j, rings, segments, r, g, b, faceAlpha, rimAlpha);
                shellVertex(vc, m, cx, cy, cz, rx, ry, rz, i + 1, j, rings, segments, r, g, b, faceAlpha, rimAlpha);
                shellVertex(vc, m, cx, cy, cz, rx, ry, rz, i + 1, j + 1, rings, segments, r, g, b, faceAlpha, rimAlpha);
                shellVertex(vc, m, cx, cy, cz, rx, ry, rz, i, j + 1, rings, segments, r, g, b, faceAlpha, rimAlpha);
            }
        }
    }

    private static void shellVertex(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz,
                                    float rx, float ry, float rz, int i, int j, int rings, int segments,
                                    int r, int g, int b, float faceAlpha, float rimAlpha) {
        float theta = Mth.PI * i / rings;
        float phi = Mth.TWO_PI * j / segments;
        float sx = Mth.sin(theta) * Mth.cos(phi), sy = Mth.cos(theta), sz = Mth.sin(theta) * Mth.sin(phi);
        float px = cx + sx * rx, py = cy + sy * ry, pz = cz + sz * rz;
        // The ellipsoid's normal is the unit-sphere direction divided by the radii.
        T.set(sx / Math.max(rx, 1e-4f), sy / Math.max(ry, 1e-4f), sz / Math.max(rz, 1e-4f)).normalize();
        float dist = Mth.sqrt(px * px + py * py + pz * pz);
        float facing = dist < 1e-4f ? 1f : Math.abs(T.x * px + T.y * py + T.z * pz) / dist;
        vc.addVertex(m, px, py, pz).setColor(r, g, b, alpha(rimAlpha + (faceAlpha - rimAlpha) * facing));
    }

    /** Points in a bolt path of the given depth: 2^depth segments, one more point. */
    public static int boltPointCount(int depth) {
        return (1 << depth) + 1;
    }

    /**
     * A jagged path from the origin to (dx, dy, dz) by midpoint displacement, three floats per
     * point. Each midpoint moves sideways by up to jag times its segment's length; the same seed
     * always gives the same path.
     */
    public static void boltPath(float[] out, float dx, float dy, float dz, int depth, float jag, long seed) {
        int n = 1 << depth;
        DeterministicRandom random = new DeterministicRandom(seed);
        out[0] = 0f;
        out[1] = 0f;
        out[2] = 0f;
        out[n * 3] = dx;
        out[n * 3 + 1] = dy;
        out[n * 3 + 2] = dz;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        float ux = len > 1e-6f ? dx / len : 0f, uy = len > 1e-6f ? dy / len : 0f, uz = len > 1e-6f ? dz / len : 0f;
        for (int step = n; step > 1; step >>= 1) {
            int half = step >> 1;
            for (int a = 0; a < n; a += step) {
                int b = a + step, mid = a + half;
                float ex = out[b * 3] - out[a * 3];
                float ey = out[b * 3 + 1] - out[a * 3 + 1];
                float ez = out[b * 3 + 2] - out[a * 3 + 2];
                float reach = Mth.sqrt(ex * ex + ey * ey + ez * ez) * jag;
                float ox = random.signed(reach), oy = random.signed(reach), oz = random.signed(reach);
                // Only the part across the strike is kept, so the path never doubles back.
                float along = ox * ux + oy * uy + oz * uz;
                out[mid * 3] = out[a * 3] + ex * 0.5f + ox - ux * along;
                out[mid * 3 + 1] = out[a * 3 + 1] + ey * 0.5f + oy - uy * along;
                out[mid * 3 + 2] = out[a * 3 + 2] + ez * 0.5f + oz - uz * along;
            }
        }
    }

    /**
     * A box from (x0, y0, z0) to (x1, y1, z1) in the entity layout, each face showing the
     * tile-sized square at (u, v) of a texW × texH texture.
     */
    public static void texturedBox(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                                   float x0, float y0, float z0, float x1, float y1, float z1,
                                   int u, int v, int tile, int texW, int texH, int argb, int light) {
        float u0 = (float) u / texW, v0 = (float) v / texH;
        float u1 = (float) (u + tile) / texW, v1 = (float) (v + tile) / texH;
        box(vc, pose, normal, x0, y0, z0, x1, y1, z1, u0, v0, u1 - u0, v1 - v0, u1 - u0, v1 - v0, u1 - u0,
                v1 - v0, argb, light);
    }

    /**
     * A box of half-extents hx, hy, hz around the origin whose texture repeats once a block,
     * starting at (u0, v0), so chunks of any size keep the same grain.
     */
    public static void tiledBox(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float hx, float hy, float hz,
                                float u0, float v0, int argb, int light) {
        box(vc, pose, normal, -hx, -hy, -hz, hx, hy, hz, u0, v0, 2 * hz, 2 * hy, 2 * hx, 2 * hy, 2 * hx,
                2 * hz, argb, light);
    }

    /** The six faces, with the UV span of each face pair: X faces, Z faces, Y faces. */
    private static void box(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float u0, float v0, float xfu, float xfv, float zfu, float zfv, float yfu, float yfv,
                            int argb, int light) {
        // Each face runs counter-clockwise seen from outside.
        face(vc, pose, normal, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u0, v0, xfu, xfv, argb, light);
        face(vc, pose, normal, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v0, xfu, xfv, argb, light);
        face(vc, pose, normal, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u0, v0, zfu, zfv, argb, light);
        face(vc, pose, normal, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u0, v0, zfu, zfv, argb, light);
        face(vc, pose, normal, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, u0, v0, yfu, yfv, argb, light);
        face(vc, pose, normal, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, u0, v0, yfu, yfv, argb, light);
    }

    private static void face(VertexConsumer vc, Matrix4f pose, Matrix3f normal, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float du, float dv, int argb, int light) {
        T.set(nx, ny, nz);
        normal.transform(T);
        // a and b are the lower corners, so the texture stands upright on the side faces.
        boxVertex(vc, pose, ax, ay, az, u0, v0 + dv, argb, light);
        boxVertex(vc, pose, bx, by, bz, u0 + du, v0 + dv, argb, light);
        boxVertex(vc, pose, cx, cy, cz, u0 + du, v0, argb, light);
        boxVertex(vc, pose, dx, dy, dz, u0, v0, argb, light);
    }

    private static void boxVertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float u, float v,
                                  int argb, int light) {
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(T.x, T.y, T.z);
    }

    private static int alpha(float alpha) {
        return Mth.clamp((int) (alpha * 255f), 0, 255);
    }

    private VfxDraw() {
    }
}
