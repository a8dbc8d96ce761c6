// Stand-in for Minecraft's IntegerProperty: an integer block-state property over a closed range.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        // The range is unchecked; Minecraft rejects a min below 0 or a max not above min.
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override
    public Collection<Integer> getPossibleValues() { return values; }

    @Override
    public String getName(Integer value) { return value.toString(); }
}
