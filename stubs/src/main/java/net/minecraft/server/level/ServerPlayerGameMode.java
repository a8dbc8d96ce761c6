// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode, item use, use on blocks and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Holds a server player's game mode and carries out its item use, block use and block breaking,
 * with fewer NeoForge hooks than Minecraft's class.
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private int destroyProgressStart;
    private BlockPos delayedDestroyPos;
    private int delayedTickStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        // No previous game mode is kept and no NeoForge game-mode-change event is posted here, so
        // no listener can veto the change.
        if (mode == gameMode) return false;
        gameMode = mode;
        var abilities = player.getAbilities();
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = !mode.isBlockPlacingRestricted();
        if (!abilities.mayfly) abilities.flying = false;
        if (mode == GameType.SPECTATOR) abilities.flying = true;
        player.onUpdateAbilities();
        return true;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    /** Uses the stack in the hand: RightClickItem may cancel, Item.use decides, and the returned stack replaces the held one. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        // In Minecraft a creative player's stack keeps its count and damage after use, but this
        // stub restores neither.
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack || !player.isUsingItem()) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }

    /** A use on a block: RightClickBlock, the block's useItemOn and (main hand) useWithoutItem unless sneaking with items, then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        return performUseItemOn(player, level, stack, hand, hit, gameMode);
    }

    /** The steps of a use on a block, the same on the client and the server. */
    public static InteractionResult performUseItemOn(net.minecraft.world.entity.player.Player player, Level level, ItemStack stack,
                                                     InteractionHand hand, BlockHitResult hit, GameType mode) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        // Only cancellation is honoured here; NeoForge also applies the event's use-block and
        // use-item settings.
        if (event.isCanceled()) return event.getCancellationResult();
        // A spectator always gets PASS here, while in Minecraft a spectator opens the block's menu
        // when it has one.
        if (mode == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemInteractionResult used = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (used.consumesAction()) return used.result();
            if (used == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (mode.isCreative()) stack.setCount(count);
        return result;
    }

    /** Block breaking as the client reports it: started, aborted or finished; a finish the server finds too early waits in tick. */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face) {
        Level level = player.level();
        switch (action) {
            case START_DESTROY_BLOCK -> {
                var click = new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START);
                if (NeoForge.EVENT_BUS.post(click).isCanceled()) return;
                if (isCreative()) {
                    destroyBlock(pos);
                    return;
                }
                if (player.blockActionRestricted(level, pos, gameMode)) return;
                destroyProgressStart = gameTicks;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F) {
                    destroyBlock(pos);
                } else {
                    isDestroyingBlock = true;
                    destroyPos = pos.immutable();
                }
            }
            case STOP_DESTROY_BLOCK -> {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.STOP));
                if (!isDestroyingBlock || !pos.equals(destroyPos)) return;
                isDestroyingBlock = false;
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) return;
                if (state.getDestroyProgress(player, level, pos) * (gameTicks - destroyProgressStart + 1) >= 0.7F) {
                    destroyBlock(pos);
                } else if (delayedDestroyPos == null) {
                    delayedDestroyPos = pos.immutable();
                    delayedTickStart = destroyProgressStart;
                }
            }
            case ABORT_DESTROY_BLOCK -> {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.ABORT));
                isDestroyingBlock = false;
            }
            default -> {
            }
        }
    }

    public void tick() {
        gameTicks++;
        if (delayedDestroyPos == null) return;
        BlockState state = player.level().getBlockState(delayedDestroyPos);
        if (state.isAir()) {
            delayedDestroyPos = null;
        } else if (state.getDestroyProgress(player, player.level(), delayedDestroyPos) * (gameTicks - delayedTickStart + 1) >= 1.0F) {
            BlockPos pos = delayedDestroyPos;
            delayedDestroyPos = null;
            destroyBlock(pos);
        }
    }

    /** Breaks the block as the player: BreakEvent may veto; the held tool is used, and with the right tool the block's loot drops. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (gameMode.isBlockPlacingRestricted()) event.setCanceled(true);
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || state.isAir()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        if (isCreative()) return level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        ItemStack tool = player.getMainHandItem();
        ItemStack copy = tool.copy();
        boolean canHarvest = player.hasCorrectToolForDrops(state, level, pos);
        tool.mineBlock(level, state, pos, player);
        // The block is replaced directly, skipping Block.playerWillDestroy and the experience drop
        // that Minecraft performs on a player break.
        boolean removed = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, state, be, copy);
        return removed;
    }
}
