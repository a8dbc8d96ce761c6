// Stand-in for Minecraft's BlockInput: the block state a command places, and the data of its block entity.
package net.minecraft.commands.arguments.blocks;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public record BlockInput(BlockState state, @Nullable CompoundTag tag) {
    public BlockState getState() {
        return state;
    }

    /** Sets the block, then loads the given data into its block entity. */
    public boolean place(ServerLevel level, BlockPos pos, int flags) {
        if (!level.setBlock(pos, state, flags)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (tag != null && be != null) be.loadWithComponents(tag, level.registryAccess());
        return true;
    }
}
