// Stand-in for Minecraft's InventoryMenu: the player's own menu (2x2 crafting, armour, inventory, hotbar, off hand); the mod uses its block atlas id.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final Player owner;
    private final SimpleContainer craftSlots = new SimpleContainer(4) {
        @Override
        public void setChanged() {
            super.setChanged();
            InventoryMenu.this.slotsChanged(this);
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        for (int i = 0; i < 4; i++) {
            int type = i;
            // Only an ArmorItem of the matching type fits here in this stub, while Minecraft's
            // armour slots also take other wearables such as carved pumpkins and heads and keep
            // binding-cursed items from being taken off.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof ArmorItem armor && armor.getType().ordinal() == type; }

                @Override
                public int getMaxStackSize() { return 1; }
            });
        }
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + (y + 1) * 9, 8 + x * 18, 84 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public void slotsChanged(Container container) {
        CraftingMenu.slotChangedCraftingGrid(owner.level(), owner, craftSlots, 2, resultSlots);
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved;
        // Shift-clicking never sends a shield to the off-hand slot in this stub, unlike Minecraft,
        // which moves it there when that slot is empty.
        if (index < 9 || index == 45) moved = moveItemStackTo(stack, 9, 45, index == 0);
        else if (stack.getItem() instanceof ArmorItem armor && armor.getType().ordinal() < 4 && !slots.get(5 + armor.getType().ordinal()).hasItem())
            moved = moveItemStackTo(stack, 5 + armor.getType().ordinal(), 6 + armor.getType().ordinal(), false);
        else if (index < 36) moved = moveItemStackTo(stack, 36, 45, false);
        else moved = moveItemStackTo(stack, 9, 36, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        if (index == 0) player.drop(stack, false);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        clearContainer(player, craftSlots);
    }
}
