/*
 * Registers two PlayerTrigger advancement triggers in DFTriggers.TRIGGERS under supa_supa/ paths.
 * Because the fields are static, registration happens when the class is initialized, which
 * SupaSupa.register forces.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.registry.DFTriggers;

import java.util.function.Supplier;

import net.minecraft.advancements.critereon.PlayerTrigger;

/** Supa Supa advancement triggers. */
public final class SupaTriggers {

    public static final Supplier<PlayerTrigger> STEEL_WALL =
            DFTriggers.TRIGGERS.register("supa_supa/steel_wall", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> SHIP_IN_TWO =
            DFTriggers.TRIGGERS.register("supa_supa/ship_in_two", PlayerTrigger::new);

    /** Touch-loads this class from the module's register(). */
    static void init() {
    }

    private SupaTriggers() {
    }
}
