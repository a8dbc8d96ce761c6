// Stand-in for Minecraft's ItemInput: the item a command names, made into stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemInput(Item item) {
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (!allowOversizedStacks && count > stack.getMaxStackSize())
            throw new SimpleCommandExceptionType(new LiteralMessage("Can't give more than " + stack.getMaxStackSize() + " of " + serialize())).create();
        return stack;
    }

    public String serialize() {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
