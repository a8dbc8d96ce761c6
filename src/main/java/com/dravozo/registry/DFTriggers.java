package com.dravozo.registry;

import com.dravozo.core.trigger.DevilFruitTrigger;

import java.util.function.Supplier;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Criterion triggers for advancements. */
public final class DFTriggers {

    /**
     * Advancement criteria refer to these triggers by registry key, such as
     * "dravozo:ate_fruit". Renaming an entry breaks every advancement file that uses the old
     * key.
     */
    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "dravozo");

    /**
     * Each entry constructs its own trigger instance. Firing one therefore never satisfies
     * criteria that listen on another, even though they share a class.
     */
    public static final Supplier<DevilFruitTrigger> ATE_FRUIT =
            TRIGGERS.register("ate_fruit", DevilFruitTrigger::new);
    public static final Supplier<DevilFruitTrigger> MAX_MASTERY =
            TRIGGERS.register("max_mastery", DevilFruitTrigger::new);
    public static final Supplier<DevilFruitTrigger> CHANGED_FORM =
            TRIGGERS.register("changed_form", DevilFruitTrigger::new);
    public static final Supplier<DevilFruitTrigger> LOGIA_PASSED =
            TRIGGERS.register("logia_passed", DevilFruitTrigger::new);

    /** Haki unlocked. */
    public static final Supplier<PlayerTrigger> HAKI_UNLOCKED =
            TRIGGERS.register("haki_unlocked", PlayerTrigger::new);
    /** Haki hit on a Logia user. */
    public static final Supplier<PlayerTrigger> HAKI_LOGIA_HIT =
            TRIGGERS.register("haki_logia_hit", PlayerTrigger::new);
    /** Haki mastered. */
    public static final Supplier<PlayerTrigger> HAKI_MASTER =
            TRIGGERS.register("haki_master", PlayerTrigger::new);

    /**
     * Holder of static registrations only.
     */
    private DFTriggers() {}
}
