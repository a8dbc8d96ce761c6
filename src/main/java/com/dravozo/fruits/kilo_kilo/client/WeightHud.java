/*
 * Draws a weight gauge for the local Kilo-Kilo user: a state icon, a bar filled from the 70 kg
 * baseline to the current weight, a marker, a text readout and, while the weight is ramping, a
 * blinking arrow. The gauge sits above the ability bar when the bar is horizontal and beside it
 * when the bar is vertical. position maps weight onto the bar on a log scale, so each doubling of
 * kg moves the marker by the same number of pixels inside the span, and label formats the readout.
 * render reads interpolated weight from KiloClientState on every frame and keeps no state of its
 * own.
 */
package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.DravoZo;
import com.dravozo.client.hud.AbilityBarLayer;
import com.dravozo.client.hud.DFHud;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.BodyWeight;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Kilo-Kilo weight gauge, drawn beside the ability bar for the fruit's user.
 */
final class WeightHud {
    /**
     * This is the outer width in pixels. The fill area is WIDTH - 2 wide, starting one pixel in
     * from the left edge.
     */
    static final int WIDTH = 92;
    private static final ResourceLocation BACKGROUND = sprite("gauge_background");
    private static final ResourceLocation FILL_LIGHT = sprite("gauge_light");
    private static final ResourceLocation FILL_HEAVY = sprite("gauge_heavy");
    private static final ResourceLocation MARKER = sprite("gauge_marker");
    private static final ResourceLocation STATE_LIGHT = sprite("state_light");
    private static final ResourceLocation STATE_NORMAL = sprite("state_normal");
    private static final ResourceLocation STATE_HEAVY = sprite("state_heavy");
    private static final ResourceLocation ARROW_UP = sprite("arrow_up");
    private static final ResourceLocation ARROW_DOWN = sprite("arrow_down");

    private static ResourceLocation sprite(String name) {
        return DravoZo.id("hud/kilo_kilo/" + name);
    }

    /** x position of a kg value on a gauge of this inner width: linear in log kg. */
    static int position(double kg, int inner) {
        // The fraction is log(kg) over FULL_SPAN, so 1 kg lands on pixel 0. The clamp on the next
        // line keeps the pixel within 0 to inner - 1 even if the fraction leaves 0 to 1.
        double f = Math.log(WeightCurves.clampKg(kg) / 1.0) / WeightCurves.FULL_SPAN;
        return Mth.clamp((int) Math.round(f * (inner - 1)), 0, inner - 1);
    }

    /** Compact readout: 0.1 kg .. 9.9 kg, 10 kg .. 999 kg, then t. */
    static String label(double kg) {
        // The thresholds sit at the rounding points, so 9.97 shows as "10 kg" rather than "10.0
        // kg".
        if (kg < 9.95) {
            return String.format(Locale.ROOT, "%.1f kg", kg);
        }
        if (kg < 999.5) {
            return Math.round(kg) + " kg";
        }
        double t = kg / 1000.0;
        // Tonnes follow the same rule: 2500 kg gives "2.5 t" and 12400 kg gives "12 t".
        return t < 9.95 ? String.format(Locale.ROOT, "%.1f t", t) : Math.round(t) + " t";
    }

    static void render(GuiGraphics gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || player.isSpectator()
                || DFHud.hidden() || !KiloKilo.isUser(player)) {
            return;
        }
        BodyWeight w = KiloClientState.weight(player);
        if (w == null) {
            return; // no weight known yet
        }
        float partial = delta.getGameTimeDeltaPartialTick(false);
        double kg = KiloClientState.kg(player, partial);

        // Horizontal bar: the gauge sits above it. Vertical bar: the gauge sits
        // beside it, on the side facing the screen center.
        int x;
        int y;
        if (AbilityBarLayer.vertical()) {
            // The side is chosen by comparing the bar's x with half the GUI width. A bar on the
            // left gets the gauge to its right at +34. A bar on the right gets it to its left,
            // with room for the gauge and the state icon drawn 11 pixels before x.
            boolean left = AbilityBarLayer.barX() < gg.guiWidth() / 2;
            x = left ? AbilityBarLayer.barX() + 34 : AbilityBarLayer.barX() - WIDTH - 22;
            y = AbilityBarLayer.barY() - 22;
        } else {
            x = AbilityBarLayer.barX() + 11;
            y = AbilityBarLayer.barY() - 30;
        }
        double s = WeightCurves.scale(kg);

        // Scales between -0.08 and 0.08 count as normal, and the same thresholds pick the text
        // colour below.
        ResourceLocation state = s < -0.08 ? STATE_LIGHT : s > 0.08 ? STATE_HEAVY : STATE_NORMAL;
        gg.blitSprite(state, x - 11, y - 1, 9, 9); // left of the gauge

        gg.blitSprite(BACKGROUND, x, y, WIDTH, 7);
        int inner = WIDTH - 2;
        // This is the pixel of the 70 kg baseline, and the fill always runs between it and the
        // current weight's pixel.
        int zero = position(70.0, inner);
        int at = position(kg, inner);
        // Fill from the 70 kg baseline toward the current weight.
        if (at < zero) {
            // The light fill covers pixels at to zero - 1 and takes the matching slice of the
            // sprite (u = 1 + at), so the texture lines up with the background; at = 20 and zero =
            // 50 draws 30 pixels starting at x + 21.
            gg.blitSprite(FILL_LIGHT, WIDTH, 7, 1 + at, 0, x + 1 + at, y, zero - at, 7);
        } else if (at > zero) {
            // The heavy fill covers zero to at inclusive, hence the +1 in the width, and no fill
            // is drawn when at equals zero.
            gg.blitSprite(FILL_HEAVY, WIDTH, 7, 1 + zero, 0, x + 1 + zero, y, at - zero + 1, 7);
        }
        // Shifting 2 pixels left centres the 5-pixel marker on the weight's pixel.
        gg.blitSprite(MARKER, x + 1 + at - 2, y - 1, 5, 9);

        String text = label(kg);
        int color = s < -0.08 ? 0xD8ECFF : s > 0.08 ? 0xC2C8D2 : 0xE6E0F8;
        // The readout is right-aligned to the gauge's right edge, 10 pixels above it.
        int tx = x + WIDTH - mc.font.width(text);
        gg.drawString(mc.font, text, tx, y - 10, color, true);

        if (w.ramping()) {
            // The arrow direction compares the stored target with the stored kg, not the
            // interpolated value.
            boolean up = w.target() > w.kg();
            float blink = 0.6f + 0.4f * Mth.sin((player.tickCount + partial) * 0.5f);
            // blink swings between 0.2 and 1.0. The colour is reset to opaque white right after
            // the arrow so later draws are not tinted.
            gg.setColor(1f, 1f, 1f, blink);
            gg.blitSprite(up ? ARROW_UP : ARROW_DOWN, tx - 8, y - 10, 5, 7);
            gg.setColor(1f, 1f, 1f, 1f);
        }
    }

    private WeightHud() {
    }
}
