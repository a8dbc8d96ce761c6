// Stand-in for Minecraft's ClientboundSetHealthPacket: the client's player's health, sent when it changes.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetHealth(this);
    }
}
