// Stand-in for Minecraft's BlockGetter: read access to blocks, block entities and fluids, with ray clipping.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    default BlockHitResult clip(ClipContext ctx) { return Clipper.clip(this, ctx); }
}
