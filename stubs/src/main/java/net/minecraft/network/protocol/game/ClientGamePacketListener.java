// Stand-in for Minecraft's ClientGamePacketListener: the client handler of the vanilla play packets the mod sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
