// Stand-in for Minecraft's ClientboundOpenScreenPacket (with NeoForge's extra data): the client opens the screen of a menu the server opened.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleOpenScreen(this);
    }
}
