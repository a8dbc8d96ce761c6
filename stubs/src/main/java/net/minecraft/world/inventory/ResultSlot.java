// Stand-in for Minecraft's ResultSlot: a crafting result, taken but never placed into; taking it uses up one of each grid item.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final Container craftSlots;

    public ResultSlot(Player player, Container craftSlots, Container resultSlots, int slot, int x, int y) {
        super(resultSlots, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) { return false; }

    @Override
    public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack here = craftSlots.getItem(i);
            if (here.isEmpty()) continue;
            here.shrink(1);
            craftSlots.setItem(i, here.isEmpty() ? ItemStack.EMPTY : here);
        }
    }
}
