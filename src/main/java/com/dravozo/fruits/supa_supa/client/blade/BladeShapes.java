package com.dravozo.fruits.supa_supa.client.blade;

import net.minecraft.util.Mth;

final class BladeShapes {

    private BladeShapes() {
    }

    // --- timing curves ----------------------------------------------------------------

    static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Quadratic ease-out, also clamped: easeOut(0.5) = 0.75.
     */
    static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t);
    }

    // --- nominal geometry (model space) ---------------------------------------------------

    private static final float[] ORIGIN = {0f, 0f, 0f};
    /**
     * Model space has y growing downward, so DOWN points along the arm toward the hand.
     */
    private static final float[] DOWN = {0f, 1f, 0f};
    private static final float[] OUT = {-1f, 0f, 0f};
    private static final float[] IN = {1f, 0f, 0f};
    private static final float[] FRONT = {0f, 0f, -1f};
    private static final float[] Z = {0f, 0f, 1f};
    private static final float[] X = {1f, 0f, 0f};

    static final float OUTER = 3f;
    static final float FIST = 10f;

    // --- arm blades ------------------------------------------------------------------------

    /** Where the in-arm blades end, in model units along the arm. */
    private static final float ARM_START = 10f;
    private static final float WIDE_SEAT = -1f;
    private static final float SLIM_SEAT = -0.5f;

    /** Sideways centre of the arm blades for the arm model. */
    private static float seatOf(boolean slim) {
        return slim ? SLIM_SEAT : WIDE_SEAT;
    }

    /** Keeps the in-arm blade's sides just inside the arm's half-width. */
    private static final float IN_ARM_UNDERLAP = 0.03f;

    /** Blade inside the arm, running from {@code from} to the wrist with its edge ramping up to a cap. */
    static final BladeMesh.Shape IN_WIDE = inArm(3.5f, 2.4f, false);
    static final BladeMesh.Shape IN_SLIM = inArm(3.5f, 2.4f, true);

    /** Blade past the fist, its edge rounding off over the tip length. */
    static final BladeMesh.Shape OUT_WIDE = pastFist(ARM_START + 6f, 2.4f, 3.6f, false);
    static final BladeMesh.Shape OUT_SLIM = pastFist(ARM_START + 6f, 2.4f, 3.6f, true);

    /** X mode: longer, wider blades starting further up the arm. */
    static final BladeMesh.Shape XIN_WIDE = inArm(3.0f, 2.8f, false);
    static final BladeMesh.Shape XIN_SLIM = inArm(3.0f, 2.8f, true);
    static final BladeMesh.Shape XOUT_WIDE = pastFist(ARM_START + 9.5f, 2.8f, 4.0f, false);
    static final BladeMesh.Shape XOUT_SLIM = pastFist(ARM_START + 9.5f, 2.8f, 4.0f, true);

    /**
     * Identity checks: only these constants match, not an equal shape built separately.
     */
    static boolean isInArm(BladeMesh.Shape s) {
        return s == IN_WIDE || s == IN_SLIM || s == XIN_WIDE || s == XIN_SLIM;
    }

    static boolean isPastFist(BladeMesh.Shape s) {
        return s == OUT_WIDE || s == OUT_SLIM || s == XOUT_WIDE || s == XOUT_SLIM;
    }

    private static BladeMesh.Shape inArm(float from, float edge, boolean slim) {
        float len = ARM_START - from;
        float armHalf = (slim ? 1.5f : 2.0f) - IN_ARM_UNDERLAP;
        return BladeMesh.shape(new float[]{seatOf(slim), 0f, 0f}, DOWN, Z, X, from, ARM_START, 22,
                (s, out) -> {
                    float along = from + len * s;
                    out[0] = 0f;
                    // The edge grows one unit per unit of length from from, then holds at edge. IN
                    // reaches 2.4 at s = 2.4 / 6.5 ≈ 0.37, and X mode reaches 2.8 at s = 2.8 / 7 =
                    // 0.4.
                    out[1] = Math.min(edge, Math.max(0f, along - from));
                    out[2] = armHalf;
                }, 1f, 0.55f);
    }

    private static BladeMesh.Shape pastFist(float to, float edge, float tipLen, boolean slim) {
        // Starts 0.4 before ARM_START, so this piece overlaps the end of the in-arm blade instead
        // of leaving a gap.
        float from = 9.6f;
        float len = to - from;
        return BladeMesh.shape(new float[]{seatOf(slim), 0f, 0f}, DOWN, Z, X, from, to, 26,
                (s, out) -> {
                    float y = from + len * s;
                    // k stays 0 until the last tipLen units, then rises to 1 at to. For OUT (to
                    // 16, tip 3.6) the rounding starts at 12.4.
                    float k = Mth.clamp((y - (to - tipLen)) / tipLen, 0f, 1f);
                    // Quarter-ellipse falloff: at k = 0.5 the OUT edge is 2.4 × 0.866 ≈ 2.08, and
                    // it is 0 at the tip.
                    float e = edge * (float) Math.sqrt(1f - k * k);
                    out[0] = 0f;
                    out[1] = e;
                    // Thickness is 0.7 until the tip, then shrinks with the edge down to 0.7 ×
                    // 0.15 ≈ 0.1.
                    out[2] = 0.7f * (k > 0 ? Math.min(1f, e / 1.2f + 0.15f) : 1f);
                }, 1f, 0.55f);
    }

    // --- claws -----------------------------------------------------------------------------

    /** Four slim blades over the hand; the two inner blades are longer than the outer ones. */
    static final BladeMesh.Shape[] CLAWS = new BladeMesh.Shape[4];

    // --- inner-arm blade and skate --------------------------------------------------------

    /** Blade along the inner side of the arm, its edge bulging in the middle. */
    static final BladeMesh.Shape INNER;
    /** Blade under the foot whose tail curls up at the end. */
    static final BladeMesh.Shape SKATE;
    static {
        float[] xs = {-2.45f, -1.5f, -0.55f, 0.4f};
        for (int f = 0; f < 4; f++) {
            // Fingers 0 and 3 are the outer claws.
            float len = f == 0 || f == 3 ? 4.6f : 5.4f;
            CLAWS[f] = BladeMesh.shape(new float[]{xs[f], 0f, -0.4f}, DOWN, FRONT, X, 9.4f, 9.4f + len, 16,
                    (s, out) -> {
                        float back = 0.35f + 1.7f * s * s;
                        out[0] = back;
                        // Width past the back line is 0.95 at the base and 0 at s = 1, where both
                        // sides meet at 2.05.
                        out[1] = back + 0.95f * (float) Math.pow(1 - s, 0.8);
                    }, 0.42f, 0.4f);
        }
        INNER = BladeMesh.shape(new float[]{0.4f, 0f, 0f}, DOWN, IN, Z, 4f, 11.5f, 18,
                (s, out) -> {
                    // Scaling by 1.08 ends the bulge at s ≈ 0.93, and the last stretch keeps only
                    // the 0.2 minimum. The peak is 1.8 at s ≈ 0.46.
                    float u = Math.min(1f, s * 1.08f);
                    out[0] = 0.2f;
                    out[1] = 0.2f + 1.6f * (float) Math.pow(Math.sin(Math.PI * u), 0.7);
                }, 0.6f, 0.45f);
        SKATE = BladeMesh.shape(new float[]{0f, 12f, 3.2f}, new float[]{0f, 0f, -1f}, DOWN, X, 0f, 8.9f, 26,
                (s, out) -> {
                    // The tail curls up over the last part of the length.
                    float curl = smooth((s - 0.7f) / 0.3f);
                    // The lift starts slightly before the curl; the edge drops from 2.1 to 0.4 by
                    // the end.
                    float leg = smooth((s - 0.68f) / 0.32f);
                    out[0] = -0.2f - 0.7f * curl;
                    out[1] = 2.1f - 1.7f * (float) Math.pow(leg, 1.3);
                }, 0.6f, 0.5f);
    }
}
