package com.dravozo.fruits.suna_suna;

import com.dravozo.fruits.suna_suna.effect.DehydratedEffect;
import com.dravozo.registry.DFMobEffects;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Suna Suna's mob effects. The dehydration level rides the effect's amplifier.
 */
public final class SunaEffects {

    /** The stacking dehydration debuff. */
    public static final DeferredHolder<MobEffect, MobEffect> DEHYDRATED =
            DFMobEffects.EFFECTS.register("suna_suna/dehydrated", DehydratedEffect::new);

    /**
     * Not applied by dehydrate itself; callers pass their own cap, and SandStorm passes 3.
     */
    public static final int MAX_LEVEL = 4;

    /**
     * Add or strengthen the dehydration on an entity: the amplifier grows by
     * {@code levels}, capped at {@code maxLevel}, and the duration becomes at
     * least {@code seconds} while never shortening the current one.
     *
     * @return the amplifier now applied, or -1 if the effect was not applied
     */
    public static int dehydrate(LivingEntity target, int seconds, int levels, int maxLevel,
                                @Nullable Entity source) {
        MobEffectInstance current = target.getEffect(DEHYDRATED);
        // A fresh effect starts at levels - 1, because amplifier 0 is the first level. An existing
        // one with amplifier 2, plus 1 level under a cap of 3, becomes 3.
        int amplifier = current == null ? levels - 1
                : Math.min(maxLevel, current.getAmplifier() + levels);
        // Also floors the amplifier at 0 when levels is zero or negative.
        amplifier = Math.max(0, Math.min(maxLevel, amplifier));
        // Duration is in ticks and never shorter than what remains on the current effect.
        int duration = Math.max(seconds * 20, current == null ? 0 : current.getDuration());
        return target.addEffect(new MobEffectInstance(DEHYDRATED, duration, amplifier), source)
                ? amplifier : -1;
    }

    /** Eager reference to trigger registration. */
    static void init() {
    }

    private SunaEffects() {
    }
}
