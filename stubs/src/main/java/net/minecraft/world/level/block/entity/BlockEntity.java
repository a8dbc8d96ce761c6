// Stand-in for Minecraft's BlockEntity: extra data held at a block position, saved and loaded through NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps a block entity's type, immutable position, state and level. The save, load and sync hooks
 * do nothing until a subclass fills them.
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public void onLoad() {}

    /**
     * This stub only re-reads the block state when the block at the position is unchanged.
     * Minecraft's setChanged tells the level the entity changed and updates comparator neighbours.
     */
    public void setChanged() {
        if (level != null) {
            BlockState now = level.getBlockState(worldPosition);
            if (now.getBlock() == blockState.getBlock()) blockState = now;
        }
    }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    public void clearRemoved() { remove = false; }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {}

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) { loadAdditional(tag, registries); }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { loadWithComponents(tag, registries); }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (!tag.isEmpty()) loadWithComponents(tag, registries);
    }
}
