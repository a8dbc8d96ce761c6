// Stand-in for Minecraft's IntArrayTag: an NBT int array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    public byte getId() {
        return TAG_INT_ARRAY;
    }

    public Tag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Prints [1, 2, 3] here, unlike Minecraft, which prints [I;1,2,3].
        return Arrays.toString(data);
    }
}
