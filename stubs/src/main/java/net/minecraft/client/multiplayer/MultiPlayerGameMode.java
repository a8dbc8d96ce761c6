// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode, its clicks in menus, and what its hands do to blocks, entities and items on the client and, sent, on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private boolean isDestroying;
    private BlockPos destroyBlockPos = BlockPos.ZERO;
    private float destroyProgress;
    private int destroyDelay;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        // Only stores the mode; Minecraft's also updates the player's abilities for it, so here
        // the flying permission does not follow the mode.
        localPlayerMode = mode;
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode.isCreative();
    }

    /** A menu button goes to the server's menu (clickMenuButton runs there only). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        minecraft.getConnection().send(server -> server.handleContainerButtonClick(containerId, buttonId));
    }

    /** A slot click: the client's menu takes it at once, and the server's menu in its next tick. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, type, player);
        minecraft.getConnection().send(server -> server.handleContainerClick(containerId, slotId, button, type));
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        ItemStack copy = stack.copy();
        // No check for creative mode or an open connection, unlike Minecraft, which sends the slot
        // only then.
        minecraft.getConnection().send(server -> server.handleSetCreativeModeSlot(slot, copy));
    }

    /** The use key on a block: the client runs the use at once, the server when the click reaches it. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        minecraft.getConnection().send(server -> server.handleUseItemOn(hand, hit));
        return ServerPlayerGameMode.performUseItemOn(player, minecraft.level, player.getItemInHand(hand), hand, hit, localPlayerMode);
    }

    /** The use key on nothing: RightClickItem, then the item's use; the returned stack replaces the held one. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        minecraft.getConnection().send(server -> server.handleUseItem(hand));
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.use(minecraft.level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        minecraft.getConnection().send(server -> server.handleInteract(target.getId(), hand));
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : player.interactOn(target, hand);
    }

    public void attack(Player player, Entity target) {
        minecraft.getConnection().send(server -> server.handleInteract(target.getId(), null));
        if (localPlayerMode != GameType.SPECTATOR) {
            player.attack(target);
            player.resetAttackStrengthTicker();
        }
    }

    public void releaseUsingItem(Player player) {
        minecraft.getConnection().send(server -> server.handlePlayerAction(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.ZERO, Direction.DOWN));
        player.releaseUsingItem();
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    /** The attack key on a block: LeftClickBlock, then the server is told; a block that does not break at once starts breaking. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player.blockActionRestricted(minecraft.level, pos, localPlayerMode)) return false;
        if (localPlayerMode.isCreative()) {
            // The block is not broken on the client here; Minecraft's creative branch destroys it
            // locally at once.
            send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            leftClick(pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
            destroyDelay = 5;
            return true;
        }
        if (isDestroying && pos.equals(destroyBlockPos)) return true;
        if (isDestroying) send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, face);
        send(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
        if (leftClick(pos, face, PlayerInteractEvent.LeftClickBlock.Action.START)) return true;
        BlockState state = minecraft.level.getBlockState(pos);
        // A block that breaks at once is left standing on the client here, where Minecraft's
        // destroys it locally.
        if (state.isAir() || state.getDestroyProgress(player, minecraft.level, pos) < 1.0F) {
            isDestroying = true;
            destroyBlockPos = pos.immutable();
            destroyProgress = 0.0F;
        }
        return true;
    }

    /** The attack key held on a block: the breaking goes on by the block's destroy progress each tick and finishes at 1. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (localPlayerMode.isCreative() || !isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            isDestroying = false;
            return false;
        }
        if (leftClick(pos, face, PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD)) return true;
        destroyProgress += state.getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            // Only the server is told; Minecraft's also destroys the block on the client and shows
            // crack progress while breaking.
            send(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
            destroyProgress = 0.0F;
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        // Unlike Minecraft's, this neither clears the crack overlay nor resets the attack strength
        // ticker.
        if (isDestroying) send(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN);
        isDestroying = false;
        destroyProgress = 0.0F;
    }

    private boolean leftClick(BlockPos pos, Direction face, PlayerInteractEvent.LeftClickBlock.Action action) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(minecraft.player, pos, face, action)).isCanceled();
    }

    private void send(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
        minecraft.getConnection().send(server -> server.handlePlayerAction(action, pos, face));
    }
}
