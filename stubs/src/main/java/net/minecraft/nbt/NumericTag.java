// Stand-in for Minecraft's NumericTag: an NBT number of any width.
package net.minecraft.nbt;

import java.util.Objects;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public byte getId() {
        return id;
    }

    public Tag copy() {
        return this;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }

    @Override
    public String toString() {
        // Omits the type suffix that Minecraft's tags print, as in 1b.
        return value.toString();
    }
}
