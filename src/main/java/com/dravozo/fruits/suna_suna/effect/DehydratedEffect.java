/*
 * Defines a harmful effect with a sand-coloured tint. While it is active, attribute modifiers cut
 * movement speed and attack damage. Every 40 ticks of remaining duration it drains players' hunger
 * and hurts aquatic mobs, both scaled by the amplifier. The particles come from the fruit's own
 * dehydrated particle type.
 */
package com.dravozo.fruits.suna_suna.effect;

import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFDamageTypes;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class DehydratedEffect extends MobEffect {

    public DehydratedEffect() {
        super(MobEffectCategory.HARMFUL, 0xC9A86A);
        // ADD_MULTIPLIED_TOTAL takes 6% off the final speed.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, SunaSuna.id("dehydrated_speed"), -0.06,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, SunaSuna.id("dehydrated_attack"), -1.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs when the remaining duration is a multiple of 40, so every two seconds at 20 ticks
        // per second.
        return duration % 40 == 0;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity instanceof Player player) {
            // Amplifier 0 gives 1.0 exhaustion; amplifier 2 gives 3.0.
            player.causeFoodExhaustion(1.0f * (amplifier + 1));
        }
        // aquatic mobs also take damage as they dry out
        if (entity.getType().is(EntityTypeTags.AQUATIC)) {
            // No attacker is given, and damage is 1 + amplifier, so amplifier 1 deals 2.0.
            entity.hurt(DFDamageTypes.source(entity.level(), SunaSuna.DEHYDRATION_DAMAGE, null),
                    1.0f + amplifier);
        }
        // Returning true keeps the effect active.
        return true;
    }

    @Override
    public ParticleOptions createParticleOptions(MobEffectInstance effect) {
        return SunaParticles.DEHYDRATED.get();
    }
}
