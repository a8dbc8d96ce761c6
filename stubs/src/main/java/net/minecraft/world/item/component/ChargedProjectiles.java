// Stand-in for Minecraft's ChargedProjectiles: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public static ChargedProjectiles of(ItemStack stack) { return new ChargedProjectiles(List.of(stack.copy())); }

    public static ChargedProjectiles of(List<ItemStack> stacks) { return new ChargedProjectiles(stacks.stream().map(ItemStack::copy).toList()); }

    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }

    public boolean isEmpty() { return items.isEmpty(); }
}
