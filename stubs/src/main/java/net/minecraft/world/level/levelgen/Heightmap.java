// Stand-in for Minecraft's Heightmap: which blocks count as the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lacks Minecraft's WORLD_SURFACE and OCEAN_FLOOR types and any stored column heights.
 */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
