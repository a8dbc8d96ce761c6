// Stand-in for Minecraft's MerchantScreen: the villager's offers as a list of buttons beside the payment and result slots; clicking one chooses it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/villager.png");
    private static final int ROW_X = 5;
    private static final int ROW_Y = 18;
    private static final int ROW_WIDTH = 88;
    private static final int ROW_HEIGHT = 20;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
        inventoryLabelX = 107;
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // No trader level text or experience bar is drawn, as Minecraft's villager screen does.
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 512, 256);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // At most seven offers are drawn and the list does not scroll, unlike Minecraft, which
        // scrolls to the rest.
        for (int i = 0; i < menu.getOffers().size() && i < 7; i++) {
            MerchantOffer offer = menu.getOffers().get(i);
            int x = leftPos + ROW_X, y = topPos + ROW_Y + i * ROW_HEIGHT;
            graphics.renderItem(offer.getCostA(), x + 2, y + 1);
            graphics.renderItemDecorations(font, offer.getCostA(), x + 2, y + 1);
            if (!offer.getCostB().isEmpty()) {
                graphics.renderItem(offer.getCostB(), x + 30, y + 1);
                graphics.renderItemDecorations(font, offer.getCostB(), x + 30, y + 1);
            }
            graphics.renderItem(offer.getResult(), x + 66, y + 1);
            graphics.renderItemDecorations(font, offer.getResult(), x + 66, y + 1);
            if (offer.isOutOfStock()) graphics.fill(x, y + 9, x + ROW_WIDTH, y + 10, 0xFFFF0000);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - topPos - ROW_Y) / ROW_HEIGHT);
        double x = mouseX - leftPos - ROW_X;
        if (x >= 0 && x < ROW_WIDTH && mouseY >= topPos + ROW_Y && row < menu.getOffers().size()) {
            menu.setSelectionHint(row);
            minecraft.getConnection().send(server -> server.handleSelectTrade(row));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
