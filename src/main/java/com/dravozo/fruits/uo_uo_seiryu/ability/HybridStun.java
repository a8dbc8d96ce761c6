package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.combat.Stun;

import net.minecraft.world.entity.LivingEntity;

/**
 * Stun helpers for the hybrid moves, delegating to {@link Stun}.
 */
public final class HybridStun {

    private HybridStun() {
    }

    /** Stun the target for the given number of ticks. */
    public static void apply(LivingEntity target, int ticks) {
        Stun.apply(target, ticks);
    }

    /** Lift a stun early. */
    public static void release(LivingEntity target) {
        Stun.release(target);
    }

    /**
     * Hellfire Ray uses this to re-stun targets whose stun has lapsed between its four-round
     * refreshes.
     */
    public static boolean stunned(LivingEntity target) {
        return Stun.stunned(target);
    }
}
