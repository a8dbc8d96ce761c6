package com.dravozo.fruits.doru_doru.atelier;

import java.util.Locale;

/**
 * The tool's operator vocabulary: each kind fixes how many anchor points a
 * creation needs and exposes its tunable parameters.
 */
public enum ShapeKind {
    /**
     * of() indexes by declaration order, so reordering constants changes which kind an index
     * selects.
     */
    WALL(2, p("height", 3, 0.25, 32), p("thickness", 1, 0.25, 8)),
    BOX(2, p("thickness", 1, 0.25, 16)),
    COLUMN(2, p("radius", 1, 0.25, 16)),
    CONE(2, p("radius", 2, 0.25, 16)),
    SPHERE(1, p("radius", 3, 0.5, 16)),
    DOME(1, p("radius", 4, 0.5, 16)),
    ARCH(2, p("rise", 4, 0.5, 32), p("thickness", 1, 0.25, 8), p("depth", 1, 0.25, 8)),
    BRIDGE(3, p("thickness", 1, 0.25, 8)),
    RAMP(2, p("width", 3, 0.25, 16), p("thickness", 1, 0.25, 8)),
    STAIRS(2, p("width", 3, 0.25, 16), p("thickness", 1, 0.25, 8)),
    /**
     * These minimums match the floors ShapeGen applies to SPIRAL.
     */
    SPIRAL(2, p("radius", 4, 1, 16), p("width", 2, 0.5, 8), p("pitch", 6, 1, 32)),
    RING(1, p("radius", 4, 0.5, 16), p("thickness", 1, 0.25, 8)),
    /**
     * The top radius may be 0, which tapers to a point, just as ShapeGen floors it only at 0.
     */
    LOFT(2, p("bottom", 3, 0.25, 16), p("top", 1.5, 0, 16));

    private final int points;
    private final Param[] params;

    /** One tunable dimension: a name, a default, and the [min, max] band
     *  {@link #clamp} keeps it in. The step depends on magnitude (see
     *  {@link #step}). */
    public record Param(String name, float def, float min, float max) {
        /** The adjustment quantum for this parameter: whole blocks for large
         *  values, quarter-blocks for small ones. */
        public float step(float v) {
            // The thresholds are inclusive: 12 steps by 1, 4 by 0.5, and 3.75 by 0.25.
            return v >= 12 ? 1f : v >= 4 ? 0.5f : 0.25f;
        }

        public float clamp(float v) {
            // A NaN input stays NaN, because Math.max and Math.min propagate it.
            return Math.max(min, Math.min(max, v));
        }
    }

    ShapeKind(int points, Param... params) {
        this.points = points;
        this.params = params;
    }

    private static Param p(String name, double def, double min, double max) {
        return new Param(name, (float) def, (float) min, (float) max);
    }

    public int points() {
        return points;
    }

    public Param[] params() {
        return params;
    }

    /** Lower-case id of this kind. */
    public String key() {
        // Locale.ROOT keeps ids the same under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Kind by ordinal, wrapping so any index lands on a real kind. */
    public static ShapeKind of(int ordinal) {
        ShapeKind[] all = values();
        // floorMod wraps negative indices too, so -1 gives LOFT and 13 gives WALL.
        return all[Math.floorMod(ordinal, all.length)];
    }
}
