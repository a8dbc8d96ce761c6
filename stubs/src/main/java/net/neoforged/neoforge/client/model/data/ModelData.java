// Stand-in for NeoForge's ModelData: per-position values a block model reads when it builds its quads.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        /**
         * Unlike NeoForge, which tests the value against the property's predicate and throws if it
         * fails, nothing is checked here.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(new IdentityHashMap<>(properties));
        }
    }
}
