package com.dravozo.fruits.suna_suna;

import com.dravozo.core.world.TerrainDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where sand meets the ground, on server and client levels alike. A surface is the top of a solid
 * block whose block above has no collision, as TerrainDestruction.findSurface finds it.
 */
public final class SunaGround {

    /**
     * The height of the first surface found walking down from {@code up} blocks above the block
     * holding {@code y} to {@code down} blocks below it, or NaN when the window holds none.
     */
    public static double surface(Level level, double x, double y, double z, int up, int down) {
        BlockPos top = TerrainDestruction.findSurface(level, Mth.floor(x), Mth.floor(y), Mth.floor(z), up, down);
        return top == null ? Double.NaN : top.getY() + 1.0;
    }

    /** Whether the point lies inside a solid block. */
    public static boolean inside(Level level, double x, double y, double z) {
        return solid(level, BlockPos.containing(x, y, z));
    }

    private static boolean solid(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return !s.isAir() && s.isSolidRender(level, pos);
    }

    private SunaGround() {
    }
}
