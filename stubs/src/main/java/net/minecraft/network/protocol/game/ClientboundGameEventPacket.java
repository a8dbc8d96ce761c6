// Stand-in for Minecraft's ClientboundGameEventPacket: a change of the player's game mode or of the weather, told to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7);
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8);

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }

    public record Type(int id) {}
}
