/*
 * Draws the fruit-ability HUD each frame: a row or column of ability slots, an optional form slot,
 * an energy bar with the mastery level, and a lock, suppression or Logia indicator. render runs
 * the fixed order: it returns early when nothing should show, sizes the bar from the ability
 * count, and has computeLayout set the shared static barLength, barX, barY and layout. Only then
 * do the slot, form and energy painters read that state, so computeLayout must run first every
 * frame. barX, barY and vertical expose the last computed placement to other code.
 */
package com.dravozo.client.hud;

import com.dravozo.client.ClientFruitState;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitTheme;

import java.util.List;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class AbilityBarLayer {
    /** Orientacion del panel. */
    private enum Layout { HORIZONTAL, VERTICAL }

    /**
     * Frame-to-frame layout state. It is overwritten by render and computeLayout before each use,
     * so the initial values only matter to callers of the getters before the first render.
     */
    private static int barLength = DFHud.barLength(7);
    private static int barX;
    private static int barY;
    private static Layout layout = Layout.HORIZONTAL;

    public static int barX() { return barX; }

    public static int barY() { return barY; }

    public static boolean vertical() { return layout == Layout.VERTICAL; }

    /** Dibuja la barra de slots, el bloque de energia y el indicador de supresion. */
    public static void render(GuiGraphics gg, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        DevilFruit fruit = ClientFruitState.fruit();
        if (player == null || mc.options.hideGui || player.isSpectator() || fruit == null || DFHud.hidden()) {
            return;
        }
        List<FormAbility> abilities = ClientFruitState.abilities();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        // Recomputed every frame so that a change in the ability count resizes the panel at once.
        barLength = DFHud.barLength(abilities.size());
        computeLayout(gg, mc, player, fruit.hasForms());
        PlayerFruitData data = ClientFruitState.data();
        FruitTheme theme = fruit.theme();
        // The energy block below is drawn even when the slot bar is turned off in the config.
        if (CoreClientConfig.SHOW_ABILITY_BAR.get()) {
            renderSlots(gg, mc, data, abilities, theme, partial);
            if (CoreClientConfig.FRUIT_LOCKED.get()) {
                renderLocked(gg);
            }
            if (fruit.hasForms()) {
                renderForm(gg, mc, data, partial);
            }
        }
        renderEnergy(gg, mc, data, theme, partial);
    }

    /**
     * Posiciona el panel segun el anclaje (HUD_ANCHOR / HUD_OFFSET_*). AUTO: derecha de la hotbar si
     * cabe, si no izquierda, si no borde derecho en vertical; offsets siempre al final.
     */
    private static void computeLayout(GuiGraphics gg, Minecraft mc, LocalPlayer player, boolean hasForms) {
        int screenW = gg.guiWidth();
        int screenH = gg.guiHeight();
        CoreClientConfig.HudAnchor anchor = CoreClientConfig.HUD_ANCHOR.get();
        boolean offhand = !player.getOffhandItem().isEmpty();
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        boolean crit = mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR;
        // Hotbar extras push the panel outward. 29 px is added for an offhand slot on that side,
        // which shows only when the main arm is on the other side. 24 px is added for the hotbar
        // attack indicator, which sits on the main-arm side.
        int rightExtra = (right || !offhand ? 0 : 29) + (crit && right ? 24 : 0);
        int leftExtra = (!right || !offhand ? 0 : 29) + (crit && !right ? 24 : 0);
        int barHalf = 91;
        int gap = 6;
        int rightX = screenW / 2 + barHalf + gap + rightExtra;
        // Width needed beside the hotbar: the bar plus a 20 px form slot, but never less than the
        // 142 px energy bar drawn above it.
        int totalW = Math.max(barLength + (hasForms ? 20 : 0), 142);
        int leftX = screenW / 2 - barHalf - gap - leftExtra - totalW;
        int hotbarY = screenH - 22;
        layout = Layout.HORIZONTAL;
        switch (anchor) {
            // RIGHT_OF_HOTBAR and LEFT_OF_HOTBAR never switch to vertical, even if the panel runs
            // off screen.
            case RIGHT_OF_HOTBAR -> barX = rightX;
            case LEFT_OF_HOTBAR -> barX = leftX;
            case RIGHT_EDGE, LEFT_EDGE -> layout = Layout.VERTICAL;
            case AUTO -> {
                // Example: screenW 427, right arm, no offhand, indicator on hotbar, totalW 142.
                // rightX is 213+91+6+24=334, and 334+142+2=478 is more than 427. leftX is
                // 213-91-6-142=-26, which is less than 2, so the vertical fallback is used.
                if (rightX + totalW + 2 <= screenW) {
                    barX = rightX;
                } else if (leftX >= 2) {
                    barX = leftX;
                } else {
                    // no cabe a ningun lado de la hotbar: panel vertical al borde derecho.
                    layout = Layout.VERTICAL;
                    // The local anchor is rewritten so that the vertical branch below puts the
                    // column at the right edge. The config value stays AUTO.
                    anchor = CoreClientConfig.HudAnchor.RIGHT_EDGE;
                }
            }
        }
        if (layout == Layout.VERTICAL) {
            // The vertical column is 22 px wide with a 4 px margin from either screen edge. It is
            // centred vertically on the larger of the bar length and the 142 px energy bar.
            barX = anchor == CoreClientConfig.HudAnchor.LEFT_EDGE ? 4
                    : screenW - 22 - 4;
            barY = screenH / 2 - Math.max(barLength, 142) / 2;
        } else {
            // A horizontal panel sits on the same 22 px row as the vertical hotbar.
            barY = hotbarY;
        }
        // User offsets are added after every anchor choice, so they also shift the AUTO fallback
        // position.
        barX += CoreClientConfig.HUD_OFFSET_X.get();
        barY += CoreClientConfig.HUD_OFFSET_Y.get();
    }

    /** X/Y (izquierda-arriba) del slot i; horizontal crece a la derecha, vertical hacia abajo. */
    private static int slotX(int i) {
        // Slots are 20 px apart, inset 1 px past the 3 px start cap. For example, slot 2 in a
        // horizontal bar starts at barX+41.
        return layout == Layout.HORIZONTAL ? barX + 1 + i * 20 : barX + 1;
    }

    private static int slotY(int i) {
        return layout == Layout.HORIZONTAL ? barY + 1
                : barY + 1 + i * 20;
    }

    /** Tapa, un tramo por slot y cierre: el contorno queda continuo para cualquier numero de slots. */
    private static void drawBar(GuiGraphics gg, int slots) {
        // 3 px start cap, nine 20 px slot tiles, an 18 px last tile and a closing column.
        final int CAP = 202; // largo del sprite del panel
        boolean horizontal = layout == Layout.HORIZONTAL;
        ResourceLocation tex = horizontal ? DFHud.BAR : DFHud.BAR_VERTICAL;
        // Tapa inicial, un tramo por slot y la ultima columna del sprite como cierre.
        segment(gg, tex, CAP, horizontal, 0, 0, 3);
        for (int i = 0; i < slots; i++) {
            // Sprite tiles 0 to 8 are 20 px each, but tile 9 is the 18 px closing tile. A tenth
            // slot that is not the last one therefore reuses tile 8. With 12 slots, slot 9 reads
            // from 163, slot 10 from 3, and slot 11 from 23 at 18 px.
            int from = 3 + 20 * (i % 10 == 9 && i != slots - 1 ? 8 : i % 10); // pasados 10 slots se repite el sprite
            segment(gg, tex, CAP, horizontal, from, 3 + 20 * i,
                    i == slots - 1 ? 18 : 20);
        }
        // The last sprite column closes the outline right after the final slot, at 20*slots+1.
        segment(gg, tex, CAP, horizontal, CAP - 1, 20 * slots + 1, 1);
    }

    /** Velo + candado sobre todo el panel cuando la fruta esta bloqueada. */
    private static void renderLocked(GuiGraphics gg) {
        boolean horizontal = layout == Layout.HORIZONTAL;
        int w = horizontal ? barLength : 22;
        int h = horizontal ? 22 : barLength;
        // The veil stays 1 px inside the panel so the outer border remains visible.
        gg.fill(barX + 1, barY + 1, barX + w - 1, barY + h - 1, 0xA0101014);
        gg.blitSprite(DFHud.LOCK, barX + w / 2 - 4, barY + h / 2 - 5, 8, 10);
    }

    /** Un trozo del sprite del panel desde un offset, dibujado sobre la pantalla. */
    private static void segment(GuiGraphics gg, ResourceLocation tex, int cap,
                                boolean horizontal, int from, int at, int size) {
        if (horizontal) {
            // This overload cuts a size-long window, starting at offset from, out of the full
            // cap-by-22 sprite. The vertical branch does the same along the height.
            gg.blitSprite(tex, cap, 22, from, 0, barX + at, barY, size, 22);
        } else {
            gg.blitSprite(tex, 22, cap, 0, from, barX, barY + at, 22, size);
        }
    }

    private static void renderSlots(GuiGraphics gg, Minecraft mc, PlayerFruitData data,
                                    List<FormAbility> abilities, FruitTheme theme, float partial) {
        Font font = mc.font;
        long now = mc.level.getGameTime();
        int selected = ClientFruitState.selected();
        ResourceLocation charging = ClientFruitState.chargingAbility();
        double time = now + (double) partial;
        drawBar(gg, abilities.size());
        for (int i = 0; i < abilities.size(); i++) {
            FormAbility fa = abilities.get(i);
            Ability ability = fa.ability();
            int sx = slotX(i);
            int sy = slotY(i);
            boolean locked = ClientFruitState.isLocked(ability);
            boolean enabled = ClientFruitState.enabled(ability);
            // icono apagado si el skill esta bloqueado, habilidades off o el Haki lo suprime
            if (locked || !enabled || data.suppressed()) {
                // setColor is global render state. It tints only the icon and is reset to white
                // right after.
                gg.setColor(0.32f, 0.32f, 0.36f, 1.0f);
            }
            gg.blitSprite(ability.iconSprite(), sx + 2, sy + 2, 16, 16);
            gg.setColor(1, 1, 1, 1);
            if (ability.id().equals(charging)) {
                // The glow alpha swings between 0.10 and 0.60 of 255. It is shifted into the top
                // byte of the theme colour.
                float pulse = 0.35f + 0.25f * (float) Math.sin(time * 0.8D);
                gg.fill(sx + 2, sy + 2, sx + 18, sy + 18, ((int) (pulse * 255) << 24) | theme.chargeGlowColor());
            }
            float cd = data.cooldownFraction(ability.id(), now, partial);
            if (cd > 0 && !locked) {
                // cd is the remaining cooldown fraction, and the sweep covers the bottom part of
                // the 16 px icon. For example, cd 0.25 gives coolFill sy+14 and a height of 4 px.
                int coolFill = sy + 2 + Mth.floor(16 * (1.0f - cd));
                gg.fill(sx + 2, coolFill, sx + 18, coolFill + Mth.ceil(16 * cd), 0x7FFFFFFF);
            }
            // contadores/candado encima del barrido de cooldown, no enterrados en el
            gg.pose().pushPose();
            // Raising z by 200 puts the lock, counters and cost above the icon and the sweep drawn
            // earlier.
            gg.pose().translate(0, 0, 200);
            if (locked) {
                gg.blitSprite(DFHud.LOCK, sx + 6, sy + 4, 8, 10);
                // A locked slot shows the mastery level needed, right-aligned in the corner.
                String mastery = String.valueOf(ClientFruitState.requiredMastery(ability));
                gg.drawString(font, mastery, sx + 19 - font.width(mastery), sy + 11, 0xFF8080, true);
            } else if (!enabled) {
                gg.drawString(font, "✕", sx + 6, sy + 6, 0xFF5555, true);
            } else {
                int corner = data.cooldownTicksLeft(ability.id(), now);
                if (corner > 0) {
                    // Ticks are shown as whole seconds rounded up: 25 ticks shows 2. Under 20
                    // ticks, no text is drawn.
                    String txt = corner >= 20 ? String.valueOf(Mth.ceil(corner / 20.0f)) : "";
                    if (!txt.isEmpty()) {
                        gg.drawString(font, txt, sx + 10 - font.width(txt) / 2, sy + 6,
                                0xFFFFFF, true);
                    }
                } else {
                    // The energy cost shows only when there is no cooldown. It turns red when
                    // current energy cannot pay it.
                    int cost = ClientFruitState.energyCost(fa);
                    if (cost > 0) {
                        String txt = String.valueOf(cost);
                        boolean ok = data.energy() >= cost;
                        gg.drawString(font, txt, sx + 19 - font.width(txt), sy + 11,
                                ok ? theme.costColor() : 0xFF6060, true);
                    }
                }
            }
            gg.pose().popPose();
            // toggle activo -> marco del tema pulsando
            if (data.isToggleActive(ability.id())) {
                // The active frame's alpha pulses between 0.2 and 1.0. It is drawn one pixel
                // outside the slot at 22x22.
                float pulse = 0.6f + 0.4f * (float) Math.sin(time * 0.6D);
                gg.setColor(1, 1, 1, pulse);
                gg.blitSprite(theme.activeFrame(), sx - 1, sy - 1, 22, 22);
                gg.setColor(1, 1, 1, 1);
            }
        }
        if (data.suppressed()) {
            // velo sobre todo el panel mientras el Haki suprime la fruta
            int w = layout == Layout.HORIZONTAL ? barLength : 22;
            int h = layout == Layout.HORIZONTAL ? 22 : barLength;
            // This veil covers the full panel with no inset, unlike the lock veil.
            gg.fill(barX, barY, barX + w, barY + h, 0x502850C8);
        }
        // The selection sprite is drawn last so it sits above every slot. It is skipped when there
        // is no slot to highlight.
        if (!abilities.isEmpty()) {
            // sprite de seleccion del tema
            gg.blitSprite(theme.selection(), slotX(selected) - 2, slotY(selected) - 2,
                    24, 24);
        }
    }

    /** Slot de forma: icono + cooldown + segundos restantes (solo si la forma tiene duracion). */
    private static void renderForm(GuiGraphics gg, Minecraft mc, PlayerFruitData data, float partial) {
        FruitForm form = ClientFruitState.form();
        if (form == null) {
            return;
        }
        // The form slot follows directly after the bar's end, which matches the extra 20 px
        // reserved in computeLayout.
        int sx = layout == Layout.HORIZONTAL ? barX + barLength + 1 : barX + 1;
        int sy = layout == Layout.HORIZONTAL ? barY + 1
                : barY + barLength + 1;
        gg.blitSprite(DFHud.FORM_FRAME, sx, sy, 20, 20);
        gg.blitSprite(form.iconSprite(), sx + 2, sy + 2, 16, 16);
        long now = mc.level.getGameTime();
        float cd = data.cooldownFraction(PlayerFruitData.FORM_COOLDOWN, now, partial);
        if (cd > 0) {
            int coolFill = sy + 2 + Mth.floor(16 * (1.0f - cd));
            gg.fill(sx + 2, coolFill, sx + 18, coolFill + Mth.ceil(16 * cd), 0x7FFFFFFF);
        }
        int limit = form.isBase() ? 0 : form.config().timeLimitSeconds();
        if (limit > 0) {
            // Remaining seconds scale linearly with energy. For example, 50 of 200 energy with a
            // 60 s limit gives 15 s. Negative energy counts as zero, and max energy is at least 1,
            // so this never divides by zero.
            int seconds = Mth.ceil(Math.max(0.0f, data.energy()) * limit / Math.max(1, ClientFruitState.maxEnergy()));
            String txt = String.valueOf(seconds);
            gg.pose().pushPose();
            gg.pose().translate(0, 0, 200);
            gg.drawString(mc.font, txt, sx + 19 - mc.font.width(txt), sy + 12,
                    seconds <= 10 ? 0xFF5555 : 0xFFFFFF, true);
            gg.pose().popPose();
        }
    }

    /** Barra de energia, nivel de maestria, texto de energia e indicador de supresion (o el HUD del Logia). */
    private static void renderEnergy(GuiGraphics gg, Minecraft mc, PlayerFruitData data,
                                     FruitTheme theme, float partial) {
        Font font = mc.font;
        int max = Math.max(1, ClientFruitState.maxEnergy());
        float pct = Mth.clamp(data.energy() / max, 0.0f, 1.0f);
        // Both orientations use a 142 px track. For example, 30% energy fills floor(42.6)=42 px.
        int fill = Mth.floor(pct * 142);
        int energyX;
        int energyY;
        if (layout == Layout.HORIZONTAL) {
            energyX = barX;
            // The 5 px energy strip sits 7 px above the bar, leaving a 2 px gap.
            energyY = barY - 7;
            gg.blitSprite(theme.energyBackground(), energyX, energyY, 142, 5);
            if (fill > 0) {
                gg.blitSprite(theme.energyProgress(), 142, 5,
                        0, 0, energyX, energyY, fill, 5);
            }
        } else {
            boolean atLeft = CoreClientConfig.HUD_ANCHOR.get() == CoreClientConfig.HudAnchor.LEFT_EDGE;
            // This reads the configured anchor rather than the layout's local one. Under the AUTO
            // fallback it is not LEFT_EDGE, so the strip goes 7 px left of the right-edge column.
            // At the left edge it goes 2 px past the 22 px column.
            energyX = atLeft ? barX + 24
                    : barX - 7;
            energyY = barY;
            gg.blitSprite(theme.energyBackgroundVertical(), energyX, energyY,
                    5, 142);
            if (fill > 0) {
                // The vertical fill grows upward: it takes the bottom fill pixels of the sprite
                // and draws them at the bottom of the track.
                gg.blitSprite(theme.energyProgressVertical(), 5,
                        142, 0, 142 - fill, energyX,
                        energyY + 142 - fill, 5, fill);
            }
        }
        // nivel encima de la barra, con otro color al maximo (mismo formato en ambas orientaciones)
        String mastery = String.valueOf(data.mastery());
        int masteryX;
        int masteryY;
        if (layout == Layout.HORIZONTAL) {
            // nivel a la izquierda, sobre la barra
            masteryX = energyX + 1;
            masteryY = energyY - 9;
        } else {
            // panel vertical: nivel centrado sobre la columna (no al borde exterior)
            masteryX = barX + 11 - font.width(mastery) / 2;
            masteryY = barY - 11;
        }
        // The level switches to the max-mastery colour from 10 upward.
        outlined(gg, font, mastery, masteryX, masteryY, data.mastery() >= 10 ? theme.maxMasteryColor() : theme.masteryColor());
        if (layout == Layout.HORIZONTAL && CoreClientConfig.SHOW_ENERGY_TEXT.get()) {
            String txt = Mth.floor(data.energy()) + "/" + max;
            // The energy text is right-aligned to the end of the 142 px strip, on the same line as
            // the mastery level.
            gg.drawString(font, txt, energyX + 142 - font.width(txt), energyY - 9,
                    theme.energyTextColor(), true);
        }
        // si el HUD del Logia se dibuja, ocupa el lugar del indicador de supresion
        int stackX = layout == Layout.HORIZONTAL ? masteryX + font.width(mastery) + 3 : barX + 6;
        int stackY = layout == Layout.HORIZONTAL ? masteryY - 1 : barY - 22;
        DevilFruit fruit = ClientFruitState.fruit();
        if (fruit != null && LogiaHud.render(gg, mc, fruit, data,
                layout == Layout.HORIZONTAL ? energyX : stackX,
                layout == Layout.HORIZONTAL ? masteryY - 11 : stackY,
                layout == Layout.HORIZONTAL, partial)) {
            // When the Logia HUD reports that it drew, the suppression indicator is skipped so the
            // two don't overlap.
            return;
        }
        if (data.suppressed()) {
            float pulse = 0.6f + 0.4f * (float) Math.sin((mc.level.getGameTime() + (double) partial) * 0.4D);
            gg.setColor(1, 1, 1, pulse);
            gg.blitSprite(DFHud.SUPPRESSED, stackX, stackY, 9, 9);
            gg.setColor(1, 1, 1, 1);
            if (layout == Layout.HORIZONTAL) {
                gg.drawString(font, Component.translatable("hud.dravozo.suppressed"),
                        stackX + 11, masteryY, 0x6FA8FF, true);
            }
        }
    }

    /**
     * The text is drawn four times in black, offset 1 px up, down, left and right, and then once
     * in colour on top. This gives an outline without the usual drop shadow.
     */
    private static void outlined(GuiGraphics gg, Font font, String text, int x, int y, int color) {
        gg.drawString(font, text, x + 1, y, 0x000000, false);
        gg.drawString(font, text, x - 1, y, 0x000000, false);
        gg.drawString(font, text, x, y + 1, 0x000000, false);
        gg.drawString(font, text, x, y - 1, 0x000000, false);
        gg.drawString(font, text, x, y, color, false);
    }

    /**
     * Only static methods are used, so no instance is created.
     */
    private AbilityBarLayer() {
    }
}
