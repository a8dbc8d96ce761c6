// Stand-in for Minecraft's Property: a named block-state property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String name) {
        for (T v : getPossibleValues()) if (getName(v).equals(name)) return Optional.of(v);
        return Optional.empty();
    }

    /**
     * Gives only the name; Minecraft's version also lists the value class and the possible values.
     */
    @Override
    public String toString() { return name; }
}
