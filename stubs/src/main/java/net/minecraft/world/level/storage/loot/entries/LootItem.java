// Stand-in for Minecraft's LootItem: a loot entry giving one item, written {"type": "minecraft:item", "name": id}.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class LootItem {
    private static final String TYPE = "minecraft:item";
    private static final Codec<Item> ITEM = ResourceLocation.CODEC.comapFlatMap(
            id -> BuiltInRegistries.ITEM.containsKey(id) ? DataResult.success(BuiltInRegistries.ITEM.get(id)) : DataResult.error(() -> "Unknown item " + id),
            BuiltInRegistries.ITEM::getKey);
    private static final Codec<String> TYPE_CODEC = Codec.STRING.validate(
            t -> TYPE.equals(t) ? DataResult.success(t) : DataResult.error(() -> "Unsupported loot entry type " + t));
    /**
     * Only type and name are read; the weight, quality, conditions and functions of Minecraft's
     * item entry are ignored, and any entry type but minecraft:item fails to parse.
     */
    public static final Codec<LootItem> CODEC = RecordCodecBuilder.create(i -> i.group(
                    TYPE_CODEC.fieldOf("type").forGetter(e -> TYPE),
                    ITEM.fieldOf("name").forGetter(e -> e.item))
            .apply(i, (type, item) -> new LootItem(item)));

    private final Item item;

    LootItem(ItemLike item) { this.item = item.asItem(); }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item); }

    public ItemStack createItemStack() { return new ItemStack(item); }

    public static class Builder {
        private final ItemLike item;

        Builder(ItemLike item) { this.item = item; }

        public LootItem build() { return new LootItem(item); }
    }
}
