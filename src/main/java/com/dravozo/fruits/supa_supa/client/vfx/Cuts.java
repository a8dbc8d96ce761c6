/*
 * Writes straight cut strokes as ribbon strips for the cinematics here: line tapers at both ends,
 * while bar keeps its width except near the ends. Both sample points from a to b into shared
 * scratch arrays and convert them with the frame's rx/ry/rz. They then pass the points, with
 * per-point width, heat and alpha, to MeshWriter.strip.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;

import net.minecraft.util.Mth;

/**
 * Shared straight cut strokes for the Supa Supa effects, written as ribbon
 * mesh strips with the cut-ribbon texture.
 */
public final class Cuts {

    /**
     * Scratch buffers shared by both methods and overwritten on every call; MAX caps the points
     * per stroke.
     */
    private static final int MAX = 24;
    private static final float[] X = new float[MAX];
    private static final float[] Y = new float[MAX];
    private static final float[] Z = new float[MAX];
    private static final float[] W = new float[MAX];
    private static final float[] H = new float[MAX];
    private static final float[] A = new float[MAX];

    /**
     * A straight cut from a to b, thickest near the middle and tapering toward
     * both ends.
     */
    public static void line(VfxFrame f, double ax, double ay, double az,
                            double bx, double by, double bz,
                            float width, float heat, float alpha, float scroll) {
        if (alpha <= 0.01f || !f.allowMesh()) return;
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // About three points per unit of length, at least 3 and at most 24; a 2-long stroke gets
        // 6.
        int n = Mth.clamp((int) Math.ceil(len * 3.0), 3, MAX);
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            X[i] = f.rx(ax + (bx - ax) * t);
            Y[i] = f.ry(ay + (by - ay) * t);
            Z[i] = f.rz(az + (bz - az) * t);
            // Thickest near the middle, tapering out.
            float fat = Mth.sin((float) Math.PI * t) * (0.75f + 0.25f * t);
            // Width never drops below 8% of the given width, and alpha never below 25% before the
            // near fade.
            W[i] = width * Math.max(0.08f, fat);
            H[i] = heat * (0.7f + 0.3f * fat);
            A[i] = alpha * Math.min(1f, 0.25f + fat) * VfxWorld.nearFade(X[i], Y[i], Z[i]);
        }
        // The texture advance per point is the segment length over six widths, so one repeat
        // covers about six widths of stroke.
        float du = (float) (len / (n - 1)) / Math.max(0.1f, width * 6f);
        MeshWriter.strip(f.mesh(MeshTex.CUT_RIBBON),
                n, X, Y, Z, W, H, A, scroll, du, 0xFFFFFF, 5, 2.2f);
    }

    /**
     * A straight bar from a to b with constant heat, narrowed only close to
     * its ends.
     */
    public static void bar(VfxFrame f, double ax, double ay, double az,
                           double bx, double by, double bz,
                           float width, float heat, float alpha, float scroll) {
        if (alpha <= 0.01f || !f.allowMesh()) return;
        double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // Zero-length bars draw nothing.
        if (len < 1.0e-3) return;

        // About two points per unit of length plus one, from 2 to 24.
        int n = Mth.clamp((int) Math.ceil(len * 2.0) + 1, 2, MAX);
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            X[i] = f.rx(ax + (bx - ax) * t);
            Y[i] = f.ry(ay + (by - ay) * t);
            Z[i] = f.rz(az + (bz - az) * t);
            // Narrower near both ends.
            float end = (float) Math.min(1.0, 0.55 + Math.min(t, 1f - t) * len * 4.0);
            W[i] = width * end;
            H[i] = heat;
            A[i] = alpha * VfxWorld.nearFade(X[i], Y[i], Z[i]);
        }
        float du = (float) (len / (n - 1)) / Math.max(0.1f, width * 6f);
        MeshWriter.strip(f.mesh(MeshTex.CUT_RIBBON),
                n, X, Y, Z, W, H, A, scroll, du, 0xFFFFFF, 5, 2.2f);
    }

    private Cuts() {}
}
