// Stand-in for Minecraft's StateDefinition: all states of an owner, one per combination of its property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // Kept in add order here; Minecraft sorts properties by name, which changes the order of
        // states and what any() returns.
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> all = new HashMap<>();
        List<S> list = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            S s = factory.apply(owner, c);
            all.put(c, s);
            list.add(s);
        }
        for (S s : list) s.all = all;
        this.states = List.copyOf(list);
    }

    public S any() { return states.get(0); }

    public List<S> getPossibleStates() { return states; }

    public Collection<Property<?>> getProperties() { return properties.values(); }

    public Property<?> getProperty(String name) { return properties.get(name); }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            // A repeated name silently replaces the earlier property, while Minecraft's builder
            // throws on duplicate names and on properties with fewer than two values.
            for (Property<?> p : props) properties.put(p.getName(), p);
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
