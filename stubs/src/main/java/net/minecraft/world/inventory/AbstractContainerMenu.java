// Stand-in for Minecraft's AbstractContainerMenu: an open menu with its slots, the carried stack, clicks, shift-click moves and the sync of changes to the other side.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack lastCarried = ItemStack.EMPTY;
    @Nullable
    private ContainerSynchronizer synchronizer;
    private final List<ContainerListener> listeners = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean clickMenuButton(Player player, int button) { return false; }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public void addSlotListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot and the carried stack to the other side. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, ItemStack.EMPTY);
        lastCarried = null;
        broadcastChanges();
    }

    /** Tells the listeners and sends the slots and the carried stack that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (ItemStack.matches(lastSlots.get(i), now)) continue;
            lastSlots.set(i, now.copy());
            for (ContainerListener listener : listeners) listener.slotChanged(this, i, now);
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
        }
        if (lastCarried == null || !ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** A slot's content as the other side sent it. */
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.size()) slots.get(slot).set(stack);
    }

    /** A click on a slot (or outside the panel, SLOT_CLICKED_OUTSIDE) with a button, as the host's menus take it. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Only four click types; Minecraft also has drag, throw and collect-all clicks.
        if (type == ClickType.PICKUP) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0 || carried.isEmpty()) carried = ItemStack.EMPTY;
            } else if (slotId >= 0) {
                pickup(slots.get(slotId), button, player);
            }
        } else if (type == ClickType.QUICK_MOVE && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                 moved = quickMoveStack(player, slotId)) {
            }
        } else if (type == ClickType.SWAP && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack held = player.getInventory().getItem(button);
            ItemStack there = slot.getItem();
            if (held.isEmpty() && there.isEmpty()) return;
            if (!there.isEmpty() && !slot.mayPickup(player) || !held.isEmpty() && !slot.mayPlace(held)) return;
            player.getInventory().setItem(button, there);
            // Places the whole held stack; Minecraft caps it at the slot's limit and puts the rest
            // back in the inventory.
            slot.setByPlayer(held);
            if (!there.isEmpty()) slot.onTake(player, there);
        } else if (type == ClickType.CLONE && slotId >= 0 && player.getAbilities().instabuild && carried.isEmpty()) {
            ItemStack there = slots.get(slotId).getItem();
            if (!there.isEmpty()) carried = there.copyWithCount(there.getMaxStackSize());
        }
    }

    /**
     * No item click overrides (such as bundles) here, unlike Minecraft.
     */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack there = slot.getItem();
        if (there.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = slot.safeTake(button == 0 ? there.getCount() : (there.getCount() + 1) / 2, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(there, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.setByPlayer(carried);
                    carried = there;
                }
            } else if (ItemStack.isSameItemSameComponents(there, carried)) {
                ItemStack taken = slot.safeTake(there.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
        slot.setChanged();
    }

    /** The server gives back what is carried when the menu closes: into the inventory, or dropped when it is full. */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            // Always placed back; Minecraft drops it if the player is dead or disconnected.
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives the container's items back to the player (the crafting grid as a menu closes). */
    protected void clearContainer(Player player, Container container) {
        if (!(player instanceof ServerPlayer)) return;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /** Merges into stacking slots first, then fills empty ones, within [start, end), optionally from the end. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int max = slot.getMaxStackSize(there);
                    int move = Math.min(stack.getCount(), max - there.getCount());
                    if (move > 0) {
                        there.grow(move);
                        stack.shrink(move);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
            int move = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            slot.setByPlayer(stack.split(move));
            // Goes on to further empty slots; Minecraft stops after filling the first one.
            moved = true;
        }
        return moved;
    }
}
