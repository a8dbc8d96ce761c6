// Stand-in for Minecraft's ClientboundCooldownPacket: an item's cooldown started on the server, started on the client too.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.Item;

public record ClientboundCooldownPacket(Item item, int duration) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleItemCooldown(this);
    }
}
