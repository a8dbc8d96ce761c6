// Stand-in for Minecraft's Slot: one slot of a container shown in a menu, with what may be placed in or taken from it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public int getContainerSlot() { return slot; }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) { set(stack); }

    public void setChanged() { container.setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public boolean isActive() { return true; }

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    public ItemStack remove(int amount) {
        ItemStack here = getItem();
        if (here.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = here.split(amount);
        set(here.isEmpty() ? ItemStack.EMPTY : here);
        return taken;
    }

    /** Takes up to count (and no more than max) when the player may, and calls onTake. */
    public ItemStack safeTake(int count, int max, Player player) {
        if (!mayPickup(player)) return ItemStack.EMPTY;
        ItemStack taken = remove(Math.min(count, max));
        if (!taken.isEmpty()) onTake(player, taken);
        return taken;
    }

    /** Puts up to count of the stack in when it fits; returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int n = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) return stack;
        if (here.isEmpty()) setByPlayer(stack.split(n));
        else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            setByPlayer(here);
        }
        return stack;
    }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
}
