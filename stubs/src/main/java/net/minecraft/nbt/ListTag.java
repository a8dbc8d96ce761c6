// Stand-in for Minecraft's ListTag: an ordered NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    public Tag get(int i) {
        return list.get(i);
    }

    public int size() {
        return list.size();
    }

    public Tag set(int i, Tag t) {
        return list.set(i, t);
    }

    /**
     * Any tag type is accepted here, unlike Minecraft's ListTag, which throws when a tag's type
     * differs from the list's elements.
     */
    public void add(int i, Tag t) {
        list.add(i, t);
    }

    public Tag remove(int i) {
        return list.remove(i);
    }

    public CompoundTag getCompound(int i) {
        return i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public double getDouble(int i) {
        return i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsNumber().doubleValue() : 0;
    }

    public String getString(int i) {
        return i < list.size() && list.get(i) instanceof StringTag s ? s.value() : "";
    }

    public ListTag copy() {
        ListTag out = new ListTag();
        list.forEach(t -> out.add(t.copy()));
        return out;
    }
}
