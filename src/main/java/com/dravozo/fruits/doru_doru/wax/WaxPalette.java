package com.dravozo.fruits.doru_doru.wax;

import net.minecraft.world.item.DyeColor;

/**
 * The wax palette: the 16 vanilla dye colours, blended with cream.
 *
 * <p>Each dye is lerped from cream toward its own colour. White becomes plain
 * cream, black keeps more of its dye than the other colours do, and
 * {@link #nearest} uses weighted colour distance.
 */
public final class WaxPalette {
    /** The fixed palette size: one wax pattern variant per vanilla dye colour. */
    public static final int COLORS = 16;

    /** A pale, warm cream. */
    public static final int CREAM = 0xFFFDF8;

    /**
     * Both tables are indexed by dye id, which runs 0..15 for the 16 vanilla dyes.
     */
    private static final int[] CURED = new int[COLORS];
    private static final int[] FRESH = new int[COLORS];

    static {
        for (final DyeColor dye : DyeColor.values()) {
            final int c = dye.getTextureDiffuseColor();
            final int r = c >> 16 & 0xFF;
            final int g = c >> 8 & 0xFF;
            final int b = c & 0xFF;

            // Share of the dye colour in the blend with cream: none for white,
            // more for black than for the other colours.
            final float k = dye == DyeColor.WHITE ? 0.0f : dye == DyeColor.BLACK ? 0.72f : 0.62f;

            // Each channel moves from cream toward the dye by k. For a dye red of 0 with k = 0.62:
            // round(255 - 255 * 0.62) = 97.
            final int cr = mix(0xFF, r, k);
            final int cg = mix(0xFD, g, k);
            final int cb = mix(0xF8, b, k);

            // Packed as 0xRRGGBB with no alpha.
            CURED[dye.getId()] = cr << 16 | cg << 8 | cb;

            // Fresh wax runs a little warmer.
            FRESH[dye.getId()] = Math.min(0xFF, cr + 2) << 16 | cg << 8 | Math.max(0, cb - 6);
        }
    }

    private static int mix(final int a, final int b, final float k) {
        // k = 0 returns a and k = 1 returns b.
        return Math.round(a + (b - a) * k);
    }

    /**
     * A pastel tint for a wax dye index.
     *
     * @param fresh true for the warmer fresh tint
     */
    public static int tint(final int index, final boolean fresh) {
        // floorMod wraps any int into range, so -1 maps to 15 rather than failing.
        final int i = Math.floorMod(index, COLORS);
        return fresh ? FRESH[i] : CURED[i];
    }

    /**
     * Snap a color to the nearest dye wax index. Distance is weighted per
     * channel (green strongest, blue weakest).
     */
    public static int nearest(final int rgb) {
        final int r = rgb >> 16 & 0xFF;
        final int g = rgb >> 8 & 0xFF;
        final int b = rgb & 0xFF;
        int best = 0;
        // Distance is taken to the raw dye colours, not the blended tints. A strict < keeps the
        // first dye in enum order on a tie.
        long bestD = Long.MAX_VALUE;
        for (final DyeColor dye : DyeColor.values()) {
            final int c = dye.getTextureDiffuseColor();
            final long dr = r - (c >> 16 & 0xFF);
            final long dg = g - (c >> 8 & 0xFF);
            final long db = b - (c & 0xFF);
            // Green weighs 4, red 3, blue 2. A red error of 10 costs 300, while the same error in
            // green costs 400.
            final long d = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (d < bestD) {
                bestD = d;
                best = dye.getId();
            }
        }
        return best;
    }

    private WaxPalette() {
    }
}
