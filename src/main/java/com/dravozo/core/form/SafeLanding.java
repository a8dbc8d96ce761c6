package com.dravozo.core.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * A one-time "soft landing" grant per player, with a short slow-falling effect.
 *
 * <p>Released when the player lands, takes water, or lingers longer than a minute.
 */
public final class SafeLanding {
    /** A minute: the safety net for "the fall never came". */
    private static final int MAX_TICKS = 20 * 60;

    /** Player → game time granted; kept in memory. */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    public static void grant(ServerPlayer player) {
        // A repeat grant restarts the age from the current game time.
        ACTIVE.put(player.getUUID(), player.level().getGameTime());
        // Slow falling for 60 ticks (3 seconds) at level I, not ambient, with no particles but
        // with the icon shown.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
        // Clears the fall already accumulated, so a fall that began before the grant is not
        // counted.
        player.fallDistance = 0F;
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /** Spends the grant; returns whether one was spent. */
    public static boolean consume(ServerPlayer player) {
        return ACTIVE.remove(player.getUUID()) != null;
    }

    /** Per-tick maintenance for every player (cheap map probe when inactive). */
    public static void tick(ServerPlayer player) {
        Long granted = ACTIVE.get(player.getUUID());
        if (granted == null) {
            return;
        }
        long age = player.level().getGameTime() - granted;
        // The age > 5 guard keeps a player who was granted while standing on the ground from
        // losing the grant straight away. && binds tighter than ||, so the ground check applies
        // only together with that guard. MAX_TICKS is 1200 ticks.
        if (age > MAX_TICKS || player.isInWater() || age > 5 && player.onGround() && player.fallDistance == 0F) {
            ACTIVE.remove(player.getUUID()); // landed, splashed down, or the grant expired unused
        }
    }

    /**
     * Takes a UUID so the entry can be dropped without a ServerPlayer.
     */
    public static void forget(UUID player) {
        ACTIVE.remove(player);
    }

    private SafeLanding() {
    }
}
