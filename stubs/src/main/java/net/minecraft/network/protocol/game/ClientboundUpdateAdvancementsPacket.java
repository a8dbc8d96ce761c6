// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket: the advancements the player has just completed.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateAdvancementsPacket(List<AdvancementHolder> completed) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleUpdateAdvancementsPacket(this);
    }
}
