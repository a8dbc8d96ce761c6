// Stand-in for Minecraft's ClientPacketListener: the client end of the connection; what the player does goes to its server player's connection in process.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public class ClientPacketListener implements ClientGamePacketListener {
    /** Sends to the server: the action runs on the server player's connection in the server's next tick. */
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ServerPlayer player = server == null || mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (player != null) server.execute(() -> packet.accept(player.connection));
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), Minecraft.getInstance(), packet.containerId(), packet.title(), packet.extraData());
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        if (packet.containerId() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) player.containerMenu.setCarried(packet.item());
        else if (packet.containerId() == 0) player.inventoryMenu.setItem(packet.slot(), packet.item());
        else if (packet.containerId() == player.containerMenu.containerId) player.containerMenu.setItem(packet.slot(), packet.item());
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (packet.event() == ClientboundGameEventPacket.CHANGE_GAME_MODE && mc.gameMode != null) mc.gameMode.setLocalMode(GameType.values()[(int) packet.param()]);
    }

    @Override
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
        Minecraft.getInstance().gui.getBossOverlay().update(packet);
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && packet.containerId() == player.containerMenu.containerId) player.clientSideCloseContainer();
    }
}
