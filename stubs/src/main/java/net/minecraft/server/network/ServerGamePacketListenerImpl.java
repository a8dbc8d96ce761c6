// Stand-in for Minecraft's ServerGamePacketListenerImpl: a ServerPlayer's connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** Ticks spent off the ground; the flight kick is not modelled, the count only rises and resets. */
    public void tick() {
        aboveGroundTickCount = player.onGround() || player.getAbilities().mayfly ? 0 : aboveGroundTickCount + 1;
    }

    public Connection getConnection() {
        return connection;
    }
}
