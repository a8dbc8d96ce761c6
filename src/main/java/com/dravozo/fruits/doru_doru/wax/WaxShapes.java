/*
 * Turns a 64-bit mask of 4x4x4 wax cells into a VoxelShape by greedy meshing and caches the result
 * per mask. build repeatedly takes the lowest remaining cell and grows a box from it along x, then
 * z, then y while every cell is set. It then clears that box's cells and adds the box to the
 * union; row and slab test one line and one layer of cells.
 */
package com.dravozo.fruits.doru_doru.wax;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Greedy meshing: a filled wax mask becomes a small set of merged boxes that
 * cover it exactly.
 *
 * <p>Shapes are memoized by mask.
 */
public final class WaxShapes {
    /** LRU cache size. */
    private static final int CACHE = 4096;

    /**
     * In access order, each get moves an entry to the newest end, and removeEldestEntry drops the
     * least recently used mask once more than CACHE are stored.
     */
    private static final Map<Long, VoxelShape> SHAPES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, VoxelShape> eldest) {
            return this.size() > CACHE;
        }
    };

    public static VoxelShape shape(final long mask) {
        if (mask == -1L) {
            return Shapes.block();
        }

        if (mask == 0L) {
            return Shapes.empty();
        }

        VoxelShape cached = null;
        // Even reads take the lock because a get reorders the map; build runs outside it.
        synchronized (SHAPES) {
            cached = SHAPES.get(mask);
        }

        if (cached != null) {
            return cached;
        }

        final VoxelShape shape = build(mask);

        synchronized (SHAPES) {
            SHAPES.put(mask, shape);
        }

        return shape;
    }

    private static VoxelShape build(final long mask) {
        long left = mask;
        VoxelShape shape = Shapes.empty();
        int x0, y0, z0, x1, y1, z1;

        while (left != 0L) {
            final int i = Long.numberOfTrailingZeros(left);
            // Bit i decodes as x = i & 3, z = (i >> 2) & 3 and y = i >> 4, so bit 37 is x 1, z 1,
            // y 2.
            x0 = x1 = i & 3;
            z0 = z1 = i >> 2 & 3;
            y0 = y1 = i >> 4;

            while (x1 + 1 < 4 && WaxMask.has(left, x1 + 1, y0, z0)) {
                x1++;
            }

            while (z1 + 1 < 4 && row(left, x0, x1, y0, z1 + 1)) {
                z1++;
            }

            while (y1 + 1 < 4 && slab(left, x0, x1, z0, z1, y1 + 1)) {
                y1++;
            }

            // Clearing the box from left stops later boxes from overlapping it and ends the loop
            // once every cell is covered.
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        left = WaxMask.without(left, x, y, z);
                    }
                }
            }

            shape = Shapes.or(shape, Shapes.box(
                            x0 / 4.0, y0 / 4.0, z0 / 4.0,
                            (x1 + 1) / 4.0, (y1 + 1) / 4.0,
                            (z1 + 1) / 4.0));
        }

        // optimize simplifies the accumulated union before it is cached.
        return shape.optimize();
    }

    private static boolean row(final long m, final int x0, final int x1, final int y, final int z) {
        for (int x = x0; x <= x1; x++) {
            if (!WaxMask.has(m, x, y, z)) {
                return false;
            }
        }
        return true;
    }

    private static boolean slab(final long m, final int x0, final int x1, final int z0, final int z1, final int y) {
        for (int z = z0; z <= z1; z++) {
            if (!row(m, x0, x1, y, z)) {
                return false;
            }
        }
        return true;
    }

    private WaxShapes() {
    }
}
