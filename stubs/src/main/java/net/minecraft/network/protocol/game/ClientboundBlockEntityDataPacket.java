// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // A block entity with no level uses the built-in registries here; Minecraft reads the
        // level's registries directly.
        RegistryAccess registries = be.getLevel() != null ? be.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getUpdateTag(registries));
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }
}
