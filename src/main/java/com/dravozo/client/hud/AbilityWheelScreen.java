/*
 * Shows the current form's abilities on a ring around the screen centre, picks an entry from the
 * cursor's angle, and describes the hovered ability (or else the selected one) in the middle.
 * render recomputes hovered every frame, and confirm reads that value, so a confirm always acts on
 * the entry found by the most recent draw. In hold mode, letting go of the wheel key confirms,
 * caught either by the key-up event or by polling in tick. A left click confirms in either mode.
 * Confirm writes the choice to ClientFruitState and closes the screen.
 */
package com.dravozo.client.hud;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.input.DFKeys;
import com.dravozo.core.form.FormAbility;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Radial picker for the abilities of the current form. */
public class AbilityWheelScreen extends Screen {
    /** True to confirm by releasing the wheel key, false to require a click. */
    private final boolean holdToUse;
    /**
     * Index of the ring entry under the cursor as of the last render, or -1 when the cursor is
     * inside the centre dead zone; only render writes it.
     */
    private int hovered = -1;

    /**
     * The no-argument screen confirms on key release.
     */
    public AbilityWheelScreen() { this(true); }

    public AbilityWheelScreen(boolean holdToUse) {
        super(Component.translatable("screen.dravozo.wheel"));
        this.holdToUse = holdToUse;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Floored at 1 so the angle step in entryX and entryY never divides by zero; with no abilities
     * render returns before placing any entry.
     */
    private static int count() {
        return Math.max(1, ClientFruitState.abilities().size());
    }

    /** Radius of the ring, shrunk to keep every entry on screen. */
    private int radius() {
        // Half the shorter side minus a 30-pixel margin, capped at 78: a 240-pixel-high window
        // gives 120 - 30 = 90, capped to 78, while a 180-pixel one gives 60.
        return Math.min(78, Math.min(width, height) / 2 - 30);
    }

    private int entryX(int i) {
        // Starts at -π/2, straight up because screen y grows downward, and steps clockwise by
        // 2π/count; with four entries, index 1 sits right of centre and index 2 below it.
        double angle = -Math.PI / 2 + 2 * Math.PI * i / count();
        return width / 2 + (int) Math.round(Math.cos(angle) * radius());
    }

    private int entryY(int i) {
        double angle = -Math.PI / 2 + 2 * Math.PI * i / count();
        return height / 2 + (int) Math.round(Math.sin(angle) * radius());
    }

    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        // Replaces the default backdrop with a translucent dark gradient, alpha 0x50 at the top to
        // 0x70 at the bottom.
        gg.fillGradient(0, 0, this.width, this.height, 0x50000000, 0x70000000);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        List<FormAbility> abilities = ClientFruitState.abilities();
        if (abilities.isEmpty()) {
            return;
        }

        int cx = this.width / 2;
        int cy = this.height / 2;

        // Hover by angle, with a dead zone at the center.
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        hovered = -1;
        // Squared distances are compared to skip a square root; within 26 pixels of the centre
        // nothing is hovered.
        if (dx * dx + dy * dy > 26 * 26) {
            // atan2 measures from the positive x axis, so adding π/2 puts 0 at the top, matching
            // the entry angles in entryX and entryY.
            double angle = Math.atan2(dy, dx) + Math.PI / 2; // 0 = up
            double step = 2 * Math.PI / abilities.size();
            // Rounding centres each sector on its entry, and floorMod wraps negative and full-turn
            // results back into range: with four entries and the cursor at atan2 = -0.9π, the
            // angle becomes -0.4π, and -0.8 steps rounds to -1, which wraps to index 3.
            hovered = Math.floorMod((int) Math.round(angle / step), abilities.size());
        }

        int selected = ClientFruitState.selected();
        for (int i = 0; i < abilities.size(); i++) {
            FormAbility entry = abilities.get(i);
            // Slots are 36×36, so subtracting 18 centres each one on its ring point.
            int x = entryX(i) - 18;
            int y = entryY(i) - 18;

            gg.blitSprite(DFHud.SLOT, x, y, 36, 36);

            boolean locked = ClientFruitState.isLocked(entry.ability());
            if (locked) {
                // Greys out the icon of a locked ability; the reset below must follow so later
                // sprites and text are not tinted.
                gg.setColor(0.32f, 0.32f, 0.36f, 1.0f);
            }
            gg.blitSprite(entry.ability().iconSprite(), x + 2, y + 2, 32, 32);
            gg.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (locked) {
                gg.blitSprite(DFHud.LOCK, x + 12, y + 8, 12, 15);
            }

            if (i == hovered) {
                gg.fill(x + 2, y + 2, x + 34, y + 34, 0x40FFFFFF);
            }
            if (i == selected) {
                // The selection frame overhangs the slot by 2 pixels on each side.
                gg.blitSprite(DFHud.theme().selection(), x - 2, y - 2, 40, 40);
            }

            // Shown 1-based, so the first ability is labelled 1.
            String number = String.valueOf(i + 1);
            gg.drawString(font, number, x + 3, y + 3, 0xA0A0A0, true);
        }

        // Description of whatever the cursor or selection points at.
        int show = hovered >= 0 ? hovered : selected;
        FormAbility entry = ClientFruitState.ability(show);
        if (entry != null) {
            Component name = ClientFruitState.isLocked(entry.ability())
                    ? Component.literal("???")
                    : entry.ability().displayName();
            gg.drawCenteredString(font, name.copy().withStyle(ChatFormatting.BOLD), cx, cy - 22, 0xFFFFFF);

            Component description = ClientFruitState.isLocked(entry.ability())
                    ? Component.literal("???")
                    : Component.translatable(entry.ability().descriptionKey());
            // Wraps to the ring's diameter minus 60, at least 80 pixels: radius 78 gives 96. At
            // most three lines are drawn.
            List<FormattedCharSequence> lines = font.split(description, Math.max(80, radius() * 2 - 60));
            int y = cy - 10;
            for (int l = 0; l < Math.min(3, lines.size()); l++) {
                gg.drawCenteredString(font, lines.get(l), cx, y, 0xB0B0B0);
                y += 10;
            }

            // Cooldown ticks become seconds at 20 per second with one decimal under Locale.ROOT,
            // so the separator is always a dot: 50 ticks prints 2.5.
            Component stats = ClientFruitState.isLocked(entry.ability())
                    ? Component.translatable("screen.dravozo.requires_mastery", ClientFruitState.requiredMastery(entry.ability()))
                            .withStyle(ChatFormatting.RED)
                    : Component.translatable("screen.dravozo.cost_line", ClientFruitState.energyCost(entry),
                            String.format(Locale.ROOT, "%.1f", ClientFruitState.cooldownTicks(entry) / 20f))
                            .withStyle(ChatFormatting.AQUA);
            gg.drawCenteredString(font, stats, cx, y + 2, 0xFFFFFF);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Release-to-use, also polled instead of relying only on key-up events.
        if (!holdToUse) {
            return;
        }
        InputConstants.Key key = DFKeys.WHEEL.getKey();
        // Only keyboard bindings are polled, since isKeyDown takes a key code for the window
        // handle; a mouse-button binding never confirms here.
        if (key.getType() == InputConstants.Type.KEYSYM
                && !InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue())) {
            confirm();
        }
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (holdToUse && DFKeys.WHEEL.matches(keyCode, scanCode)) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 0 is the left button; a click in the dead zone closes the wheel without changing
        // the selection.
        if (button == 0) {
            confirm();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void confirm() {
        // With nothing hovered, the screen closes and the selection is left as it was.
        if (hovered >= 0) {
            ClientFruitState.select(hovered);
        }
        onClose();
    }
}
