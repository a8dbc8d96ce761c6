/*
 * Registers Doru Doru's advancement criteria as PlayerTrigger instances in the shared trigger
 * register, each under a doru_doru/ path. Code fires a criterion through get() once the register
 * has run, and the empty init forces the class to load.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.registry.DFTriggers;

import java.util.function.Supplier;

import net.minecraft.advancements.critereon.PlayerTrigger;

/** Doru Doru's advancement criteria. */
public final class DoruTriggers {
    public static final Supplier<PlayerTrigger> FIRST_ARCH =
            DFTriggers.TRIGGERS.register("doru_doru/first_arch", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> SYMMETRY =
            DFTriggers.TRIGGERS.register("doru_doru/symmetry", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> CAST_MOLD =
            DFTriggers.TRIGGERS.register("doru_doru/cast_mold", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> ENCASE =
            DFTriggers.TRIGGERS.register("doru_doru/encase", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> MELT_WALL =
            DFTriggers.TRIGGERS.register("doru_doru/melt_wall", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> CHAMPION =
            DFTriggers.TRIGGERS.register("doru_doru/champion", PlayerTrigger::new);

    /** Forces the class (and so its registrations) to load. */
    static void init() {
    }

    /**
     * The class only holds constants and init, so it is never instantiated.
     */
    private DoruTriggers() {
    }
}
