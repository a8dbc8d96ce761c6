// Stand-in for Minecraft's PlacementModifier: one step turning a feature's position into the positions it is placed at.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> type();
}
