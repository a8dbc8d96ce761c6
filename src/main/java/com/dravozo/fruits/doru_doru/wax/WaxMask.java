package com.dravozo.fruits.doru_doru.wax;

import net.minecraft.core.Direction;

/**
 * A wax block's shape as a 64-bit occupancy mask over its 4×4×4 tile grid.
 *
 * Bit index is {@code x | (z << 2) | (y << 4)} for tile coordinates in {@code 0..3} — so each
 * horizontal layer is 16 contiguous bits. All operations are pure and stateless.
 *
 * Conventions: rotation turns +X into +Z; mirroring flips one horizontal axis; both fix the
 * vertical axis.
 */
public final class WaxMask {
    public static final int N = 4;
    public static final int CELLS = 64;
    /**
     * All 64 bits set, so every tile is filled.
     */
    public static final long FULL = -1L;
    public static final long EMPTY = 0L;
    public static final int LAYER_BITS = 0xFFFF;

    public static int index(int x, int y, int z) {
        // x takes bits 0–1, z bits 2–3 and y bits 4–5; tile (x 1, y 3, z 2) is 1 + 8 + 48 = 57.
        // Coordinates must stay in 0..3 or they spill into other fields.
        return x | z << 2 | y << 4;
    }

    public static boolean has(long mask, int x, int y, int z) {
        return (mask >>> index(x, y, z) & 1L) != 0L;
    }

    public static long with(long mask, int x, int y, int z) {
        return mask | 1L << index(x, y, z);
    }

    public static long without(long mask, int x, int y, int z) {
        return mask & ~(1L << index(x, y, z));
    }

    public static int count(long mask) {
        return Long.bitCount(mask);
    }

    /** Fraction of the cell that is wax: 1.0 is a full block. */
    public static float fill(long mask) {
        return Long.bitCount(mask) / 64f;
    }

    /** One horizontal layer as 16 contiguous bits. */
    public static int layer(long mask, int y) {
        // Layer y starts at bit 16·y. The int cast keeps the low 32 bits and the mask keeps 16 of
        // them.
        return (int) (mask >>> (y << 4)) & LAYER_BITS;
    }

    public static long withLayer(long mask, int y, int bits) {
        // bits is cut to 16 first so stray high bits cannot spill into the next layer. The long
        // cast comes before the shift because an int shifted by 32 or 48 would wrap.
        long shift = (long) (bits & LAYER_BITS) << (y << 4);
        // Clears the layer's 16 bits, then ORs the new ones in.
        return (mask & ~((long) LAYER_BITS << (y << 4))) | shift;
    }

    /** Height of the mask: the index of its highest occupied layer, or -1 when empty. */
    public static int top(long mask) {
        for (int y = N - 1; y >= 0; y--) {
            if (layer(mask, y) != 0) return y;
        }
        return -1;
    }

    /** True if the mask fills the given outward face of its cell. */
    public static boolean faceClosed(long mask, Direction dir) {
        // a and b run over the 16 tiles of the face, so an empty mask is never closed.
        for (int a = 0; a < N; a++) {
            for (int b = 0; b < N; b++) {
                int x, y, z;
                switch (dir) {
                    case DOWN -> { x = a; y = 0; z = b; }
                    case UP -> { x = a; y = 3; z = b; }
                    case NORTH -> { x = a; y = b; z = 0; }
                    case SOUTH -> { x = a; y = b; z = 3; }
                    case WEST -> { x = 0; y = b; z = a; }
                    default -> { x = 3; y = b; z = a; } // EAST
                }
                if (!has(mask, x, y, z)) return false;
            }
        }
        return true;
    }

    /** True if the mask touches the given outward face at all. */
    public static boolean touches(long mask, Direction dir) {
        // An empty mask touches no face.
        for (int a = 0; a < N; a++) {
            for (int b = 0; b < N; b++) {
                int x, y, z;
                switch (dir) {
                    case DOWN -> { x = a; y = 0; z = b; }
                    case UP -> { x = a; y = 3; z = b; }
                    case NORTH -> { x = a; y = b; z = 0; }
                    case SOUTH -> { x = a; y = b; z = 3; }
                    case WEST -> { x = 0; y = b; z = a; }
                    default -> { x = 3; y = b; z = a; }
                }
                if (has(mask, x, y, z)) return true;
            }
        }
        return false;
    }

    /** Rotate about Y by {@code quarterTurns} × 90°. */
    public static long rotateY(long mask, int quarterTurns) {
        // floorMod maps negative turns too, so -1 becomes 3.
        int q = Math.floorMod(quarterTurns, 4);
        // Full and empty masks are unchanged by any rotation.
        if (q == 0 || mask == FULL || mask == 0L) return mask;
        long out = 0L;
        for (int i = 0; i < CELLS; i++) {
            if ((mask >>> i & 1L) == 0L) continue;
            // i < 64, so i >> 4 is already in 0..3.
            int x = i & 3, z = i >> 2 & 3, y = i >> 4;
            for (int t = 0; t < q; t++) {
                // One quarter turn maps (x, z) to (3 − z, x), so tile (3, 0) goes to (3, 3).
                int nx = (N - 1) - z;
                z = x;
                x = nx;
            }
            out |= 1L << index(x, y, z);
        }
        return out;
    }

    /** Mirror across X. */
    public static long mirrorX(long mask) {
        if (mask == FULL || mask == 0L) return mask;
        long out = 0L;
        for (int i = 0; i < CELLS; i++) {
            // x becomes 3 − x; y and z stay.
            if ((mask >>> i & 1L) != 0L) out |= 1L << index((N - 1) - (i & 3), i >> 4, i >> 2 & 3);
        }
        return out;
    }

    /** Mirror across Z. */
    public static long mirrorZ(long mask) {
        if (mask == FULL || mask == 0L) return mask;
        long out = 0L;
        for (int i = 0; i < CELLS; i++) {
            // z becomes 3 − z; x and y stay.
            if ((mask >>> i & 1L) != 0L) out |= 1L << index(i & 3, i >> 4, (N - 1) - (i >> 2 & 3));
        }
        return out;
    }

    private WaxMask() {
    }
}
