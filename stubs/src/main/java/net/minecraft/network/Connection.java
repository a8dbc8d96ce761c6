// Stand-in for Minecraft's Connection: one end of a network connection (a netty handler), here an in-process one.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }
}
