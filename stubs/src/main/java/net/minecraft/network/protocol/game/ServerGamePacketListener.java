// Stand-in for Minecraft's ServerGamePacketListener: the server handler of the vanilla play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet);
}
