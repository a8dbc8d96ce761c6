package com.dravozo.client.hud;

import com.dravozo.client.render.CameraEffects;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the screen flash of {@link CameraEffects}: the flash texture stretched over the whole
 * screen, tinted with the flash colour at the flash alpha.
 */
public final class FlashLayer {

    public static void render(GuiGraphics gg, DeltaTracker delta) {
        if (Minecraft.getInstance().player == null) {
            return;
        }
        float alpha = CameraEffects.flashAlpha(delta.getGameTimeDeltaPartialTick(false));
        // Below one step of 8-bit alpha nothing would show.
        if (alpha <= 0.004F) {
            return;
        }
        int rgb = CameraEffects.flashColor();
        int w = gg.guiWidth();
        int h = gg.guiHeight();
        RenderSystem.enableBlend();
        gg.setColor((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, alpha);
        // The whole texture is stretched over the screen: texture size equals the drawn size.
        gg.blit(DFHud.FLASH_TEXTURE, 0, 0, 0, 0, w, h, w, h);
        // Reset so the tint does not carry into later layers.
        gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    private FlashLayer() {
    }
}
