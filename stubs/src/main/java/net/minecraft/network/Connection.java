// Stand-in for Minecraft's Connection: one end of a network connection (a netty handler), here an in-process one.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Connection other;
    private PacketListener listener;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Joins the two ends as an integrated server's local channel does: what one sends, the other's listener handles. */
    public static void connect(Connection a, Connection b) {
        a.other = b;
        b.other = a;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (other != null && other.listener != null) ((Packet<PacketListener>) packet).handle(other.listener);
    }
}
