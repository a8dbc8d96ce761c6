// Stand-in for Sable's plot: the far-off square of the level where a sub-level's blocks really sit.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class SubLevelPlot {
    public static final int SIZE = 4096;
    private static final int ORIGIN = 16_000_000;

    private final Level level;
    private final int minX;
    private final int minZ;
    private BoundingBox3i bounds = BoundingBox3i.EMPTY;

    public SubLevelPlot(Level level, int index) {
        this.level = level;
        this.minX = ORIGIN + index * SIZE;
        this.minZ = ORIGIN;
    }

    public int centerX() {
        return minX + SIZE / 2;
    }

    public int centerZ() {
        return minZ + SIZE / 2;
    }

    public boolean contains(double x, double z) {
        return x >= minX && x < minX + SIZE && z >= minZ && z < minZ + SIZE;
    }

    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    public void setBoundingBox(BoundingBox3i bounds) {
        this.bounds = bounds;
    }

    public void destroyAllBlocks() {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    if (!level.getBlockState(m.set(x, y, z)).isAir()) {
                        level.setBlock(m.immutable(), Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
        bounds = BoundingBox3i.EMPTY;
    }
}
