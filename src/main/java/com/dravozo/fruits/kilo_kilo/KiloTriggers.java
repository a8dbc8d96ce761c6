/*
 * Registers three player advancement triggers under kilo_kilo paths in the shared trigger
 * registry. The empty init exists so that calling it from KiloKilo.register loads this class and
 * queues these registrations along with the other kilo-kilo holders.
 */
package com.dravozo.fruits.kilo_kilo;

import com.dravozo.registry.DFTriggers;

import java.util.function.Supplier;

import net.minecraft.advancements.critereon.PlayerTrigger;

/** Advancement triggers of the kilo-kilo no mi. */
public final class KiloTriggers {
    public static final Supplier<PlayerTrigger> FEATHER_JUMP = DFTriggers.TRIGGERS.register(
            "kilo_kilo/feather_jump", PlayerTrigger::new);

    public static final Supplier<PlayerTrigger> WRECKING_BALL = DFTriggers.TRIGGERS.register(
            "kilo_kilo/wrecking_ball", PlayerTrigger::new);

    public static final Supplier<PlayerTrigger> SANK_RAFT = DFTriggers.TRIGGERS.register(
            "kilo_kilo/sank_raft", PlayerTrigger::new);

    /** Forces the registrations to run. */
    static void init() {
    }

    private KiloTriggers() {
    }
}
