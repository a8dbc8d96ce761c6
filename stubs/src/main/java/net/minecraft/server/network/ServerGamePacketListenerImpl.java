// Stand-in for Minecraft's ServerGamePacketListenerImpl: a ServerPlayer's connection, which sends to its client and follows its moves.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final Connection connection;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    public Connection getConnection() {
        return connection;
    }

    /** The player moves where its client went; leaving the ground upward is a jump, and a landing deals the fall's damage. */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double dy = packet.y() - player.getY();
        boolean wasOnGround = player.onGround();
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setYHeadRot(packet.yRot());
        player.setOnGround(packet.isOnGround());
        if (wasOnGround && !packet.isOnGround() && dy > 0.0) player.jumpFromGround();
        player.doCheckFallDamage(dy, packet.isOnGround());
        aboveGroundTickCount = packet.isOnGround() ? 0 : aboveGroundTickCount + 1;
    }

    @Override
    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.isFlying() && player.getAbilities().mayfly;
    }
}
