// Stand-in for Minecraft's ClientboundContainerClosePacket: the server closed the menu, so the client closes its screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerClose(this);
    }
}
