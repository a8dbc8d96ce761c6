/*
 * Registers two PlayerTrigger advancement criteria under gura_gura/ through DFTriggers.TRIGGERS.
 * init exists only so GuraGura.register can force this registration.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.registry.DFTriggers;

public final class GuraTriggers {
    private GuraTriggers() {}

    public static final java.util.function.Supplier<net.minecraft.advancements.critereon.PlayerTrigger>
        USED_SHIMA_YURASHI = DFTriggers.TRIGGERS.register("gura_gura/used_shima_yurashi", net.minecraft.advancements.critereon.PlayerTrigger::new);
    public static final java.util.function.Supplier<net.minecraft.advancements.critereon.PlayerTrigger>
        OCEAN_SEAQUAKE = DFTriggers.TRIGGERS.register("gura_gura/ocean_seaquake", net.minecraft.advancements.critereon.PlayerTrigger::new);

    static void init() {}
}
