// Stand-in for NeoForge's VariantBlockStateBuilder: a blockstate JSON mapping (partial) block states to models.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VariantBlockStateBuilder {
    private final Block owner;
    private final Map<PartialBlockstate, ConfiguredModel[]> models = new LinkedHashMap<>();

    VariantBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public PartialBlockstate partialState() {
        return new PartialBlockstate(this);
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        for (BlockState state : owner.getStateDefinition().getPossibleStates()) {
            PartialBlockstate partial = new PartialBlockstate(this);
            for (Property<?> p : state.getProperties()) partial.values.put(p, state.getValue(p));
            models.put(partial, mapper.apply(state));
        }
        return this;
    }

    JsonObject toJson() {
        JsonObject variants = new JsonObject();
        models.forEach((state, configured) -> {
            if (configured.length == 1) {
                variants.add(state.key(), configured[0].toJson());
            } else {
                JsonArray list = new JsonArray();
                for (ConfiguredModel m : configured) list.add(m.toJson());
                variants.add(state.key(), list);
            }
        });
        JsonObject root = new JsonObject();
        root.add("variants", variants);
        return root;
    }

    public static final class PartialBlockstate {
        private final VariantBlockStateBuilder owner;
        private final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();

        PartialBlockstate(VariantBlockStateBuilder owner) {
            this.owner = owner;
        }

        /**
         * The value is stored without checks; NeoForge's partial state throws when the property
         * does not belong to the block or is already set.
         */
        public <T extends Comparable<T>> PartialBlockstate with(Property<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ConfiguredModel.Builder<VariantBlockStateBuilder> modelForState() {
            return new ConfiguredModel.Builder<>(models -> {
                owner.models.put(this, models);
                return owner;
            });
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        String key() {
            StringBuilder sb = new StringBuilder();
            values.forEach((p, v) -> {
                if (sb.length() > 0) sb.append(',');
                sb.append(p.getName()).append('=').append(((Property) p).getName((Comparable) v));
            });
            return sb.toString();
        }
    }
}
