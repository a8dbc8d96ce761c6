package com.dravozo.fruits.doru_doru.wax;

/**
 * A smoothed wax surface derived from a presence grid of wax cells around a
 * block.
 */
public final class WaxSurface {
    /** Side length of the presence grid in wax cells: the block's 4 plus 2 on each side. */
    public static final int G = 8;

    /** Scales how far the surface point moves with the sampled density. */
    public static final float STRENGTH = 1.65f;

    /** Bound on the surface offset before per-component clamping. */
    public static final float LIMIT = 0.45f;

    /** Bound on each offset component. */
    private static final float CLAMP = 0.49f;

    /** Per-axis tap weights of the 4-wide blur kernel. */
    private static final float[] W = {1.0f, 3.0f, 3.0f, 1.0f};

    /** Offset of each tap from the window centre, in cells. */
    private static final float[] OFF = {-1.5f, -0.5f, 0.5f, 1.5f};

    /** Whether a grid cell is filled. */
    public static boolean filled(final long[] grid, final int gx, final int gy, final int gz) {
        // Each long is one y-layer, with bit gx + 8gz. The shift amount is the whole sum, because
        // + binds tighter than >>>.
        return (grid[gy] >>> gx + (gz << 3) & 1L) != 0L;
    }

    /** Marks a grid cell filled. */
    public static void set(final long[] grid, final int gx, final int gy, final int gz) {
        grid[gy] |= 1L << gx + (gz << 3);
    }

    /**
     * Samples the 4x4x4 window starting at (lx, ly, lz) with the weighted
     * kernel and writes a surface offset to {@code out[0..2]} and a normal
     * pointing away from the filled cells to {@code out[3..5]}.
     */
    public static void solve(final long[] grid, final int lx, final int ly, final int lz, final float[] out) {
        float d = 0.0f;
        float gx = 0.0f;
        float gy = 0.0f;
        float gz = 0.0f;

        for (int j = 0; j < 4; j++) {
            // The 4-wide window must fit in the grid, so lx, ly and lz are at most 4.
            final long row = grid[ly + j];

            if (row == 0L) {
                continue;
            }

            for (int k = 0; k < 4; k++) {
                final int z = lz + k;
                for (int i = 0; i < 4; i++) {
                    // Same bit layout as filled.
                    if ((row >>> lx + i + (z << 3) & 1L) == 0L) {
                        continue;
                    }

                    // W sums to 8 per axis, so a fully filled window weighs 8^3 = 512 and d ends
                    // in 0..1.
                    final float w = W[i] * W[j] * W[k];
                    d += w;
                    // The weighted offsets point toward the filled cells; the normal below is
                    // negated to face away from them.
                    gx += w * OFF[i];
                    gy += w * OFF[j];
                    gz += w * OFF[k];
                }
            }
        }

        // total kernel weight is 8^3
        d /= 512.0f;

        final float len = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);

        // A symmetric window, such as all filled or all empty, has no direction and gets a zero
        // offset.
        if (len < 1.0e-3f) {
            // no gradient: no offset, normal points up
            out[2] = 0.0f;
            out[1] = 0.0f;
            out[0] = 0.0f;
            out[3] = 0.0f;
            out[4] = 1.0f;
            out[5] = 0.0f;
            return;
        }

        final float nx = gx / len;
        final float ny = gy / len;
        final float nz = gz / len;
        // s is zero at half fill and positive when sparse. d = 0.25 gives 0.4125; d = 0 gives
        // 0.825, bounded to 0.45.
        final float s = Math.max(-LIMIT, Math.min(LIMIT, (0.5f - d) * STRENGTH));

        out[0] = clamp(nx * s);
        out[1] = clamp(ny * s);
        out[2] = clamp(nz * s);
        out[3] = -nx;
        out[4] = -ny;
        out[5] = -nz;
    }

    private static float clamp(final float v) {
        // Values under 1e-5 snap to exactly zero.
        return Math.abs(v) < 1.0e-5f ? 0.0f : Math.max(-CLAMP, Math.min(CLAMP, v));
    }

    /**
     * Builds the 8^3 presence grid around a block from the 27 neighbour masks
     * (index neighbor+1 where neighbor is -1, 0 or 1 per axis, in y*9+z*3+x
     * order). The block's own cells sit at 2..5 on each axis.
     */
    public static long[] grid(final long[] masks) {
        // One long per y-layer, as read by filled.
        final long[] grid = new long[G];
        for (int gy = 0; gy < G; gy++) {
            final int cy = gy - 2;
            // Grid cells 0..1 belong to the neighbour below and 6..7 to the one above. gy = 0
            // reads that block's y = 2, and gy = 7 reads its y = 1.
            final int by = cy < 0 ? -1 : cy > 3 ? 1 : 0;
            final int iy = cy - 4 * by;
            for (int gz = 0; gz < G; gz++) {
                final int cz = gz - 2;
                final int bz = cz < 0 ? -1 : cz > 3 ? 1 : 0;
                final int iz = cz - 4 * bz;
                for (int gx = 0; gx < G; gx++) {
                    final int cx = gx - 2;
                    final int bx = cx < 0 ? -1 : cx > 3 ? 1 : 0;
                    final int ix = cx - 4 * bx;
                    // Centre block is masks[13]; the array must hold all 27 entries.
                    final long m = masks[bx + 1 + 3 * (bz + 1 + 3 * (by + 1))];
                    if (m != 0L && WaxMask.has(m, ix, iy, iz)) {
                        grid[gy] |= 1L << gx + (gz << 3);
                    }
                }
            }
        }
        return grid;
    }

    private WaxSurface() {
    }
}
