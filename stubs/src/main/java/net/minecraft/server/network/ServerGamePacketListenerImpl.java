// Stand-in for Minecraft's ServerGamePacketListenerImpl: a ServerPlayer's connection: packets to the client, and the moves and menu actions from it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /** The integrated client is in this process: a packet for its own player is handled by its connection at once. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        if (NetworkRegistry.isLocal(player) && mc.getConnection() != null) {
            mc.execute(() -> ((Packet<ClientGamePacketListener>) packet).handle(mc.getConnection()));
        }
    }

    /** A slot click from the client; the whole menu is sent back so the client's guess is set right. */
    public void handleContainerClick(int containerId, int slot, int button, ClickType type) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId || !menu.stillValid(player)) return;
        if (slot < AbstractContainerMenu.SLOT_CLICKED_OUTSIDE || slot >= menu.slots.size()) return;
        menu.clicked(slot, button, type, player);
        menu.sendAllDataToRemote();
    }

    public void handleContainerButtonClick(int containerId, int button) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(player) && menu.clickMenuButton(player, button)) menu.broadcastChanges();
    }

    /** The offer chosen in the merchant screen: its costs are moved into the payment slots. */
    public void handleSelectTrade(int index) {
        if (player.containerMenu instanceof net.minecraft.world.inventory.MerchantMenu menu && menu.stillValid(player)) {
            menu.setSelectionHint(index);
            menu.broadcastChanges();
        }
    }

    public void handleContainerClose(int containerId) {
        if (player.containerMenu.containerId == containerId) player.doCloseContainer();
    }

    /** The creative inventory's slot changes; only a player in creative may make them. */
    public void handleSetCreativeModeSlot(int slot, ItemStack stack) {
        if (!player.isCreative()) return;
        if (slot >= 0 && slot < player.inventoryMenu.slots.size()) {
            player.inventoryMenu.getSlot(slot).setByPlayer(stack);
            player.inventoryMenu.broadcastChanges();
        } else if (slot < 0 && !stack.isEmpty()) {
            player.drop(stack, true);
        }
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return true;
    }

    /** Moves the player and tells its client, which takes the new place over. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public Connection getConnection() {
        return connection;
    }

    /** The player moves where its client went, and that move is its motion here; leaving the ground upward is a jump, and a landing deals the fall's damage. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double dy = packet.y() - player.getY();
        boolean wasOnGround = player.onGround();
        player.setDeltaMovement(packet.x() - player.getX(), dy, packet.z() - player.getZ());
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setYHeadRot(packet.yRot());
        player.setOnGround(packet.isOnGround());
        if (wasOnGround && !packet.isOnGround() && dy > 0.0) player.jumpFromGround();
        player.doCheckFallDamage(dy, packet.isOnGround());
        aboveGroundTickCount = packet.isOnGround() ? 0 : aboveGroundTickCount + 1;
    }

    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.isFlying() && player.getAbilities().mayfly;
    }
}
