// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server moved the client's own player (a teleport), which the client takes over.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
