package com.dravozo.fruits.suna_suna;

import com.dravozo.registry.DFTriggers;

import java.util.function.Supplier;

import net.minecraft.advancements.critereon.PlayerTrigger;

/** Criterion triggers backing Suna Suna's advancements. */
public final class SunaTriggers {
    /**
     * Registered on DFTriggers.TRIGGERS when this class loads through init(). Advancements refer
     * to these by their "suna_suna/..." names, so renaming one breaks them.
     */
    public static final Supplier<PlayerTrigger> USED_SPADA = DFTriggers.TRIGGERS
            .register("suna_suna/used_desert_spada", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> OPENED_GIRASOLE = DFTriggers.TRIGGERS
            .register("suna_suna/opened_desert_girasole", PlayerTrigger::new);
    public static final Supplier<PlayerTrigger> USED_SABLES = DFTriggers.TRIGGERS
            .register("suna_suna/used_sables", PlayerTrigger::new);

    /** Forces class loading so the fields above register; called from {@link SunaSuna#register}. */
    static void init() {}

    private SunaTriggers() {}
}
