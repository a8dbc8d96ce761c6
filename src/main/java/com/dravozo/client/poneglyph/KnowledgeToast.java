/*
 * Builds a toast from a translation key and an item id, looking up the item in the registry once,
 * when the toast is constructed. Each render draws the advancement toast background, a fixed title
 * line, the translated name beneath it, and the item icon at the left.
 */
package com.dravozo.client.poneglyph;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Toast announcing newly gained knowledge, with an item icon.
 */
public class KnowledgeToast implements Toast {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("toast/advancement");

    private final Component name;
    private final ItemStack icon;

    public KnowledgeToast(String nameKey, ResourceLocation icon) {
        this.name = Component.translatable(nameKey);
        this.icon = new ItemStack(BuiltInRegistries.ITEM.get(icon));
    }

    @Override
    public Visibility render(GuiGraphics gg, ToastComponent toasts, long time) {
        gg.blitSprite(BACKGROUND, 0, 0, width(), height());
        gg.drawString(toasts.getMinecraft().font,
                Component.translatable("poneglyph.dravozo.toast.title"),
                30, 7, 0xFF8FE3E8, false);
        gg.drawString(toasts.getMinecraft().font, name, 30, 18, 0xFFFFFFFF, false);
        gg.renderFakeItem(icon, 8, 8);
        // time is how long the toast has been displayed, in milliseconds, so it hides after five
        // seconds.
        return time >= 5000 ? Visibility.HIDE : Visibility.SHOW;
    }
}
