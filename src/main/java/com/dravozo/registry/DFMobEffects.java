/*
 * Registers the armament coating mob effect, which is beneficial.
 */
package com.dravozo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFMobEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "dravozo");

    public static final DeferredHolder<MobEffect, MobEffect> ARMAMENT_COATING = EFFECTS.register(
            "armament_coating", () -> new CoreEffect(MobEffectCategory.BENEFICIAL, 0x2A2633));

    /**
     * A public subclass that exposes a constructor, because MobEffect's own constructor is
     * protected. It adds no behaviour.
     */
    public static class CoreEffect extends MobEffect {
        public CoreEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    private DFMobEffects() {
    }
}
