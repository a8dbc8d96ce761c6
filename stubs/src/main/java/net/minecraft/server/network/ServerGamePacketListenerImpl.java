// Stand-in for Minecraft's ServerGamePacketListenerImpl: a ServerPlayer's connection: packets to the client, and the moves and menu actions from it.
package net.minecraft.server.network;

import javax.annotation.Nullable;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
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

    /** The player moves where its client went (a riding one only turns), and that move is its motion here unless the server set one still to be sent; leaving the ground upward is a jump, and a landing deals the fall's damage. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (player.isPassenger()) {
            player.setYRot(packet.yRot());
            player.setXRot(packet.xRot());
            player.setYHeadRot(packet.yRot());
            return;
        }
        double dy = packet.y() - player.getY();
        boolean wasOnGround = player.onGround();
        if (!player.hurtMarked) player.setDeltaMovement(packet.x() - player.getX(), dy, packet.z() - player.getZ());
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setYHeadRot(packet.yRot());
        player.setOnGround(packet.isOnGround());
        if (wasOnGround && !packet.isOnGround() && dy > 0.0) player.jumpFromGround();
        player.doCheckFallDamage(dy, packet.isOnGround());
        aboveGroundTickCount = packet.isOnGround() ? 0 : aboveGroundTickCount + 1;
    }

    /** The use key on a block face within reach. */
    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        double reach = player.blockInteractionRange() + 1.0;
        if (new AABB(hit.getBlockPos()).distanceToSqr(player.getEyePosition()) > reach * reach) return;
        InteractionResult result = player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
        if (result.shouldSwing()) player.swing(hand, true);
    }

    /** The use key on nothing: the held item is used. */
    public void handleUseItem(InteractionHand hand) {
        InteractionResult result = player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
        if (result.shouldSwing()) player.swing(hand, true);
    }

    /** The use key (a hand) or the attack key (no hand) on an entity within reach. */
    public void handleInteract(int entityId, @Nullable InteractionHand hand) {
        Entity target = player.serverLevel().getEntity(entityId);
        double reach = player.entityInteractionRange() + 1.0;
        if (target == null || target == player || target.getBoundingBox().distanceToSqr(player.getEyePosition()) > reach * reach) return;
        if (hand == null) {
            if (!(target instanceof ItemEntity)) player.attack(target);
        } else if (player.interactOn(target, hand).shouldSwing()) {
            player.swing(hand, true);
        }
    }

    /** Breaking blocks, dropping, swapping hands and letting go of an item in use. */
    public void handlePlayerAction(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
        switch (action) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                if (player.isSpectator()) return;
                ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
                player.stopUsingItem();
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                if (!player.isSpectator()) player.drop(action == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS);
            }
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            default -> player.gameMode.handleBlockBreakAction(pos, action, face);
        }
    }

    /** The death screen's Respawn button. */
    public void handleRespawn() {
        if (player.isDeadOrDying() || player.isRemoved()) player.server.getPlayerList().respawn(player, false);
    }

    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.isFlying() && player.mayFly();
    }
}
