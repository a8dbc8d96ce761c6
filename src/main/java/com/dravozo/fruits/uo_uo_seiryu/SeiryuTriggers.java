/*
 * Registers two PlayerTrigger advancement criteria in the shared DFTriggers register, each created
 * by PlayerTrigger::new when the register builds it.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.registry.DFTriggers;

import java.util.function.Supplier;

import net.minecraft.advancements.critereon.PlayerTrigger;

/** Uo Uo no Mi's advancement triggers. */
public final class SeiryuTriggers {

    public static final Supplier<PlayerTrigger> USED_RAGNARAKU = DFTriggers.TRIGGERS.register(
        "uo_uo_seiryu/used_ragnaraku",
        PlayerTrigger::new
    );

    public static final Supplier<PlayerTrigger> USED_THUNDER_STORM = DFTriggers.TRIGGERS.register(
        "uo_uo_seiryu/used_thunder_storm",
        PlayerTrigger::new
    );

    /**
     * Calling this empty method loads the class so both register calls run.
     */
    static void init() {
    }

    private SeiryuTriggers() {
    }
}
