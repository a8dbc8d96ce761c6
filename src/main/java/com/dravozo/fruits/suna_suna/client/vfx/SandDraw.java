/*
 * Static helpers that write world-space sand-effect geometry as quads (four vertices each) into
 * the frame's mesh buffers through MeshWriter. Every position passes through the frame's rx/ry/rz
 * first, and lit surfaces get a grey factor from shade that SandCinematic.scale multiplies into
 * the colour. The methods that fetch their own buffer with f.mesh(...) return early when
 * f.allowMesh() is false. The quad variants instead take a BufferBuilder the caller already holds
 * and do no such check. stream shares one set of static scratch arrays across all calls.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Holds only static methods and constants, and the private constructor blocks instances.
 */
public final class SandDraw {

    /**
     * Upper bound on sections per stream call, because the scratch arrays below have this fixed
     * size.
     */
    private static final int MAX = 256;
    /**
     * Scratch space for the frame-relative section positions in stream. It is shared by every
     * call, so each call overwrites what the previous one left.
     */
    private static final float[] XS = new float[MAX];
    private static final float[] YS = new float[MAX];
    private static final float[] ZS = new float[MAX];
    /**
     * Passed to MeshWriter.strip as its heat argument and filled with -1 once, so every section of
     * every stream gets the same value.
     */
    private static final float[] HEAT = new float[MAX];
    static {
        Arrays.fill(HEAT, -1f);
    }

    private SandDraw() {}

    /**
     * Constant world-light shade: ambient + a touch of skylight + normal vs one
     * fixed direction. Returns a grey multiplier — scale each channel by it.
     */
    public static float shade(float nx, float ny, float nz) {
        // Dot product of the normal with the fixed direction (LX, LY, LZ), whose length is about
        // 0.997.
        float d = nx * LX + ny * LY + nz * LZ;
        // A normal of (0,1,0) gives d = 0.86 and a result of 0.66 + 0.258 + 0.04 = 0.958. A normal
        // of (0,-1,0) gives d clamped to 0 and a result of 0.62. The factor therefore stays within
        // about 0.62 to 1.0.
        return 0.66f + 0.30f * Math.max(0f, d) + 0.04f * ny;
    }

    /**
     * These are compile-time constants, so shade can use them even though they are declared after
     * it.
     */
    private static final float LX = -0.32f, LY = 0.86f, LZ = 0.39f;

    /** Vertex mode id passed to {@link MeshWriter#vertex} for the dissolvable quads. */
    public static final int PLAIN = 3;

    /** A 2-D strip in the sand-stream buffer. */
    public static void stream(VfxFrame f, int n,
                              double[] px, double[] py, double[] pz,
                              float[] halfWidth, float[] alpha,
                              float u0, float du, int rgb) {
        stream(f, MeshTex.SAND_STREAM, n, px, py, pz, halfWidth, alpha, u0, du, rgb);
    }

    /** The 2-D strip into an explicit shader buffer. */
    public static void stream(VfxFrame f, MeshTex tex, int n,
                              double[] px, double[] py, double[] pz,
                              float[] halfWidth, float[] alpha,
                              float u0, float du, int rgb) {
        // Any sections past 256 are dropped silently. halfWidth and alpha are still read only for
        // the first n entries.
        n = Math.min(n, MAX);
        // A strip needs at least two sections. With n of 0 or 1 nothing is drawn and the scratch
        // arrays keep their old contents.
        if (n < 2 || !f.allowMesh()) return;
        for (int i = 0; i < n; i++) {
            // Only positions are converted to frame-relative form. Widths, alphas and UVs are
            // passed through unchanged.
            XS[i] = f.rx(px[i]); YS[i] = f.ry(py[i]); ZS[i] = f.rz(pz[i]);
        }
        // Only the first n entries of XS/YS/ZS are valid; entries beyond n may still hold
        // positions from an earlier, longer stream.
        MeshWriter.strip(f.mesh(tex), n, XS, YS, ZS, halfWidth, HEAT, alpha,
                u0, du, rgb, 0, 0f);
    }

    /** A strip of flat-shaded bands, one quad per pair of adjacent sections. */
    public static void band(VfxFrame f, MeshTex tex, int n,
                            double[] px, double[] py, double[] pz,
                            float[] ax, float[] ay, float[] az,
                            float[] halfWidth, float[] alpha,
                            float u0, float du, int rgb, boolean shaded) {
        band(f, tex, n, px, py, pz, ax, ay, az, halfWidth, alpha, null, u0, du, rgb, shaded);
    }

    public static void band(VfxFrame f, MeshTex tex, int n,
                            double[] px, double[] py, double[] pz,
                            float[] ax, float[] ay, float[] az,
                            float[] halfWidth, float[] alpha,
                            @Nullable float[] bright,
                            float u0, float du, int rgb, boolean shaded) {
        // There is no MAX clamp here because no scratch arrays are used. The caller's arrays must
        // hold at least n entries.
        if (n < 2 || !f.allowMesh()) return;
        BufferBuilder b = f.mesh(tex);
        // Emits n - 1 quads, one between each section i and the next.
        for (int i = 0; i + 1 < n; i++) {
            // With bright, the quad's colour is scaled by the mean brightness of its two sections:
            // bright 0.8 and 0.6 scale rgb by 0.7.
            int c = bright == null ? rgb : SandCinematic.scale(rgb, (bright[i] + bright[i + 1]) * 0.5f);
            // The quad's u range runs from u0 + i*du to u0 + (i+1)*du. With u0 = 0 and du = 0.25,
            // quad 2 spans 0.5 to 0.75.
            band(b, f,
                    px[i], py[i], pz[i], ax[i], ay[i], az[i], halfWidth[i], alpha[i],
                    px[i + 1], py[i + 1], pz[i + 1], ax[i + 1], ay[i + 1], az[i + 1],
                    halfWidth[i + 1], alpha[i + 1], u0 + i * du, u0 + (i + 1) * du, c, shaded);
        }
    }

    /**
     * Emit one band quad between two sections; the normal is turned toward the
     * camera and, when {@code shaded}, fed through {@link #shade}.
     */
    private static void band(BufferBuilder b, VfxFrame f,
                             double x0, double y0, double z0, float ax0, float ay0, float az0,
                             float w0, float a0, double x1, double y1, double z1,
                             float ax1, float ay1, float az1, float w1, float a1,
                             float ua, float ub, int rgb, boolean shaded) {
        // Both section centres are moved into frame-relative space, so the later facing test
        // measures against the origin of that space.
        float rx0 = f.rx(x0), ry0 = f.ry(y0), rz0 = f.rz(z0);
        float rx1 = f.rx(x1), ry1 = f.ry(y1), rz1 = f.rz(z1);
        // The tangent runs from the near section to the far section. Its cross product with the
        // near section's width axis gives a normal across the band.
        float tx = rx1 - rx0, ty = ry1 - ry0, tz = rz1 - rz0;
        float nx = ty * az0 - tz * ay0;
        float ny = tz * ax0 - tx * az0;
        float nz = tx * ay0 - ty * ax0;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // If the tangent and the axis are parallel or zero, the cross product vanishes and the
        // band falls back to a +Y normal.
        if (nl < 1e-6f) { nx = 0f; ny = 1f; nz = 0f; }
        else { nx /= nl; ny /= nl; nz /= nl; }
        // The dot product with the vector from the near centre to the origin is negative when the
        // normal points away, so the normal is flipped. Without the flip, back-facing bands would
        // come out darker.
        if (nx * -rx0 + ny * -ry0 + nz * -rz0 < 0f) { nx = -nx; ny = -ny; nz = -nz; }
        // Unshaded bands keep rgb as it is. Only the alpha differs between the two ends.
        int c = shaded ? SandCinematic.scale(rgb, shade(nx, ny, nz)) : rgb;
        int c0 = MeshWriter.argb(c, a0), c1 = MeshWriter.argb(c, a1);
        // Corners run minus-near, plus-near, plus-far, minus-far, each offset by the section's
        // axis times its half-width. v is 1 on the minus side and 0 on the plus side.
        MeshWriter.vertex(b, rx0 - ax0 * w0, ry0 - ay0 * w0, rz0 - az0 * w0, c0, ua, 1f, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, rx0 + ax0 * w0, ry0 + ay0 * w0, rz0 + az0 * w0, c0, ua, 0f, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, rx1 + ax1 * w1, ry1 + ay1 * w1, rz1 + az1 * w1, c1, ub, 0f, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, rx1 - ax1 * w1, ry1 - ay1 * w1, rz1 - az1 * w1, c1, ub, 1f, -1f, 0, 0, 0, 0, nx, ny, nz);
    }

    /**
     * Emit one flat-shaded quad from explicit corners ({@code pa, pb} the near
     * edge, {@code pc, pd} the far edge). The constant per-quad normal from its
     * diagonals is turned toward the camera, shaded via {@link #shade} and
     * multiplied into {@code rgb}.
     */
    public static void quad(BufferBuilder b, VfxFrame f,
                            double[] pa, double[] pb, double[] pc, double[] pd,
                            float u0, float v0, float u1, float v1,
                            int rgb, float alphaAB, float alphaCD) {
        // Corners are expected in perimeter order a, b, c, d, so that a-c and b-d are the
        // diagonals used for the normal.
        float ax = f.rx(pa[0]), ay = f.ry(pa[1]), az = f.rz(pa[2]);
        float bx = f.rx(pb[0]), by = f.ry(pb[1]), bz = f.rz(pb[2]);
        float cx = f.rx(pc[0]), cy = f.ry(pc[1]), cz = f.rz(pc[2]);
        float dx = f.rx(pd[0]), dy = f.ry(pd[1]), dz = f.rz(pd[2]);
        // Normal from the quad's two diagonals; degenerate (collapsed cell) → skip.
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        // The cross product of the two diagonals is perpendicular to both of them, which gives one
        // normal for the whole quad even when it is not planar.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // When both diagonals are parallel or the cell has collapsed, nothing is written. The
        // caller's buffer then gets no vertices for this quad.
        if (nl < 1e-6f) return;
        nx /= nl; ny /= nl; nz /= nl;
        // Flips the normal toward the frame origin so the shade does not depend on the order the
        // caller gave the corners in.
        if (nx * -ax + ny * -ay + nz * -az < 0f) { nx = -nx; ny = -ny; nz = -nz; }
        int col = SandCinematic.scale(rgb, shade(nx, ny, nz));
        int cAB = MeshWriter.argb(col, alphaAB), cCD = MeshWriter.argb(col, alphaCD);
        // Near edge (a, b) gets alphaAB, far edge (c, d) gets alphaCD.
        MeshWriter.vertex(b, ax, ay, az, cAB, u0, v0, -1f, 0, 0f, 0f, 0f, nx, ny, nz);
        // UVs run a = (u0, v0), b = (u1, v0), c = (u1, v1), d = (u0, v1).
        MeshWriter.vertex(b, bx, by, bz, cAB, u1, v0, -1f, 0, 0f, 0f, 0f, nx, ny, nz);
        MeshWriter.vertex(b, cx, cy, cz, cCD, u1, v1, -1f, 0, 0f, 0f, 0f, nx, ny, nz);
        MeshWriter.vertex(b, dx, dy, dz, cCD, u0, v1, -1f, 0, 0f, 0f, 0f, nx, ny, nz);
    }

    /** {@link #quad} with an explicit per-vertex dissolve value. */
    public static void quadD(BufferBuilder b, VfxFrame f,
                             double[] pa, double[] pb, double[] pc, double[] pd,
                             float u0, float v0, float u1, float v1, int rgb,
                             float alphaAB, float alphaCD,
                             float da, float db, float dc, float dd) {
        // Same geometry, normal and shading as quad. Only the mode slot and the per-vertex
        // dissolve argument differ.
        float ax = f.rx(pa[0]), ay = f.ry(pa[1]), az = f.rz(pa[2]);
        float bx = f.rx(pb[0]), by = f.ry(pb[1]), bz = f.rz(pb[2]);
        float cx = f.rx(pc[0]), cy = f.ry(pc[1]), cz = f.rz(pc[2]);
        float dx = f.rx(pd[0]), dy = f.ry(pd[1]), dz = f.rz(pd[2]);
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6f) return;
        nx /= nl; ny /= nl; nz /= nl;
        if (nx * -ax + ny * -ay + nz * -az < 0f) { nx = -nx; ny = -ny; nz = -nz; }
        int col = SandCinematic.scale(rgb, shade(nx, ny, nz));
        int cAB = MeshWriter.argb(col, alphaAB), cCD = MeshWriter.argb(col, alphaCD);
        // Each vertex carries PLAIN in the mode slot and its own dissolve value (da to dd), where
        // quad passes 0 for both.
        MeshWriter.vertex(b, ax, ay, az, cAB, u0, v0, -1f, PLAIN, 0f, da, 0f, nx, ny, nz);
        MeshWriter.vertex(b, bx, by, bz, cAB, u1, v0, -1f, PLAIN, 0f, db, 0f, nx, ny, nz);
        MeshWriter.vertex(b, cx, cy, cz, cCD, u1, v1, -1f, PLAIN, 0f, dc, 0f, nx, ny, nz);
        MeshWriter.vertex(b, dx, dy, dz, cCD, u0, v1, -1f, PLAIN, 0f, dd, 0f, nx, ny, nz);
    }

    /**
     * One camera-facing sprite from the animated atlas, cross-fading between
     * adjacent animation frames.
     */
    public static void billboard(VfxFrame f, VfxSprites.Sprite sprite, float frame,
                                 double x, double y, double z,
                                 float size, float rotation, int rgb, float alpha) {
        // Alphas of 0.01 or below are treated as invisible and emit nothing.
        if (alpha <= 0.01f || !f.allowMesh()) return;
        BufferBuilder b = f.mesh(MeshTex.ATLAS);
        float cx = f.rx(x), cy = f.ry(y), cz = f.rz(z);
        // c and s are the cosine and sine of the rotation scaled by half the size, so the
        // half-extent vectors below have length h when left and up are unit and orthogonal.
        float h = size * 0.5f, c = Mth.cos(rotation) * h, s = Mth.sin(rotation) * h;
        // The frame's left vector is negated to get the right-hand direction on screen.
        float rx = -f.left.x, ry = -f.left.y, rz = -f.left.z;
        float ux = f.up.x, uy = f.up.y, uz = f.up.z;
        // a and b are the right and up vectors rotated by the angle. The corners sit at the centre
        // plus or minus a, plus or minus b.
        float ax = rx * c + ux * s, ay = ry * c + uy * s, az = rz * c + uz * s;
        float bx = -rx * s + ux * c, by = -ry * s + uy * c, bz = -rz * s + uz * c;
        // Blend the current frame into the next by the fractional part of frame.
        int frames = sprite.frames(), baseFrame = Mth.floor(frame);
        // k is the fractional part of the frame. For frame 3.25: baseFrame is 3 and k is 0.25.
        float k = frame - baseFrame;
        // floorMod wraps both indices into range, so sprite.frames() must be positive. With 8
        // frames, frame 7.5 blends frames 7 and 0, and frame -0.5 blends frames 7 and 0 as well.
        int[] fr = {Math.floorMod(baseFrame, frames), Math.floorMod(baseFrame + 1, frames)};
        // The two copies' alphas add up to alpha: for k = 0.25 they are 0.75 and 0.25 of it.
        float[] al = {alpha * (1f - k), alpha * k};
        // The normal points back along the view direction. Billboards are not passed through
        // shade.
        float nx = -f.look.x, ny = -f.look.y, nz = -f.look.z;
        for (int i = 0; i < 2; i++) {
            // A whole-number frame gives k = 0, so the second copy is skipped and only one quad is
            // drawn.
            if (al[i] <= 0.01f) continue;
            float u0 = sprite.frameU(fr[i]), v0 = sprite.frameV(fr[i]);
            float u1 = u0 + sprite.cellU(), v1 = v0 + sprite.cellV();
            int col = MeshWriter.argb(rgb, al[i]);
            // The bottom corners take v1 and the top corners v0, matching an atlas whose v grows
            // downward within a cell.
            MeshWriter.vertex(b, cx - ax - bx, cy - ay - by, cz - az - bz, col, u0, v1, -1f, 0, 0, 0, 0, nx, ny, nz);
            MeshWriter.vertex(b, cx + ax - bx, cy + ay - by, cz + az - bz, col, u1, v1, -1f, 0, 0, 0, 0, nx, ny, nz);
            MeshWriter.vertex(b, cx + ax + bx, cy + ay + by, cz + az + bz, col, u1, v0, -1f, 0, 0, 0, 0, nx, ny, nz);
            MeshWriter.vertex(b, cx - ax + bx, cy - ay + by, cz - az + bz, col, u0, v0, -1f, 0, 0, 0, 0, nx, ny, nz);
        }
    }

    /** Emit one flat-shaded quad from explicit corners with a per-corner UV. */
    public static void quad4(BufferBuilder b, VfxFrame f,
                             double[] pa, double[] pb, double[] pc, double[] pd,
                             float ua, float va, float ub, float vb,
                             float uc, float vc, float ud, float vd,
                             int rgb, float alphaAB, float alphaCD) {
        // Same normal and shading as quad, but each corner has its own UV, which allows cells that
        // are skewed or rotated in texture space.
        float ax = f.rx(pa[0]), ay = f.ry(pa[1]), az = f.rz(pa[2]);
        float bx = f.rx(pb[0]), by = f.ry(pb[1]), bz = f.rz(pb[2]);
        float cx = f.rx(pc[0]), cy = f.ry(pc[1]), cz = f.rz(pc[2]);
        float dx = f.rx(pd[0]), dy = f.ry(pd[1]), dz = f.rz(pd[2]);
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate cell writes nothing, just as in quad.
        if (nl < 1e-6f) return;
        nx /= nl; ny /= nl; nz /= nl;
        if (nx * -ax + ny * -ay + nz * -az < 0f) { nx = -nx; ny = -ny; nz = -nz; }
        int col = SandCinematic.scale(rgb, shade(nx, ny, nz));
        int cAB = MeshWriter.argb(col, alphaAB), cCD = MeshWriter.argb(col, alphaCD);
        // Corners a and b share alphaAB and c and d share alphaCD, while each corner keeps its own
        // UV.
        MeshWriter.vertex(b, ax, ay, az, cAB, ua, va, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, bx, by, bz, cAB, ub, vb, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, cx, cy, cz, cCD, uc, vc, -1f, 0, 0, 0, 0, nx, ny, nz);
        MeshWriter.vertex(b, dx, dy, dz, cCD, ud, vd, -1f, 0, 0, 0, 0, nx, ny, nz);
    }

    /** {@link #quad4} with an explicit dissolve value per edge. */
    public static void quad4D(BufferBuilder b, VfxFrame f,
                              double[] pa, double[] pb, double[] pc, double[] pd,
                              float ua, float va, float ub, float vb,
                              float uc, float vc, float ud, float vd,
                              int rgb, float alphaAB, float alphaCD,
                              float dissolveAB, float dissolveCD) {
        // quad4 geometry with the PLAIN mode and one dissolve value per edge instead of per
        // corner.
        float ax = f.rx(pa[0]), ay = f.ry(pa[1]), az = f.rz(pa[2]);
        float bx = f.rx(pb[0]), by = f.ry(pb[1]), bz = f.rz(pb[2]);
        float cx = f.rx(pc[0]), cy = f.ry(pc[1]), cz = f.rz(pc[2]);
        float dx = f.rx(pd[0]), dy = f.ry(pd[1]), dz = f.rz(pd[2]);
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6f) return;
        nx /= nl; ny /= nl; nz /= nl;
        if (nx * -ax + ny * -ay + nz * -az < 0f) { nx = -nx; ny = -ny; nz = -nz; }
        int col = SandCinematic.scale(rgb, shade(nx, ny, nz));
        int cAB = MeshWriter.argb(col, alphaAB), cCD = MeshWriter.argb(col, alphaCD);
        // a and b both get dissolveAB, and c and d both get dissolveCD.
        MeshWriter.vertex(b, ax, ay, az, cAB, ua, va, -1f, PLAIN, 0, dissolveAB, 0, nx, ny, nz);
        MeshWriter.vertex(b, bx, by, bz, cAB, ub, vb, -1f, PLAIN, 0, dissolveAB, 0, nx, ny, nz);
        MeshWriter.vertex(b, cx, cy, cz, cCD, uc, vc, -1f, PLAIN, 0, dissolveCD, 0, nx, ny, nz);
        MeshWriter.vertex(b, dx, dy, dz, cCD, ud, vd, -1f, PLAIN, 0, dissolveCD, 0, nx, ny, nz);
    }

    /**
     * A quad with explicit per-vertex colours, UVs and dissolve values; the
     * colours are used as given, without shading.
     */
    public static void quadC(BufferBuilder b, VfxFrame f,
                             double[] pa, double[] pb, double[] pc, double[] pd,
                             float ua, float va, float ub, float vb,
                             float uc, float vc, float ud, float vd,
                             int ca, int cb, int cc, int cd, float da, float db, float dc, float dd) {
        // There is no normal or degeneracy test, so four vertices are always written, even for a
        // collapsed cell.
        float ax = f.rx(pa[0]), ay = f.ry(pa[1]), az = f.rz(pa[2]);
        float bx = f.rx(pb[0]), by = f.ry(pb[1]), bz = f.rz(pb[2]);
        float cx = f.rx(pc[0]), cy = f.ry(pc[1]), cz = f.rz(pc[2]);
        float dx = f.rx(pd[0]), dy = f.ry(pd[1]), dz = f.rz(pd[2]);
        // Unshaded vertex colours with a fixed +Y normal.
        MeshWriter.vertex(b, ax, ay, az, ca, ua, va, -1f, PLAIN, 0, da, 0, 0, 1f, 0);
        // The colours ca to cd go straight to the buffer, so they must already include alpha.
        // MeshWriter.argb is not applied here.
        MeshWriter.vertex(b, bx, by, bz, cb, ub, vb, -1f, PLAIN, 0, db, 0, 0, 1f, 0);
        MeshWriter.vertex(b, cx, cy, cz, cc, uc, vc, -1f, PLAIN, 0, dc, 0, 0, 1f, 0);
        MeshWriter.vertex(b, dx, dy, dz, cd, ud, vd, -1f, PLAIN, 0, dd, 0, 0, 1f, 0);
    }

    /**
     * A shaded UV sphere of radius {@code r} around the axis {@code (ax,ay,az)},
     * scaled along that axis by {@code squash}.
     */
    public static void sphere(VfxFrame f, MeshTex tex, double cx, double cy, double cz,
                              float r, float ax, float ay, float az, float squash,
                              float u0, float uRepeat, float v0, float vRepeat,
                              int rgb, float alpha, int rings, int segments) {
        sphere(f, tex, cx, cy, cz, r, ax, ay, az, squash, u0, uRepeat, v0, vRepeat,
                rgb, alpha, rings, segments, false, (float) Math.PI);
    }

    /** A UV sphere (or capped shell when {@code cap < PI}). {@code meridian} swaps
     *  the UV layout so u runs along the polar angle and v around the axis. */
    public static void sphere(VfxFrame f, MeshTex tex, double cx, double cy, double cz,
                              float r, float ax, float ay, float az, float squash,
                              float u0, float uRepeat, float v0, float vRepeat,
                              int rgb, float alpha, int rings, int segments,
                              boolean meridian, float cap) {
        // The sphere fetches its own buffer, so only this method checks allowMesh.
        if (!f.allowMesh()) return;
        // frame basis e1/e2 around the sphere axis (ax,ay,az)
        float ex, ey, ez;
        // Picks a vector perpendicular to the axis. (az, 0, -ax) is zero when the axis is close to
        // Y, so in that case it switches to (0, -az, ay).
        if (Math.abs(ay) < 0.9f) { ex = az; ey = 0; ez = -ax; } else { ex = 0; ey = -az; ez = ay; }
        // Normalises e. An all-zero axis would divide by zero here.
        float el = Mth.sqrt(ex * ex + ey * ey + ez * ez); ex /= el; ey /= el; ez /= el;
        // g = axis × e completes the basis. It has the axis's length, so the basis is orthonormal
        // only for a unit axis.
        float gx = ay * ez - az * ey, gy = az * ex - ax * ez, gz = ax * ey - ay * ex;
        // Only the centre is converted to frame-relative form. The axis and basis are directions
        // and are used as given.
        float ox = f.rx(cx), oy = f.ry(cy), oz = f.rz(cz);
        BufferBuilder b = f.mesh(tex);
        float pi = (float) Math.PI;
        // Writes rings × segments quads. A zero or negative count writes nothing.
        for (int ri = 0; ri < rings; ri++) {
            // The polar angle steps from 0 to cap. With rings 4 and cap π the steps are π/4, and a
            // cap below π leaves the far pole open.
            float t0 = cap * ri / rings, t1 = cap * (ri + 1) / rings; // polar angle (0=+axis)
            for (int i = 0; i < segments; i++) {
                // The azimuth always goes fully around in equal steps of 2π / segments.
                float p0 = 2f * pi * i / segments, p1 = 2f * pi * (i + 1) / segments;
                float ua = u0 + uRepeat * i / segments, ub = u0 + uRepeat * (i + 1) / segments;
                float va = v0 + vRepeat * ri / rings, vb = v0 + vRepeat * (ri + 1) / rings;
                // Both layouts write the cell corners in the same order, (t0,p0), (t1,p0),
                // (t1,p1), (t0,p1). Only the UV mapping changes.
                if (meridian) {
                    float ma = u0 + uRepeat * ri / rings, mb = u0 + uRepeat * (ri + 1) / rings;
                    float na = v0 + vRepeat * i / segments, nb = v0 + vRepeat * (i + 1) / segments;
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t0, p0, rgb, alpha, ma, na);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t1, p0, rgb, alpha, mb, na);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t1, p1, rgb, alpha, mb, nb);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t0, p1, rgb, alpha, ma, nb);
                } else {
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t0, p0, rgb, alpha, ua, va);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t1, p0, rgb, alpha, ua, vb);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t1, p1, rgb, alpha, ub, vb);
                    surfaceVertex(b, ox, oy, oz, r, squash, ax, ay, az, ex, ey, ez, gx, gy, gz,
                            t0, p1, rgb, alpha, ub, va);
                }
            }
        }
    }

    /**
     * Places one vertex on the squashed sphere at polar angle theta and azimuth phi, and shades it
     * on its own.
     */
    private static void surfaceVertex(BufferBuilder b, float ox, float oy, float oz,
                                      float r, float squash,
                                      float ax, float ay, float az,
                                      float ex, float ey, float ez, float gx, float gy, float gz,
                                      float theta, float phi, int rgb, float alpha,
                                      float u, float v) {
        // c and s split the point into its component along the axis and its component in the e/g
        // plane, and q and w place it around the axis.
        float c = Mth.cos(theta), s = Mth.sin(theta), q = Mth.cos(phi), w = Mth.sin(phi);
        // The normal is the unit direction on the sphere before squashing.
        float nx = ax * c + (ex * q + gx * w) * s, ny = ay * c + (ey * q + gy * w) * s, nz = az * c + (ez * q + gz * w) * s;
        // The position scales only the axial part by squash. With r 2 and squash 0.5, the pole
        // sits 1 unit from the centre and the equator 2 units.
        float px = ax * c * squash + (ex * q + gx * w) * s, py = ay * c * squash + (ey * q + gy * w) * s, pz = az * c * squash + (ez * q + gz * w) * s;
        // Shading is worked out per vertex, so colour varies smoothly across the sphere, unlike
        // the flat quads. These normals are not flipped toward the camera.
        int col = MeshWriter.argb(SandCinematic.scale(rgb, shade(nx, ny, nz)), alpha);
        MeshWriter.vertex(b, ox + px * r, oy + py * r, oz + pz * r, col, u, v, -1f, 0, 0, 0, 0, nx, ny, nz);
    }

    /** A closed ring of radius {@code radius} lying in the plane of
     *  {@code (ux,uy,uz)}/{@code (vx,vy,vz)} around {@code (cx,cy,cz)}, band width
     *  {@code width}; u runs around the loop, scaled by {@code uMul}. */
    public static void loop(VfxFrame f, double cx, double cy, double cz,
                            float ux, float uy, float uz, float vx, float vy, float vz,
                            float radius, float width, int segments, float u0, float uMul,
                            int rgb, float alpha) {
        // The ring is drawn into the sand-stream buffer whatever its caller's texture would be.
        if (!f.allowMesh()) return;
        // Only the centre goes through rx/ry/rz, since the plane vectors are directions. alpha is
        // packed into the colour before the call.
        MeshWriter.ring(f.mesh(MeshTex.SAND_STREAM),
                f.rx(cx), f.ry(cy), f.rz(cz), ux, uy, uz, vx, vy, vz, radius, width,
                segments, u0, uMul, MeshWriter.argb(rgb, alpha), -1f, 0, 0, 0);
    }

}
