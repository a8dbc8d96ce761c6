// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one slot of an open menu, or the carried stack (container and slot -1).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) implements Packet<ClientGamePacketListener> {
    public static final int CARRIED_ITEM = -1;

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerSetSlot(this);
    }
}
