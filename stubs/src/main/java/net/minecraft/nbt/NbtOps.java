// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    /**
     * Gives a numeric tag with TAG_END here, unlike Minecraft, which returns its end tag.
     */
    public Tag empty() {
        return new NumericTag(Tag.TAG_END, 0);
    }

    public Tag createNumeric(Number n) {
        // Keeps the Java number's width here, unlike Minecraft, whose createNumeric always makes a
        // double tag.
        byte id = n instanceof Byte ? Tag.TAG_BYTE : n instanceof Short ? Tag.TAG_SHORT : n instanceof Integer ? Tag.TAG_INT
                : n instanceof Long ? Tag.TAG_LONG : n instanceof Float ? Tag.TAG_FLOAT : Tag.TAG_DOUBLE;
        return new NumericTag(id, n);
    }

    public Tag createString(String s) {
        return StringTag.valueOf(s);
    }

    public Tag createBoolean(boolean b) {
        return new NumericTag(Tag.TAG_BYTE, (byte) (b ? 1 : 0));
    }

    public Tag createList(List<Tag> values) {
        // Only all-int lists are packed into an array here, unlike Minecraft, which also packs
        // all-byte and all-long lists.
        if (!values.isEmpty() && values.stream().allMatch(t -> t.getId() == Tag.TAG_INT))
            return new IntArrayTag(values.stream().mapToInt(t -> ((NumericTag) t).getAsNumber().intValue()).toArray());
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    public Tag createMap(Map<String, Tag> fields) {
        CompoundTag tag = new CompoundTag();
        fields.forEach(tag::put);
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n && n.getId() != Tag.TAG_END ? DataResult.success(n.getAsNumber())
                : DataResult.error(() -> "Not a number: " + t);
    }

    public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }

    public DataResult<Boolean> getBooleanValue(Tag t) {
        return getNumberValue(t).map(n -> n.byteValue() != 0);
    }

    public DataResult<List<Tag>> getList(Tag t) {
        if (t instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(this::createNumeric).toList());
        return t instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error(() -> "Not a list: " + t);
    }

    public DataResult<Map<String, Tag>> getMap(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        Map<String, Tag> out = new LinkedHashMap<>();
        c.getAllKeys().forEach(k -> out.put(k, c.get(k)));
        return DataResult.success(out);
    }
}
