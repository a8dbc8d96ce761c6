// Stand-in for Minecraft's ClientboundBossEventPacket: a boss bar added or changed (name, progress, colour) or removed on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundBossEventPacket(UUID id, Component name, float progress, String color, boolean remove) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleBossUpdate(this);
    }
}
