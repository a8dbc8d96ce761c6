package com.dravozo.fruits.doru_doru.atelier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The operator library: turns anchor points plus a few parameters into
 * voxels, by building a signed-distance field and stamping it onto the
 * 1/4 grid.
 *
 * <p>Every operator is a pure function of (points, params), with no world
 * reads, so the same inputs always produce the same voxels.
 *
 * <p>Rules every field follows:
 * <ul>
 *   <li>degenerate inputs are padded or floored to a minimum size rather
 *       than collapsing to a zero-size shape;</li>
 *   <li>the evaluated bounding volume is capped: an operator that would
 *       evaluate more than {@link #MAX_EVAL} samples yields null;</li>
 *   <li>symmetric modes stamp one extra copy of the shape per mirrored or
 *       rotated set of anchors.</li>
 * </ul>
 */
public final class ShapeGen {

    /** Field-evaluation budget: an operator whose bounds exceed this many
     *  samples is refused. */
    public static final long MAX_EVAL = 4_000_000L;

    /**
     * A generated signed-distance field, with an optional separate surface
     * distance used for hollow shells (see {@link #rasterize}).
     */
    public interface Field {
        /**
         * Signed distance to the solid: negative inside, positive outside,
         * zero on the surface. Samples are raised where {@code sdf <= 0}.
         */
        double sdf(double x, double y, double z);

        /** Distance to the surface used for shell thickness; defaults to
         *  {@link #sdf}. In shell mode a sample is kept only where this
         *  exceeds {@code -shell}. */
        default double shell(double x, double y, double z) { return sdf(x, y, z); }

        /** World-coordinate AABB to evaluate, {@code {loX, loY, loZ, hiX, hiY, hiZ}}. */
        double[] bounds();
    }

    /**
     * Generate the raised set for a creation request: build the operator's
     * field and stamp it for every symmetry copy of {@code r}'s anchors.
     * Null when the request lacks enough points or any stamp exceeds the
     * eval budget.
     */
    @Nullable
    public static VoxelSet generate(SculptRequest r) {
        ShapeKind kind = r.shape();
        // Extra points beyond what the kind needs are ignored, because only the first
        // kind.points() anchors are taken below.
        if (r.points().size() < kind.points()) return null;
        VoxelSet out = new VoxelSet();
        // All symmetry copies stamp into the same output set, so overlapping copies merge into one
        // shape.
        for (List<Vec3> pts : symmetric(r.points().subList(0, kind.points()), r)) {
            Field f = field(kind, pts, r);
            // A single copy that is over budget discards the whole request, so a partly stamped
            // set is never returned.
            if (f == null || !rasterize(f, r.shell(), out)) return null;
        }
        return out;
    }

    /** The anchor sets to stamp: the original plus one mirrored or rotated
     *  image per symmetry copy, about the request's origin. */
    public static List<List<Vec3>> symmetric(List<Vec3> pts, SculptRequest r) {
        List<List<Vec3>> out = new ArrayList<>();
        out.add(pts);
        Vec3 o = r.origin();
        switch (r.symmetry()) {
            case MIRROR_X -> out.add(map(pts, p -> new Vec3(2 * o.x - p.x, p.y, p.z)));
            case MIRROR_Z -> out.add(map(pts, p -> new Vec3(p.x, p.y, 2 * o.z - p.z)));
            case MIRROR_XZ -> {
                out.add(map(pts, p -> new Vec3(2 * o.x - p.x, p.y, p.z)));
                out.add(map(pts, p -> new Vec3(p.x, p.y, 2 * o.z - p.z)));
                // The third copy is both mirrors combined, which is a 180° turn about the origin.
                // With origin (0,0), x,z (3,1) gives (-3,1), (3,-1) and (-3,-1).
                out.add(map(pts, p -> new Vec3(2 * o.x - p.x, p.y, 2 * o.z - p.z)));
            }
            case RADIAL -> {
                // Folds are kept in 2..12, so RADIAL always adds at least one copy. Folds 4 adds
                // turns of 90°, 180° and 270°.
                int n = Math.max(2, Math.min(12, r.folds()));
                for (int k = 1; k < n; k++) {
                    double a = 2 * Math.PI * k / n;
                    double c = Math.cos(a), s = Math.sin(a);
                    // This rotates about the vertical axis through the origin, and heights are
                    // unchanged.
                    out.add(map(pts, p -> new Vec3(
                            o.x + (p.x - o.x) * c - (p.z - o.z) * s, p.y,
                            o.z + (p.x - o.x) * s + (p.z - o.z) * c)));
                }
            }
            // Any other mode stamps only the original anchors.
            default -> { }
        }
        return out;
    }

    private static List<Vec3> map(List<Vec3> pts, UnaryOperator<Vec3> f) {
        List<Vec3> out = new ArrayList<>(pts.size());
        for (Vec3 p : pts) out.add(f.apply(p));
        return out;
    }

    /**
     * Stamp a field onto {@code out}: every 1/4-grid sample centre inside
     * the bounds with {@code sdf <= 0} is raised. With a positive
     * {@code shell}, only samples whose surface distance exceeds
     * {@code -shell} are kept, leaving a hollow wall of that thickness.
     * Returns false when the bounds exceed the eval budget.
     */
    public static boolean rasterize(Field f, float shell, VoxelSet out) {
        double[] b = f.bounds();
        // Bounds are scaled to quarter-block indices. Low ends are floored and high ends ceiled so
        // partly covered cells are included. For example, 1.1..2.3 gives indices 4..9.
        int x0 = (int) Math.floor(b[0] * 4), y0 = (int) Math.floor(b[1] * 4), z0 = (int) Math.floor(b[2] * 4);
        int x1 = (int) Math.ceil(b[3] * 4), y1 = (int) Math.ceil(b[4] * 4), z1 = (int) Math.ceil(b[5] * 4);
        // The cast to long keeps the product from overflowing int. At 4,000,000 samples, a
        // 39-block cube passes (156³ = 3,796,416) and a 40-block cube is refused (160³ =
        // 4,096,000).
        long vol = (long) (x1 - x0) * (y1 - y0) * (z1 - z0);
        // A negative product (an inverted extent) is refused. A zero extent passes and stamps
        // nothing.
        if (vol > MAX_EVAL || vol < 0) return false;
        for (int sy = y0; sy < y1; sy++) {
            // Samples are taken at cell centres, so index 4 samples world 1.125.
            double y = (sy + 0.5) / 4.0;
            for (int sz = z0; sz < z1; sz++) {
                double z = (sz + 0.5) / 4.0;
                for (int sx = x0; sx < x1; sx++) {
                    double x = (sx + 0.5) / 4.0;
                    // Inside the solid, and (in shell mode) within the wall thickness.
                    if (f.sdf(x, y, z) <= 0 && (shell <= 0 || f.shell(x, y, z) > -shell)) {
                        out.add(sx, sy, sz);
                    }
                }
            }
        }
        return true;
    }

    // ==================================================================
    // Fields
    // ==================================================================

    /** Build the field for a kind from its anchors and params, flooring
     *  each parameter to a minimum size. */
    @Nullable
    static Field field(ShapeKind kind, List<Vec3> p, SculptRequest r) {
        float a = r.param(0), b = r.param(1), c = r.param(2);
        return switch (kind) {
            // Each floor keeps a dimension at least one sample wide, or half a block for radii.
            // This switch has no default, so a new ShapeKind constant will not compile until it
            // gets a case here.
            case WALL -> wall(p.get(0), p.get(1), Math.max(0.25, a), Math.max(0.25, b));
            case BOX -> box(p.get(0), p.get(1), Math.max(0.25, a));
            case COLUMN -> loft(p.get(0), p.get(1), Math.max(0.25, a), Math.max(0.25, a));
            // A cone always ends in a point of radius 0 at b.
            case CONE -> loft(p.get(0), p.get(1), Math.max(0.25, a), 0);
            case LOFT -> loft(p.get(0), p.get(1), Math.max(0.25, a), Math.max(0, b));
            case SPHERE -> sphere(p.get(0), Math.max(0.5, a), false);
            case DOME -> sphere(p.get(0), Math.max(0.5, a), true);
            case ARCH -> arch(p.get(0), p.get(1), Math.max(0.5, a), Math.max(0.25, b), Math.max(0.25, c));
            case BRIDGE -> bridge(p.get(0), p.get(1), p.get(2), Math.max(0.25, a));
            case RAMP -> ramp(p.get(0), p.get(1), Math.max(0.25, a), Math.max(0.25, b), false);
            case STAIRS -> ramp(p.get(0), p.get(1), Math.max(0.25, a), Math.max(0.25, b), true);
            case SPIRAL -> spiral(p.get(0), p.get(1), Math.max(1, a), Math.max(0.5, b),
                    Math.max(1, c));
            case RING -> ring(p.get(0), Math.max(0.5, a), Math.max(0.25, b));
        };
    }

    private static double[] box(double x0, double y0, double z0, double x1, double y1,
                                double z1, double pad) {
        // Corners may come in any order. Each axis is sorted, then padded on every side.
        return new double[]{Math.min(x0, x1) - pad, Math.min(y0, y1) - pad, Math.min(z0, z1) - pad,
                Math.max(x0, x1) + pad, Math.max(y0, y1) + pad, Math.max(z0, z1) + pad};
    }

    /** Signed distance to a box centred at the origin with half-extents hx, hy, hz. */
    private static double boxDist(double dx, double dy, double dz, double hx, double hy,
                                  double hz) {
        // Outside the box this is the exact Euclidean distance. Inside it is minus the distance to
        // the nearest face. With half-extents 1: (2,0,0) gives 1 and (0,0,0) gives -1.
        double qx = Math.abs(dx) - hx, qy = Math.abs(dy) - hy, qz = Math.abs(dz) - hz;
        double ox = Math.max(qx, 0), oy = Math.max(qy, 0), oz = Math.max(qz, 0);
        return Math.sqrt(ox * ox + oy * oy + oz * oz)
                + Math.min(Math.max(qx, Math.max(qy, qz)), 0);
    }

    /** A vertical wall from a to b: a slab along the horizontal span, raised
     *  {@code height} above a base that follows the ends' heights. */
    static Field wall(Vec3 a, Vec3 b, double height, double thick) {
        double dx = b.x - a.x, dz = b.z - a.z;
        // The length is floored so the unit vector never divides by zero when a and b share x and
        // z.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / len, uz = dz / len; // along-span unit, horizontal
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double px = x - a.x, pz = z - a.z;
                double along = px * ux + pz * uz;       // 0..len through the length
                double across = -px * uz + pz * ux;     // signed horizontal thickness
                // The parameter is clamped, so past either end the base stays at that end's
                // height.
                double t = Math.max(0, Math.min(1, along / len));
                double base = a.y + (b.y - a.y) * t;    // base interpolated between the ends
                double vy = y - (base + height / 2);
                // The half-length is widened by 0.25, which carries the wall a quarter block past
                // each anchor.
                return boxDist(along - len / 2, vy, across, len / 2 + 0.25, height / 2,
                        thick / 2);
            }

            @Override public double[] bounds() {
                return box(a.x, Math.min(a.y, b.y), a.z, b.x, Math.max(a.y, b.y) + height,
                        b.z, thick + 0.5);
            }
        };
    }

    /**
     * A solid axis-aligned box spanned between two opposite corners. When
     * the corners are at (nearly) the same height, the box is given
     * {@code thick} of height instead.
     */
    static Field box(Vec3 a, Vec3 b, double thick) {
        double minY = Math.min(a.y, b.y);
        double maxY = Math.max(a.y, b.y);
        // A rise under 0.26 (about one sample) counts as flat. With both corners at y 64 and
        // thickness 1, the box spans 64..65.
        if (maxY - minY < 0.26) maxY = minY + thick; // flat span: use the thickness as height
        double cx = (a.x + b.x) / 2, cy = (minY + maxY) / 2, cz = (a.z + b.z) / 2;
        // X and Z are widened a quarter block each side so both corner cells are covered. Y is not
        // widened.
        double hx = Math.abs(b.x - a.x) / 2 + 0.25;
        double hy = (maxY - minY) / 2;
        double hz = Math.abs(b.z - a.z) / 2 + 0.25;
        double top = maxY;
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                return boxDist(x - cx, y - cy, z - cz, hx, hy, hz);
            }

            @Override public double[] bounds() {
                return box(cx - hx, cy - hy, cz - hz, cx + hx, top, cz + hz, 0.25);
            }
        };
    }

    /**
     * A swept member: column / cone / loft, all as one capped cone.
     * {@code ra} is the radius at a, {@code rb} at b.
     */
    static Field loft(Vec3 a, Vec3 b, double ra, double rb) {
        double bax = b.x - a.x, bay = b.y - a.y, baz = b.z - a.z;
        double baba = bax * bax + bay * bay + baz * baz;
        // When the anchors coincide, a quarter-block vertical span is used instead. The tiny x and
        // z parts are kept.
        if (baba < 1e-4) { bay = 0.25; baba = bay * bay; } // degenerate span: minimal height
        // These final copies exist because bay and baba may be reassigned above.
        final double fbax = bax, fbay = bay, fbaz = baz, fbaba = baba;
        double len = Math.sqrt(baba);
        double rba = rb - ra;
        // This turns radial offset into perpendicular distance to the slanted side. With ra 2, rb
        // 0 and length 2, slope is √2, so 1 radially becomes about 0.707.
        double slope = Math.sqrt(1 + rba * rba / baba); // taper slope factor for the radial distance
        double r = Math.max(ra, rb);
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double pax = x - a.x, pay = y - a.y, paz = z - a.z;
                double papa = pax * pax + pay * pay + paz * paz;
                // The projection parameter along the axis is 0 at a and 1 at b.
                double paba = (pax * fbax + pay * fbay + paz * fbaz) / fbaba;
                // The value is clamped at 0 so rounding cannot take a negative square root.
                double xx = Math.sqrt(Math.max(0, papa - paba * paba * fbaba));
                // This is the distance outside the nearer cap's disc.
                double cax = Math.max(0, xx - (paba < 0.5 ? ra : rb));
                double cay = Math.abs(paba - 0.5) - 0.5;
                double k = rba * rba + fbaba;
                // This is the closest point on the slanted side segment, clamped to its ends.
                double f = Math.max(0, Math.min(1, (rba * (xx - ra) + paba * fbaba) / k));
                double cbx = xx - ra - f * rba;
                double cby = paba - f;
                // A sample is inside only when it is within both the side and the caps.
                double s = (cbx < 0 && cay < 0) ? -1 : 1;
                // The axial terms are in parameter units, so they are multiplied by the squared
                // length to get world distance.
                return s * Math.sqrt(Math.min(cax * cax + cay * cay * fbaba,
                        cbx * cbx + cby * cby * fbaba));
            }

            @Override public double shell(double x, double y, double z) {
                // Radial distance to the tapered side wall only.
                double pax = x - a.x, pay = y - a.y, paz = z - a.z;
                double paba = (pax * fbax + pay * fbay + paz * fbaz) / fbaba;
                double xx = Math.sqrt(Math.max(0,
                        pax * pax + pay * pay + paz * paz - paba * paba * fbaba));
                // Shell distance ignores the caps, so a hollow loft is open at both ends.
                double rt = ra + rba * Math.max(0, Math.min(1, paba));
                return (xx - rt) / slope;
            }

            @Override public double[] bounds() {
                // The span used here is the possibly adjusted one, so bounds match the field even
                // for coincident anchors.
                return box(a.x, a.y, a.z, a.x + fbax, a.y + fbay, a.z + fbaz,
                        r + 0.5 + (len < 0.3 ? 0.25 : 0)); // extra pad for very short lofts
            }
        };
    }

    static Field sphere(Vec3 c, double radius, boolean dome) {
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double d = Math.sqrt((x - c.x) * (x - c.x) + (y - c.y) * (y - c.y)
                        + (z - c.z) * (z - c.z)) - radius;
                // A dome keeps only the upper half: carve everything below
                // the centre out as well.
                return dome ? Math.max(d, c.y - y) : d;
            }

            @Override public double shell(double x, double y, double z) {
                // Distance to the spherical surface only, ignoring the dome's cut.
                return Math.sqrt((x - c.x) * (x - c.x) + (y - c.y) * (y - c.y)
                        + (z - c.z) * (z - c.z)) - radius;
            }

            @Override public double[] bounds() {
                // A dome's bounds start at the centre height, so no samples below it are
                // evaluated.
                return new double[]{c.x - radius - 0.5, dome ? c.y : c.y - radius - 0.5,
                        c.z - radius - 0.5, c.x + radius + 0.5, c.y + radius + 0.5,
                        c.z + radius + 0.5};
            }
        };
    }

    /**
     * An arch over the span a to b: a band of {@code thick} around a
     * half-ellipse with half-width of half the span and height {@code rise},
     * {@code depth} deep across the span, cut off below the lower anchor.
     */
    static Field arch(Vec3 a, Vec3 b, double rise, double thick, double depth) {
        double dx = b.x - a.x, dz = b.z - a.z;
        // The span is floored to half a block, which keeps ux, uz and the ellipse's half-width
        // finite.
        double len = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / len, uz = dz / len;                  // along-span, horizontal
        // The ellipse is centred between the anchors horizontally and at the lower anchor's
        // height.
        final double mx = (a.x + b.x) / 2, my = Math.min(a.y, b.y), mz = (a.z + b.z) / 2;
        double ha = len / 2;                                  // half-span
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double px = x - mx, pz = z - mz, py = y - my;
                double u = px * ux + pz * uz;                  // along
                double w = -px * uz + pz * ux;                 // across
                // First-order distance estimate to the ellipse: implicit
                // value divided by its gradient length.
                double fa = u / ha, fb = py / rise;
                // The estimate is exact on the ellipse and approximate off it. With half-width 2
                // and rise 4, a point 1 beyond the foot gets 0.833 instead of 1.
                double f = fa * fa + fb * fb - 1.0;
                double gx = 2 * u / (ha * ha), gy = 2 * py / (rise * rise);
                double g = Math.sqrt(gx * gx + gy * gy);
                // At the ellipse centre the gradient vanishes, so a positive stand-off of
                // min(half-span, rise) is used.
                double d = g < 1e-6 ? Math.min(ha, rise) : f / g;
                double band = Math.abs(d) - thick / 2;
                double run = Math.abs(w) - depth / 2;
                double sky = -py;                              // cut below the base
                return Math.max(Math.max(band, run), sky);
            }

            @Override public double[] bounds() {
                double pad = thick + depth + 0.5;
                // The padding covers the band's half-thickness past each foot and half the depth
                // across the span.
                return box(a.x, my, a.z, b.x, my + rise + thick, b.z, pad);
            }
        };
    }

    /**
     * A curved deck from a to b through c: a quadratic Bézier whose control
     * point is chosen so the curve passes through c at its midpoint, sampled
     * into a polyline and stamped as a tube of diameter {@code thick}.
     */
    static Field bridge(Vec3 a, Vec3 b, Vec3 c, double thick) {
        // This gives 41 points and 40 segments, and every sample tests all 40.
        final int STEPS = 40;
        double[] px = new double[STEPS + 1], py = new double[STEPS + 1],
                pz = new double[STEPS + 1];
        // This control point makes B(0.5) equal c, since B(0.5) = (a+b)/4 + ctl/2. For a=(0,0,0),
        // b=(10,0,0) and c=(5,4,0), ctl is (5,8,0).
        double ctlX = 2 * c.x - (a.x + b.x) / 2, ctlY = 2 * c.y - (a.y + b.y) / 2,
                ctlZ = 2 * c.z - (a.z + b.z) / 2;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i <= STEPS; i++) {
            double t = i / (double) STEPS, u = 1 - t;
            px[i] = u * u * a.x + 2 * u * t * ctlX + t * t * b.x;
            py[i] = u * u * a.y + 2 * u * t * ctlY + t * t * b.y;
            pz[i] = u * u * a.z + 2 * u * t * ctlZ + t * t * b.z;
            minX = Math.min(minX, px[i]); minY = Math.min(minY, py[i]); minZ = Math.min(minZ, pz[i]);
            maxX = Math.max(maxX, px[i]); maxY = Math.max(maxY, py[i]); maxZ = Math.max(maxZ, pz[i]);
        }
        double r = thick / 2;
        // The bounds are computed once from the polyline points and are reused by every call.
        double[] bb = {minX - r - 0.5, minY - r - 0.5, minZ - r - 0.5,
                maxX + r + 0.5, maxY + r + 0.5, maxZ + r + 0.5};
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double best = Double.MAX_VALUE;
                // Squared distance to the nearest polyline segment.
                for (int i = 0; i < STEPS; i++) {
                    double sx = px[i + 1] - px[i], sy = py[i + 1] - py[i], sz = pz[i + 1] - pz[i];
                    double fx = x - px[i], fy = y - py[i], fz = z - pz[i];
                    double ss = sx * sx + sy * sy + sz * sz;
                    // A zero-length segment, for example when all anchors coincide, is measured
                    // from its start point.
                    double t = ss < 1e-9 ? 0 : Math.max(0, Math.min(1,
                            (fx * sx + fy * sy + fz * sz) / ss));
                    double ex = fx - sx * t, ey = fy - sy * t, ez = fz - sz * t;
                    best = Math.min(best, ex * ex + ey * ey + ez * ez);
                }
                return Math.sqrt(best) - r;
            }

            @Override public double[] bounds() {
                return bb;
            }
        };
    }

    /**
     * A sloped deck or a flight of stairs from a to b: a slab {@code thick}
     * deep under a top surface, {@code width} wide across the run. Stairs
     * replace the inclined top with {@code steps} flat treads.
     */
    static Field ramp(Vec3 a, Vec3 b, double width, double thick, boolean stairs) {
        double dx = b.x - a.x, dz = b.z - a.z;
        double len = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / len, uz = dz / len;
        double rise = b.y - a.y;
        // The step count is one per started block of rise, and at least 1. A rise of 3.5 gives 4
        // steps.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(rise))); // ~1-block risers
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double px = x - a.x, pz = z - a.z;
                double along = px * ux + pz * uz;
                double across = -px * uz + pz * ux;
                double t = Math.max(0, Math.min(1, along / len));
                double top;
                if (stairs) {
                    // The index is capped so that t = 1 stays on the last tread.
                    int k = Math.min(steps - 1, (int) Math.floor(t * steps));
                    // Treads sit at the end of each step, so the first is already one riser up.
                    // With a rise of 3 from y 64, treads are at 65, 66 and 67. A negative rise
                    // builds downward.
                    top = a.y + rise * (k + 1) / steps;   // flat tread at this step's height
                } else {
                    top = a.y + rise * t;                 // inclined deck plane
                }
                // The run stops exactly at both anchors and is not extended past them.
                double out = Math.max(Math.max(-along, along - len),
                        Math.abs(across) - width / 2);    // horizontal extent along and across
                double vert = Math.max(y - top, top - thick - y); // slab below the top
                return Math.max(out, vert);
            }

            @Override public double[] bounds() {
                // The top never exceeds the higher anchor, and the slab reaches at most thick
                // below the lower one.
                return box(a.x, Math.min(a.y, b.y) - thick, a.z, b.x, Math.max(a.y, b.y),
                        b.z, width / 2 + 0.5);
            }
        };
    }

    /**
     * A spiral ramp around the vertical axis through a: a helical tread of
     * fixed thickness in the annulus from {@code radius - width} to
     * {@code radius}, rising {@code pitch} per turn, from a's height up to
     * b's height (at least one block).
     */
    static Field spiral(Vec3 a, Vec3 b, double radius, double width, double pitch) {
        // Only b's height is used. The spiral is at least one block tall even when b is below a.
        double height = Math.max(1, b.y - a.y);
        // The inner radius is floored at 0, so a width of at least radius fills the centre.
        final double inner = Math.max(0, radius - width), tread = 0.5;
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double px = x - a.x, pz = z - a.z, py = y - a.y;
                double r = Math.sqrt(px * px + pz * pz);
                // atan2's -π..π range is mapped to 0..1.
                double turn = ((Math.atan2(pz, px) / (2 * Math.PI)) + 1) % 1; // 0..1
                // This picks the winding nearest the sample. With pitch 6 and turn 0.25, surfaces
                // are at 1.5, 7.5 and 13.5, so py 8 picks 7.5.
                double k = Math.round(py / pitch - turn);
                double surface = (turn + k) * pitch;   // nearest helix surface at this angle
                double radial = Math.max(r - radius, inner - r);
                // The tread is 0.5 thick, hanging below the helix surface.
                double vert = Math.max(py - surface, surface - tread - py);
                double clip = Math.max(-py - tread, py - height); // base floor + flight top
                return Math.max(Math.max(radial, vert), clip);
            }

            @Override public double[] bounds() {
                return new double[]{a.x - radius - 0.5, a.y - tread - 0.5, a.z - radius - 0.5,
                        a.x + radius + 0.5, a.y + height + 0.5, a.z + radius + 0.5};
            }
        };
    }

    /** A torus about the vertical axis through c; its underside sits at c.y. */
    static Field ring(Vec3 c, double radius, double thick) {
        final double tube = thick / 2;
        return new Field() {
            @Override public double sdf(double x, double y, double z) {
                double q = Math.sqrt((x - c.x) * (x - c.x) + (z - c.z) * (z - c.z)) - radius;
                // The tube centre is raised by one tube radius, so the underside touches c.y.
                double h = y - (c.y + tube);
                return Math.sqrt(q * q + h * h) - tube;
            }

            @Override public double[] bounds() {
                return new double[]{c.x - radius - tube - 0.5, c.y - 0.5, c.z - radius - tube - 0.5,
                        c.x + radius + tube + 0.5, c.y + thick + 0.5, c.z + radius + tube + 0.5};
            }
        };
    }

    private ShapeGen() {}
}
