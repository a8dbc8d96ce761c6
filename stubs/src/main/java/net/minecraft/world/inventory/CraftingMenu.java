// Stand-in for Minecraft's CraftingMenu: the 3x3 crafting table menu, whose result slot follows the matching recipe.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.CommonHooks;

public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final Player player;
    private final SimpleContainer craftSlots = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            CraftingMenu.this.slotsChanged(this);
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public CraftingMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 142));
    }

    /** The result a grid gives on the server: the first crafting recipe that matches, looked up with the crafting player set. */
    static void slotChangedCraftingGrid(Level level, Player player, Container craftSlots, int width, Container resultSlots) {
        if (level.isClientSide) return;
        List<ItemStack> grid = new ArrayList<>();
        for (int i = 0; i < craftSlots.getContainerSize(); i++) grid.add(craftSlots.getItem(i));
        CraftingInput input = CraftingInput.of(width, grid.size() / width, grid);
        CommonHooks.setCraftingPlayer(player);
        ItemStack result = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
            .map(h -> h.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
        CommonHooks.setCraftingPlayer(null);
        // Only sets the slot; Minecraft also checks the limitedCrafting rule and sends the result
        // slot to the client.
        resultSlots.setItem(0, result);
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> slotChangedCraftingGrid(level, player, craftSlots, 3, resultSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0).orElse(true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 10, slots.size(), true)) return ItemStack.EMPTY;
        } else if (index >= 10) {
            // Fails when the grid is full; Minecraft then moves between main inventory and hotbar.
            if (!moveItemStackTo(stack, 1, 10, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 10, slots.size(), false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        if (index == 0) player.drop(stack, false);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }
}
