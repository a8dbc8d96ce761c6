package com.dravozo.core.rules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * Custom {@link GameRules} keys.
 */
public final class DFGameRules {

    /**
     * Stays null until register() runs.
     */
    public static GameRules.Key<GameRules.BooleanValue> KEEP_FRUIT;

    public static void register() {
        KEEP_FRUIT = GameRules.register(
                "keepFruit",
                GameRules.Category.PLAYER,
                GameRules.BooleanValue.create(false));
    }

    /**
     * @return {@code true} when the player's Devil Fruit should survive death.
     */
    public static boolean keepFruit(ServerPlayer player) {
        // Before registration the rule reads as false, so fruits are not kept.
        return KEEP_FRUIT != null
                && player.serverLevel().getGameRules().getBoolean(KEEP_FRUIT);
    }

    private DFGameRules() {}
}
