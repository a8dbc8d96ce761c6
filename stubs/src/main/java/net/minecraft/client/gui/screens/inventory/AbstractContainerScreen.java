// Stand-in for Minecraft's AbstractContainerScreen: a screen over a container menu: its panel, slots, the slot under the pointer with its tooltip, and slot clicks.
package net.minecraft.client.gui.screens.inventory;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    @Nullable
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        hoveredSlot = findSlot(mouseX, mouseY);
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            graphics.renderItem(slot.getItem(), slot.x, slot.y);
            graphics.renderItemDecorations(font, slot.getItem(), slot.x, slot.y);
        }
        if (hoveredSlot != null) graphics.fillGradient(hoveredSlot.x, hoveredSlot.y, hoveredSlot.x + 16, hoveredSlot.y + 16, 0x80FFFFFF, 0x80FFFFFF);
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
        if (!menu.getCarried().isEmpty()) graphics.renderItem(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            graphics.renderComponentTooltip(font, getTooltipFromItem(minecraft, stack), mouseX, mouseY);
        }
    }

    @Nullable
    private Slot findSlot(double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        for (Slot slot : menu.slots) {
            if (slot.isActive() && x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) return slot;
        }
        return null;
    }

    /** A click on a slot picks up or places (with shift: moves it across); outside the panel it drops what is carried. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        // The middle button (2) always makes a clone click here, where Minecraft uses the
        // pick-block key binding; dragging across slots and double-click collecting are not
        // handled.
        if (slot != null) slotClicked(slot, slot.index, button, hasShiftDown() ? ClickType.QUICK_MOVE : button == 2 ? ClickType.CLONE : ClickType.PICKUP);
        else if (outside) slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, ClickType.PICKUP);
        return slot != null || outside;
    }

    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    /** The inventory key closes the screen as escape does; a number key swaps the slot under the pointer with that hotbar slot. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        // Number keys swap even while an item is carried in this stub, where Minecraft requires an
        // empty carried stack; the drop and offhand-swap keys are not handled.
        for (int i = 0; i < 9 && hoveredSlot != null; i++) {
            if (minecraft.options.keyHotbarSlots[i].matches(keyCode, scanCode)) {
                slotClicked(hoveredSlot, hoveredSlot.index, i, ClickType.SWAP);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }
}
