// Stand-in for Minecraft's Packet: a vanilla packet handled by a listener of the receiving side.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
