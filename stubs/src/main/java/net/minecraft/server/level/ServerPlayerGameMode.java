// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode and item use.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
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

    /** Uses the stack in the hand: Item.use decides, and the returned stack replaces the held one. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack || !player.isUsingItem()) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }
}
