// Stand-in for Minecraft's ClientboundRespawnPacket: the server has respawned the client's player or moved it to another level (its type and key).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundRespawnPacket(Holder<DimensionType> dimensionType, ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
