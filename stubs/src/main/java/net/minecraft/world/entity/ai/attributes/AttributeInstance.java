// Stand-in for Minecraft's AttributeInstance: an attribute's base value and modifiers on one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute) {
        this(attribute, i -> {});
    }

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public Collection<AttributeModifier> getModifiers() {
        return modifiers.values();
    }

    public void removeModifiers() {
        modifiers.clear();
        onDirty.accept(this);
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        // Calls onDirty even when the value is unchanged, unlike Minecraft, which marks an
        // instance dirty only on a real change, so the map's sync set gains it anyway.
        baseValue = value;
        onDirty.accept(this);
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }


    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    public boolean removeModifier(ResourceLocation id) {
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this);
        return true;
    }


    /** base, plus ADD_VALUE sums; times (1 + ADD_MULTIPLIED_BASE sums); times each (1 + ADD_MULTIPLIED_TOTAL); then clamped. */
    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        }
        double r = v;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) r += v * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) r *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(r);
    }
}
