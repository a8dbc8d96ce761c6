// Stand-in for Minecraft's ClientGamePacketListener: the client handler of the vanilla play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleBossUpdate(ClientboundBossEventPacket packet);
}
