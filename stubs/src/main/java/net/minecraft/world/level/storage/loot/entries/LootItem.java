// Stand-in for Minecraft's LootItem: a loot entry giving one item.
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class LootItem {
    private final ItemLike item;

    LootItem(ItemLike item) { this.item = item; }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item); }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:item");
        json.addProperty("name", String.valueOf(BuiltInRegistries.ITEM.getKey(item.asItem())));
        return json;
    }

    public ItemStack createItemStack() { return new ItemStack(item); }

    public static class Builder {
        private final ItemLike item;

        Builder(ItemLike item) { this.item = item; }

        public LootItem build() { return new LootItem(item); }
    }
}
