// Stand-in for Minecraft's ItemInput: the item a command names, made into stacks.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemInput(Item item) {
    public ItemStack createItemStack(int count) {
        return new ItemStack(item, count);
    }

    public String serialize() {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
