package com.dravozo.client.hud;

import com.dravozo.client.ClientFruitState;
import com.dravozo.core.fruit.FruitTheme;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Draws the charge-up bar: a small frame near the centre of the screen that
 * fills with the charge progress, styled from the fruit's theme.
 */
public final class ChargeIndicatorLayer {
    private static final int WIDTH = 32;
    private static final int HEIGHT = 5;

    public static void render(GuiGraphics gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || mc.level == null || DFHud.hidden()) {
            return;
        }

        float partial = delta.getGameTimeDeltaPartialTick(false);
        float charge = ClientFruitState.chargeProgress(partial);
        // A charge of exactly 0 still draws the empty frame.
        if (charge < 0.0F) {
            return; // not charging
        }

        FruitTheme theme = DFHud.theme();
        int x = gg.guiWidth() / 2 - WIDTH / 2;
        int y = gg.guiHeight() / 2 + 10;

        gg.blitSprite(theme.chargeBackground(), x, y, WIDTH, HEIGHT);

        // For example, a charge of 0.5 fills 16 of the 32 pixels.
        int filled = Mth.floor(charge * WIDTH);
        if (filled > 0) {
            if (charge >= 1.0F) {
                // Fully charged: shimmer rather than hold a flat bar.
                float pulse = 0.65F + 0.35F * (float) Math.sin((mc.level.getGameTime() + (double) partial) * 1.2D);
                gg.setColor(1.0F, 1.0F, 1.0F, pulse);
            }
            // Passing the full sprite size with a narrower draw width crops the fill instead of
            // stretching it.
            gg.blitSprite(theme.chargeProgress(), WIDTH, HEIGHT, 0, 0, x, y, filled, HEIGHT);
            // Resets the alpha so the pulse does not carry into later HUD layers.
            gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private ChargeIndicatorLayer() {
    }
}
