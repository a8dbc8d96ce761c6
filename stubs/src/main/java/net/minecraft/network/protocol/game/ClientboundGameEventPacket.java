// Stand-in for Minecraft's ClientboundGameEventPacket: a game event for the client; here the change of the player's game mode.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(int event, float param) implements Packet<ClientGamePacketListener> {
    public static final int CHANGE_GAME_MODE = 3;

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleGameEvent(this);
    }
}
