package com.dravozo.core.gacha;

import com.dravozo.core.config.CoreConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Capability marker for key items that open caskets. The contract is one hook — by default the
 * key is spent when the config says so; override to change that.
 */
public interface CasketKey {

    /** A casket was just opened with this key. */
    default void onCasketOpened(ServerPlayer player, ItemStack key) {
        if (CoreConfig.CASKET_KEY_CONSUMED.get()) {
            // This shrinks the stack that was passed in, so the caller must pass the stack the
            // player actually holds for the key to be used up.
            key.shrink(1);
        }
    }
}
