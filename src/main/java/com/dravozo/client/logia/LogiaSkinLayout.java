package com.dravozo.client.logia;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * The player skin texture, mapped to the six effigy limbs.
 *
 * <p>Classifies each texel of the 64×64 skin by limb and position along it,
 * maps effigy positions to limbs, and lists the texel rects of each limb's
 * front and back faces where holes may be cut.</p>
 */
public final class LogiaSkinLayout {
    /** {@code {u, v, width, height, depth, uStride, vStride}} — the outer layer sits at u + uStride, v + vStride. */
    private static final int[][] BOXES = {
            {0, 0, 8, 8, 8, 32, 0},    // head + hat
            {16, 16, 8, 12, 4, 0, 16}, // torso + jacket
            {40, 16, 4, 12, 4, 0, 16}, // right arm + sleeve
            {32, 48, 4, 12, 4, 16, 0}, // left arm + sleeve
            {0, 16, 4, 12, 4, 0, 16},  // right leg + pants
            {16, 48, 4, 12, 4, -16, 0},// left leg + pants
    };

    /**
     * Where each limb sits on the effigy: {lateral min, lateral max, height min
     * (feet = 0), height max}.
     */
    private static final float[][] EXTENTS = {
            {-0.25f, 0.25f, 1.50f, 2.00f}, // head
            {-0.25f, 0.25f, 0.75f, 1.50f}, // body
            {0.25f, 0.50f, 0.75f, 1.50f},  // right arm
            {-0.50f, -0.25f, 0.75f, 1.50f},// left arm
            {0.00f, 0.25f, 0.00f, 0.75f},  // right leg
            {-0.25f, 0.00f, 0.00f, 0.75f}, // left leg
    };

    /** Effigy extent for a limb index. */
    static float[] extents(int limb) {
        // No bounds check: limb must be 0 to 5, the row order shared by BOXES and EXTENTS.
        return EXTENTS[limb];
    }

    public static int index(int limbBit) {
        // Position of the lowest set bit; round-trips with bit for 0 to 5. A zero mask gives 32.
        return Integer.numberOfTrailingZeros(limbBit);
    }

    public static int bit(int index) {
        return 1 << index;
    }

    private static int width(int limb, boolean slim) {
        // Slim arms (limbs 2 and 3) are 3 texels wide instead of 4.
        return slim && (limb == 2 || limb == 3) ? 3 : BOXES[limb][2];
    }

    /**
     * Classify every texel of the skin: {@code limbOf} gets the
     * {@link #index index} of the limb that paints it (-1 for unused texels),
     * {@code along} the position 0..255 down the limb — 0 on the top cap, 255
     * on the bottom cap, and the fraction of the height on the sides.
     */
    public static void classify(byte[] limbOf, byte[] along, boolean slim) {
        // Filled first so texels no box covers stay -1; their along values are left untouched.
        Arrays.fill(limbOf, (byte) -1);
        for (int limb = 0; limb < 6; limb++) {
            int[] b = BOXES[limb];
            int w = width(limb, slim), h = b[3], d = b[4];
            for (int layer = 0; layer < 2; layer++) {
                int u0 = b[0] + layer * b[5], v0 = b[1] + layer * b[6];
                // the d cap rows above the side rows
                for (int y = v0; y < v0 + d + h; y++) {
                    for (int x = u0; x < u0 + 2 * (d + w); x++) {
                        boolean capRow = y < v0 + d;
                        // Cap rows paint only the two w-wide caps after the first d columns.
                        if (capRow && (x < u0 + d || x >= u0 + d + 2 * w)) continue;
                        int i = y * 64 + x;
                        limbOf[i] = (byte) limb;
                        // Side rows use the row's center: with h = 12 the first row gives 0.5/12,
                        // about 10, and the last 11.5/12, about 244.
                        float t = capRow
                                ? (x < u0 + d + w ? 0f : 1f)
                                : (y - (v0 + d) + 0.5f) / h;
                        // Values above 127 wrap negative in the byte; readers must mask with 0xff.
                        along[i] = (byte) Mth.clamp((int) (t * 255f), 0, 255);
                    }
                }
            }
        }
    }

    /** The effigy limb containing the point, by lateral position and height. */
    public static int limbAt(float lateral, float height) {
        // Bands match EXTENTS: arms only strictly beyond ±0.25, and lateral 0 goes to the right
        // leg.
        if (height >= 1.5f) return 0;          // head
        if (height >= 0.75f) {                 // torso band
            return lateral > 0.25f ? 2 : lateral < -0.25f ? 3 : 1;
        }
        return lateral >= 0f ? 4 : 5;
    }

    /** 0 at the limb's maximum lateral edge, 1 at its minimum. */
    public static float across(int limb, float lateral) {
        float[] e = EXTENTS[limb];
        // Right arm spans 0.25..0.5, so lateral 0.3 gives 0.8. Points outside the limb clamp to
        // its nearest edge.
        return Mth.clamp((e[1] - lateral) / (e[1] - e[0]), 0f, 1f);
    }

    /** 0 at the limb's top, 1 at its bottom. */
    public static float down(int limb, float height) {
        float[] e = EXTENTS[limb];
        return Mth.clamp((e[3] - height) / (e[3] - e[2]), 0f, 1f);
    }

    /** Texel-grid face rects the holes may cut: {@code {x, y, width, height, mirrored}} with mirrored 1 on back faces. */
    public static int[][] holeFaces(int limb, boolean slim) {
        // The rows are shared precomputed arrays; callers must not modify them.
        return slim ? FACES_SLIM[limb] : FACES_WIDE[limb];
    }

    // Precomputed face rects per limb, for wide and slim arms.
    private static final int[][][] FACES_WIDE = new int[6][][];
    private static final int[][][] FACES_SLIM = new int[6][][];

    static {
        for (int limb = 0; limb < 6; limb++) {
            FACES_WIDE[limb] = faces(limb, false);
            FACES_SLIM[limb] = faces(limb, true);
        }
    }

    /**
     * Four rects: base front, base back, outer front, outer back. Head: x 8 and 24 at y 8; hat: x
     * 40 and 56.
     */
    private static int[][] faces(int limb, boolean slim) {
        int[] b = BOXES[limb];
        int w = width(limb, slim), h = b[3], d = b[4];
        int[][] faces = new int[4][];
        for (int layer = 0; layer < 2; layer++) {
            int u0 = b[0] + layer * b[5], v0 = b[1] + layer * b[6];
            faces[layer * 2] = new int[]{u0 + d, v0 + d, w, h, 0};         // front face
            faces[layer * 2 + 1] = new int[]{u0 + 2 * d + w, v0 + d, w, h, 1}; // back face, mirrored
        }
        return faces;
    }

    private LogiaSkinLayout() {}
}
