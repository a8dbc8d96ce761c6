// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory: a list of tabs at the panel's left, the selected tab's items in five rows of nine (named as drawn text; the wheel scrolls), and the hotbar.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/creative_inventory/tab_items.png");
    private static final int TAB_WIDTH = 96;
    private static final int TAB_HEIGHT = 12;
    private final List<CreativeModeTab> tabs = CreativeModeTabs.allTabs();
    private CreativeModeTab selectedTab;
    private int row;

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        imageWidth = 195;
        imageHeight = 136;
        // Always starts on the first tab, unlike Minecraft, which keeps the last chosen tab
        // between openings.
        selectedTab = tabs.get(0);
    }

    @Override
    protected void init() {
        super.init();
        selectTab(selectedTab);
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        row = 0;
        fill();
    }

    private void fill() {
        List<ItemStack> items = selectedTab.getDisplayItems();
        for (int i = 0; i < 45; i++) {
            int at = row * 9 + i;
            menu.items.setItem(i, at < items.size() ? items.get(at) : ItemStack.EMPTY);
        }
    }

    private int tabY(int i) {
        return topPos + i * TAB_HEIGHT;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        for (int i = 0; i < tabs.size(); i++) {
            CreativeModeTab tab = tabs.get(i);
            int x = leftPos - TAB_WIDTH - 4;
            graphics.fill(x, tabY(i), x + TAB_WIDTH, tabY(i) + TAB_HEIGHT - 1, tab == selectedTab ? 0xFFC6C6C6 : 0xFF8B8B8B);
            graphics.renderItem(tab.getIconItem(), x, tabY(i) - 2);
            graphics.drawString(font, tab.getDisplayName(), x + 18, tabY(i) + 2, 0xFF404040, false);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, selectedTab.getDisplayName(), 8, 6, 0xFF404040, false);
        for (int i = 0; i < 45; i++) {
            Slot slot = menu.slots.get(i);
            if (slot.hasItem()) graphics.drawString(font, slot.getItem().getHoverName(), slot.x, slot.y + 4, 0xFFFFFFFF);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = leftPos - TAB_WIDTH - 4;
        for (int i = 0; i < tabs.size(); i++) {
            if (mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= tabY(i) && mouseY < tabY(i) + TAB_HEIGHT) {
                selectTab(tabs.get(i));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int rows = (selectedTab.getDisplayItems().size() + 8) / 9;
        // Moves one row per wheel step, and there is no scrollbar to drag, unlike Minecraft's
        // creative screen.
        row = Mth.clamp(row - (int) Math.signum(scrollY), 0, Math.max(0, rows - 5));
        fill();
        return true;
    }

    /**
     * The picker's slots take from the tab without using it up: a click picks one of the item onto the pointer (shift: a full stack).
     * The hotbar slots change on the client and the server is told each slot's new content, as creative mode allows.
     */
    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        ItemStack carried = menu.getCarried();
        if (slot == null) {
            if (!carried.isEmpty()) minecraft.gameMode.handleCreativeModeItemAdd(button == 0 ? carried : carried.copyWithCount(1), -1);
            menu.setCarried(button == 0 ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - 1));
        } else if (slot.container == menu.items) {
            ItemStack picked = slot.getItem();
            if (picked.isEmpty()) menu.setCarried(ItemStack.EMPTY);
            else if (type == ClickType.QUICK_MOVE) menu.setCarried(picked.copyWithCount(picked.getMaxStackSize()));
            else if (ItemStack.isSameItemSameComponents(carried, picked) && carried.getCount() < carried.getMaxStackSize()) carried.grow(1);
            else if (carried.isEmpty() || button == 0) menu.setCarried(picked.copyWithCount(1));
            else menu.setCarried(ItemStack.EMPTY);
        } else {
            menu.clicked(slotId, button, type == ClickType.QUICK_MOVE ? ClickType.PICKUP : type, minecraft.player);
            minecraft.gameMode.handleCreativeModeItemAdd(slot.getItem(), 36 + slot.getContainerSlot());
        }
    }

    @Override
    public void removed() {
        menu.setCarried(ItemStack.EMPTY);
        super.removed();
    }

    /** The creative inventory's client-only menu: 45 picker slots, then the player's hotbar. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        final SimpleContainer items = new SimpleContainer(45);

        public ItemPickerMenu(Player player) {
            super(null, 0);
            // Only the picker and hotbar slots are made, with no delete slot, search box or
            // survival inventory tab as in Minecraft.
            for (int y = 0; y < 5; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(items, x + y * 9, 9 + x * 18, 18 + y * 18));
            for (int x = 0; x < 9; x++) addSlot(new Slot(player.getInventory(), x, 9 + x * 18, 112));
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }
    }
}
