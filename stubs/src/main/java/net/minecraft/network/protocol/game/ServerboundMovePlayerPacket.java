// Stand-in for Minecraft's ServerboundMovePlayerPacket: where the client moved its player, and whether it stands on the ground.
package net.minecraft.network.protocol.game;

public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean isOnGround) {
}
