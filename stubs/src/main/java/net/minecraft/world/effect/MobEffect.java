// Stand-in for Minecraft's MobEffect: a status effect kind with category, color and attribute modifiers.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Keeps an effect's color and its attribute modifiers, which scale with amplifier + 1. Unlike
 * Minecraft's MobEffect, it drops the category passed to the constructor.
 */
public class MobEffect {
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.color = color;
    }


    public int getColor() {
        return color;
    }


    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Effect modifiers scale with amplifier + 1. */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance inst = entity.getAttribute(attribute);
            if (inst != null) {
                inst.addOrUpdateTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
            }
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance inst = entity.getAttribute(attribute);
            if (inst != null) inst.removeModifier(m.id());
        });
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    /**
     * Null in this stub; Minecraft builds an entity-effect particle in the effect's color.
     */
    public ParticleOptions createParticleOptions(MobEffectInstance effect) {
        return null;
    }
}
