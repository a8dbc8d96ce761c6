/*
 * Turns a sculpt request into a sub-voxel edit, reading solidity and saved casts only through the
 * Context callbacks. generate dispatches on the request's tool. Brush strokes rasterize a tube
 * along the points; for the add brush with viscous wax, unsupported columns then slump downward
 * using a seed hashed from the points. Dissolve rasterizes a clamped sphere, and cast stamps a
 * stored mask, rotated, mirrored and scaled, with one color per block. Sub-voxels are
 * quarter-block cells, and each block's 64 cells are packed into one long with bit index x + 4z +
 * 16y.
 */
package com.dravozo.fruits.doru_doru.atelier;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Generates sculpt edits deterministically from a request. */
public final class AtelierGen {
    private AtelierGen() {}

    /**
     * Brush kinds are compared against the request's kind; for the cast tool, the same kind field
     * holds the cast slot instead.
     */
    public static final int BRUSH_ADD = 0;
    public static final int BRUSH_CARVE = 1;
    public static final int BRUSH_SMOOTH = 2;
    public static final int BRUSH_DYE = 3;
    /** mask scale factors for cast sculptures; 0.25 = quarter scale */
    public static final float[] SCALES = new float[] {0.25f, 0.5f, 1f, 2f};
    /**
     * Upper bound on how many sub-voxels one column may slump, whatever sag and drip add up to.
     */
    public static final int SLUMP_STEPS = 6;

    /** Solidity and cast lookups the generator needs. */
    public interface Context {
        boolean solid(int x, int y, int z);
        @Nullable CastData cast(int slot);
    }

    /** A generated edit: the new sub-voxel set plus optional per-block colors (cast stamps only). */
    public record Result(VoxelSet set, @Nullable Long2IntOpenHashMap colors) {}

    /** Generate the edit described by a request. Null on failure. */
    @Nullable
    public static Result generate(SculptRequest r, Context ctx) {
        return switch (r.tool()) {
            case BRUSH -> {
                VoxelSet set = stroke(r);
                // Slump runs only for the add brush with positive viscosity, and only after the
                // stroke rasterized successfully.
                if (set != null && r.kind() == BRUSH_ADD && r.viscosity() > 0f) {
                    slump(set, ctx, r.viscosity(), seed(r));
                }
                yield set == null ? null : new Result(set, null);
            }
            case DISSOLVE -> {
                if (r.points().isEmpty()) yield null;
                VoxelSet set = new VoxelSet();
                Vec3 c = r.points().get(0);
                // Dissolve uses only the first point. Its radius parameter is clamped to 0.5..8,
                // so 12 becomes 8 and 0 becomes 0.5.
                double radius = java.lang.Math.max(0.5, java.lang.Math.min(8.0, r.param(0)));
                yield ShapeGen.rasterize(ShapeGen.sphere(c, radius, false), 0f, set)
                        ? new Result(set, null) : null;
            }
            case CAST -> cast(r, ctx);
            default -> null;
        };
    }

    /** Stable per-request seed for the gravity slump (geometry must be reproducible). */
    static long seed(SculptRequest r) {
        // The hash folds in the raw bit patterns of every coordinate, in order. The same points
        // give the same slump, while reordering or moving any point changes it; with no points,
        // the starting constant is returned.
        long h = 0x9E3779B97F4A7C15L;
        for (Vec3 p : r.points()) {
            h = h * 31 + Double.doubleToLongBits(p.x) * 7 + Double.doubleToLongBits(p.y) * 13
                    + Double.doubleToLongBits(p.z);
        }
        return h;
    }

    /** Rasterize a tube along the stroke for each symmetric copy of its points; null if any raster fails. */
    @Nullable
    static VoxelSet stroke(SculptRequest r) {
        if (r.points().isEmpty()) return null;
        // The radius parameter is clamped to 0.25..4 before every symmetric copy is rasterized
        // into the same output set.
        double radius = java.lang.Math.max(0.25, java.lang.Math.min(4.0, r.param(0)));
        VoxelSet out = new VoxelSet();
        for (List<Vec3> pts : ShapeGen.symmetric(r.points(), r)) {
            ShapeGen.Field f = tube(pts, radius);
            // One failed raster discards the whole stroke, so a partial edit is never returned.
            if (!ShapeGen.rasterize(f, 0f, out)) return null;
        }
        return out;
    }

    /** Capsule chain / single ball along a stroke, with loose bounds for the rasterizer. */
    static ShapeGen.Field tube(List<Vec3> pts, double radius) {
        double minX = Double.MAX_VALUE, minY = minX, minZ = minX, maxX = -minX, maxY = maxX, maxZ = maxX;
        for (Vec3 p : pts) {
            minX = java.lang.Math.min(minX, p.x); minY = java.lang.Math.min(minY, p.y); minZ = java.lang.Math.min(minZ, p.z);
            maxX = java.lang.Math.max(maxX, p.x); maxY = java.lang.Math.max(maxY, p.y); maxZ = java.lang.Math.max(maxZ, p.z);
        }
        double[] bb = {minX - radius - 0.5, minY - radius - 0.5, minZ - radius - 0.5,
                maxX + radius + 0.5, maxY + radius + 0.5, maxZ + radius + 0.5};
        return new ShapeGen.Field() {
            @Override public double sdf(double x, double y, double z) {
                double best = Double.MAX_VALUE;
                // A single point has no segment, so the field is a ball around it.
                if (pts.size() == 1) {
                    Vec3 p = pts.get(0);
                    best = (x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) + (z - p.z) * (z - p.z);
                }
                for (int i = 0; i + 1 < pts.size(); i++) {
                    Vec3 a = pts.get(i), b = pts.get(i + 1);
                    double sx = b.x - a.x, sy = b.y - a.y, sz = b.z - a.z;
                    double px = x - a.x, py = y - a.y, pz = z - a.z;
                    double ss = sx * sx + sy * sy + sz * sz;
                    // t is the query's projection onto the segment, clamped to its ends; a
                    // zero-length segment uses t = 0 and so avoids dividing by zero. For example,
                    // segment (0,0,0)-(2,0,0) with query (1,1.5,0) gives t = 0.5 and a squared
                    // distance of 2.25.
                    double t = ss < 1e-9 ? 0 : java.lang.Math.max(0, java.lang.Math.min(1,
                            (px * sx + py * sy + pz * sz) / ss));
                    double ex = px - sx * t, ey = py - sy * t, ez = pz - sz * t;
                    best = java.lang.Math.min(best, ex * ex + ey * ey + ez * ez);
                }
                // Squared distances are compared and the square root is taken once. With radius 1,
                // the example above returns 1.5 - 1 = 0.5, which is outside the surface.
                return java.lang.Math.sqrt(best) - radius;
            }
            @Override public double[] bounds() { return bb; }
        };
    }

    /** Wet wax droops: the lowest sub-voxel of each column that is not supported
     *  from below may sag and drip a few sub-voxels further down. */
    static void slump(VoxelSet set, Context ctx, float viscosity, long seed) {
        Long2IntOpenHashMap bottom = new Long2IntOpenHashMap();
        bottom.defaultReturnValue(Integer.MAX_VALUE);
        for (var e : set.blocks().long2LongEntrySet()) {
            long key = e.getLongKey();
            int bx = BlockPos.getX(key), by = BlockPos.getY(key), bz = BlockPos.getZ(key);
            long m = e.getLongValue();
            while (m != 0) {
                // Each set bit is visited by reading the lowest one and then clearing it; bit 22
                // decodes to x 2, z 1, y 1 within its block.
                int c = Long.numberOfTrailingZeros(m);
                m &= m - 1;
                int x = bx * 4 + (c & 3), y = by * 4 + (c >> 4), z = bz * 4 + ((c >> 2) & 3);
                // Columns are keyed by their sub-voxel x and z with y fixed at 0, and the map
                // keeps the lowest y seen in each column.
                long col = BlockPos.asLong(x, 0, z);
                if (y < bottom.get(col)) bottom.put(col, y);
            }
        }
        // Sort columns for a deterministic order.
        LongArrayList cols = new LongArrayList(bottom.keySet());
        cols.sort(Long::compare);
        for (long col : cols) {
            int x = BlockPos.getX(col), z = BlockPos.getZ(col);
            int y = bottom.get(col);
            // solid is queried in sub-voxel coordinates, one cell below the column's lowest cell.
            if (ctx.solid(x, y - 1, z)) continue; // supported from below: no slump
            long h = col * 0x9E3779B97F4A7C15L ^ seed;
            h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
            // r1 and r2 are two 20-bit fractions in [0, 1] taken from the mixed column hash, so a
            // given column and seed always slump the same way.
            double r1 = ((h >>> 11) & 0xFFFFF) / 1048575.0, r2 = ((h >>> 33) & 0xFFFFF) / 1048575.0;
            // Example with viscosity 0.5, r1 0.3 and r2 0.2: sag is 1 + 1 = 2 because 0.3 < 0.4
            // and 0.2 < 0.25. Drip is round(3 * 0.58) = 2 because 0.2 < 0.225, and length is
            // min(6, 4) = 4.
            int sag = r1 < viscosity * 0.8 ? 1 + (r2 < viscosity * 0.5 ? 1 : 0) : 0;
            int drip = r2 < viscosity * 0.45 ? (int) java.lang.Math.round(6f * viscosity * (0.4 + 0.6 * r1)) : 0;
            int length = java.lang.Math.min(SLUMP_STEPS, sag + drip);
            for (int k = 1; k <= length; k++) {
                // Growth stops at the first solid cell or existing sub-voxel below.
                if (ctx.solid(x, y - k, z) || set.has(x, y - k, z)) break;
                // full sag run, then each further sub-voxel is a coin flip - stalactites
                if (k > sag && ((h >>> (k * 3)) & 3) == 0 && k > 2) break;
                set.add(x, y - k, z);
            }
        }
    }

    /** Stamp a cast mask into empty space with its captured palette. */
    @Nullable
    static Result cast(SculptRequest r, Context ctx) {
        // For casts, the request kind is the slot number passed to ctx.cast.
        int slot = r.kind();
        CastData data = ctx.cast(slot);
        if (data == null || r.points().isEmpty()) return null;
        CastData.Unpacked u = data.unpack();
        if (u == null) return null;
        int[] boff = u.maskIndex();
        // Quarter turns use floorMod, so negative values wrap and -1 becomes 3. The scale index
        // wraps the same way, so 2 picks full scale and 5 picks half scale.
        int turns = java.lang.Math.floorMod(java.lang.Math.round(r.param(0)), 4);
        boolean mirror = r.param(1) >= 0.5f;
        float scale = SCALES[java.lang.Math.floorMod(java.lang.Math.round(r.param(2)), SCALES.length)];
        int sw = u.sx() * 4, sh = u.sy() * 4, sd = u.sz() * 4;
        // Mask sizes are the block counts times 4, in sub-voxels. A 3-block-wide cast at scale 0.5
        // is 12 cells wide and stamps 6, and no target dimension drops below 1.
        int tw0 = java.lang.Math.max(1, java.lang.Math.round(sw * scale));
        int th = java.lang.Math.max(1, java.lang.Math.round(sh * scale));
        int td0 = java.lang.Math.max(1, java.lang.Math.round(sd * scale));
        // An odd number of quarter turns swaps the stamped width and depth.
        int tw = (turns % 2 == 0) ? tw0 : td0;
        int td = (turns % 2 == 0) ? td0 : tw0;
        // place: target centered on the first point's X/Z, starting at its Y
        Vec3 p = r.points().get(0);
        // The origin is in sub-voxel units: the first point times 4, floored, then shifted back by
        // half the target width and depth.
        int ox = (int) java.lang.Math.floor(p.x * 4) - tw / 2;
        int oy = (int) java.lang.Math.floor(p.y * 4);
        int oz = (int) java.lang.Math.floor(p.z * 4) - td / 2;
        VoxelSet out = new VoxelSet();
        Long2IntOpenHashMap colors = new Long2IntOpenHashMap();
        for (int ty = 0; ty < th; ty++) {
            for (int tz = 0; tz < td; tz++) {
                for (int tx = 0; tx < tw; tx++) {
                    // invert rotation+mirror back to mask space
                    int ux, uz;
                    switch (turns) {
                        case 1 -> { ux = tz; uz = tw - 1 - tx; }
                        case 2 -> { ux = tw - 1 - tx; uz = td - 1 - tz; }
                        case 3 -> { ux = td - 1 - tz; uz = tx; }
                        default -> { ux = tx; uz = tz; }
                    }
                    // Mirroring flips along the mask's own X axis after un-rotating, which spans
                    // tw0 cells for any number of turns.
                    if (mirror) ux = tw0 - 1 - ux;
                    // Sampling takes the nearest source cell: at scale 2, target cells 0 and 1
                    // sample 0.25 and 0.75, and both floor to source cell 0.
                    int sx = (int) java.lang.Math.floor((ux + 0.5) / scale);
                    int sy = (int) java.lang.Math.floor((ty + 0.5) / scale);
                    int sz = (int) java.lang.Math.floor((uz + 0.5) / scale);
                    if (sx < 0 || sy < 0 || sz < 0 || sx >= sw || sy >= sh || sz >= sd) continue;
                    long m = u.mask(sx >> 2, sy >> 2, sz >> 2, boff);
                    if (m == 0) continue;
                    // The bit index uses the same x + 4z + 16y layout that slump decodes.
                    int bit = (sx & 3) | ((sz & 3) << 2) | ((sy & 3) << 4);
                    if (((m >>> bit) & 1L) == 0) continue;
                    int wx = ox + tx, wy = oy + ty, wz = oz + tz;
                    out.add(wx, wy, wz);
                    long key = BlockPos.asLong(wx >> 2, wy >> 2, wz >> 2);
                    // Each world block keeps the color of the first mask cell stamped into it, and
                    // negative colors are raised to 0.
                    if (!colors.containsKey(key)) {
                        colors.put(key, java.lang.Math.max(0, u.color(sx >> 2, sy >> 2, sz >> 2)));
                    }
                }
            }
        }
        // A stamp that sets no sub-voxels counts as a failure and returns null.
        return out.isEmpty() ? null : new Result(out, colors);
    }

}
