// Stand-in for Minecraft's AttributeSupplier: default attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = Map.copyOf(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    Double base(Holder<Attribute> attribute) {
        // Gives null for an attribute never added, unlike Minecraft, whose lookups throw
        // IllegalArgumentException.
        return values.get(attribute);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
