// Stand-in for Minecraft's Inventory: a player's item slots (36 main, 4 armor, 1 offhand).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Each item ticks in its slot: its index in the main, armor or offhand list, and whether that index is the selected one. */
    public void tick() {
        for (NonNullList<ItemStack> list : List.of(items, armor, offhand)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    /** The mouse wheel moves the hotbar selection one slot, up the wheel to the left, wrapping round. */
    public void swapPaint(double direction) {
        int step = (int) Math.signum(direction);
        selected = Math.floorMod(selected - step, 9);
    }

    private NonNullList<ItemStack> listFor(int slot) {
        return slot < 36 ? items : slot < 40 ? armor : offhand;
    }

    private int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int getContainerSize() {
        return 41;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < 41 ? listFor(slot).get(indexIn(slot)) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < 41) listFor(slot).set(indexIn(slot), stack);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
        armor.replaceAll(s -> ItemStack.EMPTY);
        offhand.replaceAll(s -> ItemStack.EMPTY);
    }

    /** Adds the stack to the inventory, dropping what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public boolean contains(Predicate<ItemStack> test) {
        return hasAnyMatching(test);
    }

    /** Merges into matching stacks of the main inventory, then fills free slots; true when the whole stack went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }
}
