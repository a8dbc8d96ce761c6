package com.dravozo.core.util;

import com.dravozo.mixin.ServerGamePacketListenerImplAccessor;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resets the connection's above-ground tick counter for a player held in the air by an ability.
 */
public final class AirTime {
    /**
     * Call each tick the player is held up, so the counter never builds toward the flight kick.
     * Players without a connection are skipped.
     */
    public static void keepAirborne(ServerPlayer player) {
        if (player.connection != null) {
            ((ServerGamePacketListenerImplAccessor) player.connection).dravozo$setAboveGroundTickCount(0);
        }
    }

    private AirTime() {}
}
