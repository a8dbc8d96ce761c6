// Stand-in for Minecraft's ServerboundMovePlayerPacket: where the client moved its player, and whether it stands on the ground.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean isOnGround)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
