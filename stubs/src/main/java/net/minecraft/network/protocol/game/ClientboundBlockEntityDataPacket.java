// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        RegistryAccess registries = be.getLevel() != null ? be.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), be.getUpdateTag(registries));
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }
}
