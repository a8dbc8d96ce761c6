// Stand-in for Minecraft's Ingredient: the items (or item tag) a recipe slot accepts.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    static {
        // Loads the vanilla items so that item ids in recipe files resolve.
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.AIR);
    }

    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);
    /**
     * Sends the items' registry ids; Minecraft sends a list of item stacks, so the bytes differ.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of((buf, ing) -> {
        List<Item> items = ing.items();
        buf.writeVarInt(items.size());
        for (Item i : items) buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(i));
    }, buf -> {
        int n = buf.readVarInt();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < n; i++) items.add(BuiltInRegistries.ITEM.get(buf.readResourceLocation()));
        return items.isEmpty() ? EMPTY : new Ingredient(items, null);
    });

    private final List<Item> items;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike i : items) list.add(i.asItem());
        return list.isEmpty() ? EMPTY : new Ingredient(list, null);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    private List<Item> items() {
        if (tag == null) return items;
        List<Item> out = new ArrayList<>();
        for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(h.value());
        return out;
    }

    public boolean isEmpty() { return tag == null && items.isEmpty(); }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        if (tag != null) return stack.is(tag);
        return items.contains(stack.getItem());
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient ing) {
                if (ing.tag != null) return DataResult.success(ops.createMap(Map.of("tag", ops.createString(ing.tag.location().toString()))));
                List<T> values = new ArrayList<>();
                for (Item i : ing.items) {
                    Map<String, T> m = new LinkedHashMap<>();
                    m.put("item", ops.createString(BuiltInRegistries.ITEM.getKey(i).toString()));
                    values.add(ops.createMap(m));
                }
                return DataResult.success(values.size() == 1 ? values.get(0) : ops.createList(values));
            }

            @Override
            public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
                DataResult<List<T>> list = ops.getList(input);
                List<T> entries = list.result().orElse(List.of(input));
                List<Item> items = new ArrayList<>();
                for (T e : entries) {
                    Map<String, T> m = ops.getMap(e).result().orElse(Map.of());
                    // A tag entry ends parsing and drops the array's other entries; Minecraft
                    // keeps tags and items together in one ingredient.
                    if (m.containsKey("tag")) {
                        String t = ops.getStringValue(m.get("tag")).result().orElse("");
                        return DataResult.success(of(TagKey.create(Registries.ITEM, ResourceLocation.parse(t))));
                    }
                    String id = m.containsKey("item") ? ops.getStringValue(m.get("item")).result().orElse("") : "";
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                    if (item == null) return DataResult.error(() -> "Unknown item '" + id + "'");
                    items.add(item);
                }
                if (items.isEmpty() && !allowEmpty) return DataResult.error(() -> "Item array cannot be empty");
                return DataResult.success(items.isEmpty() ? EMPTY : new Ingredient(items, null));
            }
        };
    }
}
