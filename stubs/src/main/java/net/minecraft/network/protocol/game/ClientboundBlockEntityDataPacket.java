// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(CompoundTag tag) {
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        RegistryAccess registries = be.getLevel() != null ? be.getLevel().registryAccess() : RegistryAccess.BUILTIN;
        return new ClientboundBlockEntityDataPacket(be.getUpdateTag(registries));
    }

    public CompoundTag getTag() {
        return tag;
    }
}
