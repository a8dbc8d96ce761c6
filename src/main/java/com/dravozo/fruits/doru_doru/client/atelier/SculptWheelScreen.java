/*
 * Radial picker whose content is rebuilt by init from the current SculptClient tool. render
 * recomputes the three hovered indices from the mouse position every frame, and both confirm and
 * mouseClicked read those fields, so a choice always acts on whatever was under the cursor in the
 * last drawn frame. tick polls the wheel key and keyReleased catches its release; either one calls
 * confirm, which runs the hovered entry's pick, sets the hovered dye as the colour or switches
 * tool, then closes the screen.
 */
package com.dravozo.fruits.doru_doru.client.atelier;

import com.dravozo.DravoZo;
import com.dravozo.fruits.doru_doru.atelier.CastSlots;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.ShapeKind;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Radial tool picker, opened on the sculpt wheel key. The ring content follows the active tool: shapes, four brush modes, or the three cast slots (place/capture). A second ring of sixteen dots is the wax colour, and a bar of tool buttons sits above the centre. Releasing the key or left-clicking confirms; clicking a tool button switches the ring in place. */
public class SculptWheelScreen extends Screen {
    /**
     * pick runs on confirm; selected lights the slot; a non-empty badge is drawn in the slot's
     * lower-right corner.
     */
    private record Entry(ResourceLocation icon, Component name, Runnable pick, boolean selected, String badge) {}

    private final List<Entry> entries = new ArrayList<>();
    /* -1 when nothing of that kind is hovered. */
    private int hoveredEntry = -1;
    private int hoveredDye = -1;
    private int hoveredTool = -1;

    /* Each entry's icon is a sprite in the GUI atlas. */
    private static ResourceLocation icon(String path) { return DravoZo.id("hud/doru_doru/" + path); }

    public SculptWheelScreen() { super(Component.translatable("screen.dravozo.doru_doru.wheel")); }

    @Override
    protected void init() {
        // Clearing first matters because mouseClicked calls init again after a tool switch;
        // without it the old ring's entries would remain.
        entries.clear();
        switch (SculptClient.tool) {
            case SHAPE -> {
                // One slot per shape kind, lit when it matches the current kind.
                for (var k : ShapeKind.values())
                    entries.add(new Entry(icon("shape/" + k.key()),
                        Component.translatable("hud.dravozo.doru_doru.shape." + k.key()), () -> SculptClient.setKind(k), k == SculptClient.kind, ""));
            } case BRUSH -> {
                // The array position is the brush mode number passed to setBrush and used in the
                // translation key.
                String[] modes = {"brush_add", "brush_carve", "brush_smooth", "brush_dye"};
                for (int i = 0; i < modes.length; i++) {
                    // A per-iteration copy, so each lambda captures its own mode rather than the
                    // changing loop variable.
                    int mode = i;
                    entries.add(new Entry(icon("tool/" + modes[i]),
                        Component.translatable("hud.dravozo.doru_doru.brush." + i), () -> SculptClient.setBrush(mode), SculptClient.brushMode == mode, ""));
                }
            } case CAST -> {
                // With no client or no player there are no cast slots, so every place entry falls
                // back to the empty label.
                var self = minecraft != null && minecraft.player != null ? CastSlots.of(minecraft.player) : null;
                // Two entries per slot, place then capture, giving six around the ring; both carry
                // the slot number 1 to 3 as badge.
                for (int i = 0; i < 3; i++) {
                    int slot = i;
                    boolean full = self != null && self.get(i) != null;
                    entries.add(new Entry(icon("tool/cast_place"),
                        Component.translatable(full ? "hud.dravozo.doru_doru.cast.place" : "hud.dravozo.doru_doru.cast.empty", i + 1),
                        () -> SculptClient.setCast(slot, false), !SculptClient.castCapture && SculptClient.castSlot == i, String.valueOf(i + 1)));
                    entries.add(new Entry(icon("tool/cast_capture"),
                        Component.translatable("hud.dravozo.doru_doru.cast.capture", i + 1),
                        () -> SculptClient.setCast(slot, true), SculptClient.castCapture && SculptClient.castSlot == i, String.valueOf(i + 1)));
                }
            }
            // Leaves the ring empty, so only the dye ring and tool bar respond to hover.
            case DISSOLVE -> {}
        }
    }

    /**
     * Keeps the world running behind the picker.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Ring radius capped at 96; e.g. a 400x200 GUI gives min(96, 100 - 24) = 76.
     */
    private int outer() { return Math.min(96, Math.min(width, height) / 2 - 24); }
    /**
     * Sits 36 inside the outer ring but never under 40; with outer 76 it is 40.
     */
    private int inner() { return Math.max(40, outer() - 36); }

    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        gg.fillGradient(0, 0, width, height, 0x50000000, 0x70000000);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        int cx = width / 2, cy = height / 2;
        double dx = mouseX - cx, dy = mouseY - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Screen y grows downward, so atan2 points straight up at -π/2; adding π/2 makes up 0 and
        // angles grow clockwise, matching the draw order.
        double angle = Math.atan2(dy, dx) + Math.PI / 2; // 0 = up

        // Reset each frame so a hover from an earlier position never lingers.
        hoveredEntry = -1;
        hoveredDye = -1;
        hoveredTool = -1;
        /* Hover resolves by distance band: entries on the outer ring, dye ring inside it, tool bar above the centre. */
        if (!entries.isEmpty() && dist > (outer() + inner()) / 2.0 - 2) {
            // Rounds the angle to the nearest slot; e.g. six entries, 60° each, mouse at 100°
            // gives round(1.67) = 2. floorMod wraps the negative angles of the upper-left quarter
            // onto the last slots.
            hoveredEntry = Math.floorMod((int) Math.round(angle / (Math.PI * 2 / entries.size())), entries.size());
        } else if (dist > inner() - 12 && dist <= (outer() + inner()) / 2.0 - 2) {
            // Between inner - 12 and the midpoint of the rings; sixteen dots at 22.5° each,
            // indexed like the entries.
            hoveredDye = Math.floorMod((int) Math.round(angle / (Math.PI * 2 / 16)), 16);
        } else if (Math.abs(dy + 18) <= 9 && Math.abs(dx) <= 46) {
            // A band 9px either side of 18px above centre and 46px either side; each 23px column
            // is one button, e.g. dx = 0 gives 2, and dx = 46 gives 4, clamped to 3.
            hoveredTool = Math.max(0, Math.min(3, (int) ((dx + 46) / 23)));
        }

        /* Entries on the outer ring, 24px each, drawn as slots with their icon. */
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            // Starts at the top and steps clockwise, the same layout the hover angle assumes.
            double a = -Math.PI / 2 + i * Math.PI * 2 / entries.size();
            // Minus 12 centres the 24px slot on the ring point.
            int x = cx + (int) Math.round(Math.cos(a) * outer()) - 12;
            int y = cy + (int) Math.round(Math.sin(a) * outer()) - 12;
            // Fill one pixel wider than the slot, lit gold when selected.
            gg.fill(x - 1, y - 1, x + 25, y + 25, e.selected() ? 0xC0E8C27A : 0x90201A12);
            gg.blitSprite(e.icon(), x + 4, y + 4, 16, 16);
            if (!e.badge().isEmpty()) gg.drawString(font, e.badge(), x + 17, y + 15, 0xFFFFE08A, true);
            if (i == hoveredEntry) gg.fill(x, y, x + 24, y + 24, 0x40_FFFFFF);
        }

        /* The colour ring: 16 dots on the inner radius, current one framed in a light border. */
        for (int i = 0; i < 16; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / 16;
            int x = cx + (int) Math.round(Math.cos(a) * inner()) - 5;
            int y = cy + (int) Math.round(Math.sin(a) * inner()) - 5;
            // A hovered dot grows to 12px; o = 1 shifts it back so it stays centred.
            int size = i == hoveredDye ? 12 : 10;
            int o = (size - 10) / 2;
            // Border fill one pixel larger each side, gold for the current colour.
            gg.fill(x - 1 - o, y - 1 - o, x + size - o + 1, y + size - o + 1, i == SculptClient.color ? 0xFFFFE08A : 0xFF2A2218);
            // Forces full alpha onto the palette tint.
            gg.fill(x - o, y - o, x + size - o, y + size - o, 0xFF000000 | WaxPalette.tint(i, false));
        }

        /* The tool bar: one button per tool, the active one lit. */
        var tools = SculptRequest.Tool.values();
        for (int i = 0; i < tools.length; i++) {
            // Button columns match the hover test: 18px wide from cx - 44, spanning dy -27 to -9.
            int x = cx - 46 + i * 23 + 2, y = cy - 27;
            gg.fill(x - 1, y - 1, x + 19, y + 19, tools[i] == SculptClient.tool ? 0xC0E8C27A : 0x90201A12);
            gg.blitSprite(icon("tool/" + tools[i].name().toLowerCase(Locale.ROOT)), x + 1, y + 1, 16, 16);
            if (i == hoveredTool) gg.fill(x, y, x + 18, y + 18, 0x40_FFFFFF);
        }

        /* Centre label = whatever is under the cursor, else the active tool. */
        Component name;
        // Label priority follows the hover order: entry, then dye, then tool button, else the
        // active tool.
        if (hoveredEntry >= 0) name = entries.get(hoveredEntry).name();
        else if (hoveredDye >= 0) name = Component.translatable("color.minecraft." + DyeColor.byId(hoveredDye).getName());
        else if (hoveredTool >= 0) name = Component.translatable("hud.dravozo.doru_doru.tool." + tools[hoveredTool].name().toLowerCase(Locale.ROOT));
        else name = Component.translatable("hud.dravozo.doru_doru.tool." + SculptClient.tool.name().toLowerCase(Locale.ROOT));
        // Copies before styling so the stored entry name is not changed.
        gg.drawCenteredString(font, name.copy().withStyle(ChatFormatting.BOLD), cx, cy + 2, 0xFFFFFF);
    }

    /* Release-to-confirm, polled because the key may already be up. */
    @Override
    public void tick() {
        super.tick();
        var key = SculptKeys.WHEEL.getKey();
        // Only keyboard bindings are polled, through the raw window handle.
        if (key.getType() == InputConstants.Type.KEYSYM
                && !InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue())) confirm();
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (SculptKeys.WHEEL.matches(keyCode, scanCode)) { confirm(); return true; }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on a tool button switches tool and rebuilds the ring without closing; any
        // other left click confirms.
        if (button == 0) {
            if (hoveredTool >= 0) { SculptClient.setTool(SculptRequest.Tool.values()[hoveredTool]); init(); return true; }
            confirm();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void confirm() {
        // With nothing hovered, confirm just closes the screen.
        if (hoveredEntry >= 0) { entries.get(hoveredEntry).pick().run(); SculptClient.click(1.2f); }
        else if (hoveredDye >= 0) { SculptClient.color = hoveredDye; SculptClient.click(1.6f); }
        else if (hoveredTool >= 0) SculptClient.setTool(SculptRequest.Tool.values()[hoveredTool]);
        onClose();
    }
}
