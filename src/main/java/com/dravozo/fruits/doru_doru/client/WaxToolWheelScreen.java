/*
 * Shows a radial picker of wax tools centred on the screen, without pausing the game. Each frame,
 * render works out which slot lies under the cursor, draws the ring and names that slot's item in
 * the centre. The slot count is the number of tool kinds, plus one wax-key slot while the player
 * has a mold. Releasing the use key or left-clicking calls confirm, which sends the hovered slot
 * index to the server, if there is one, and then closes the screen.
 */
package com.dravozo.fruits.doru_doru.client;

import com.dravozo.client.input.DFKeys;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The tool wheel: the wax tools around the cursor, point-and-confirm.
 *
 * Confirmation is key-RELEASE (polled in {@code tick} and on the event), or a
 * left click.
 */
public class WaxToolWheelScreen extends Screen {
    /**
     * Slot under the cursor, or -1 when the cursor is inside the dead zone. It is rewritten on
     * every render and read by confirm.
     */
    private int hovered = -1;

    public WaxToolWheelScreen() {
        super(Component.translatable("screen.dravozo.doru_doru.tools"));
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        gg.fillGradient(0, 0, this.width, this.height, 0x30000000, 0x50000000);
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int cy = this.height / 2;
        int n = entries();
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        hovered = -1;
        // Within 18 pixels of the centre no slot is hovered, so confirming there just closes the
        // screen.
        if (dx * dx + dy * dy > 18 * 18) {
            // Screen space is y-down; angle 0 = right, hovered counts clockwise
            // from the top (item 0 sits at -PI/2, matching the draw below).
            double a = Math.atan2(dy, dx) + Math.PI / 2;
            // Rounding picks the nearest slot centre and floorMod wraps negative angles. With n =
            // 4, a cursor straight left gives atan2 = PI, plus PI/2 is 3PI/2, divided by PI/2 is
            // 3, so slot 3, which is drawn at -PI/2 + 3PI/2 = PI, on the left.
            hovered = Math.floorMod((int) Math.round(a / (Math.PI * 2 / n)), n);
        }
        int radius = 44;
        for (int i = 0; i < n; i++) {
            double a = -Math.PI / 2 + Math.PI * 2 * i / n;
            // Each slot is a 24-pixel box centred on the ring point. The fill adds a 1-pixel
            // border, and the 16-pixel item sits 4 pixels in.
            int bx = cx + (int) Math.round(Math.cos(a) * radius) - 12;
            int by = cy + (int) Math.round(Math.sin(a) * radius) - 12;
            gg.fill(bx - 1, by - 1, bx + 25, by + 25,
                    i == hovered ? 0xC0E8C27A : 0x90201A12);
            gg.renderItem(icon(i), bx + 4, by + 4);
        }
        if (hovered >= 0) {
            gg.drawCenteredString(this.font,
                    Component.translatable(icon(hovered).getItem().getDescriptionId())
                            .withStyle(ChatFormatting.BOLD),
                    cx, cy - 4, 0xFFFFFF);
        }
    }

    /** The extra slot after the kinds only exists while the player has a mold. */
    private int entries() {
        return WaxTools.Kind.values().length
                + (minecraft.player != null && WaxTools.hasMold(minecraft.player) ? 1 : 0);
    }

    /** Wheel slot → icon stack: the kind's tool item, or the wax key for the
     *  extra slot. */
    private static ItemStack icon(int slot) {
        return slot == WaxTools.KEY_CHOICE
                ? new ItemStack(DoruItems.WAX_KEY.get())
                : new ItemStack(WaxTools.item(WaxTools.Kind.values()[slot]));
    }

    @Override
    public void tick() {
        super.tick();
        // Only keyboard bindings can be polled this way. A mouse-bound use key is handled by
        // keyReleased and mouseClicked alone.
        var key = DFKeys.USE.getKey();
        if (key.getType() == InputConstants.Type.KEYSYM
                && !InputConstants.isKeyDown(minecraft.getWindow().getWindow(), key.getValue())) {
            confirm();
        }
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (DFKeys.USE.matches(keyCode, scanCode)) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left click confirms whatever is hovered. Other buttons go to the default handling.
        if (button == 0) {
            confirm();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void confirm() {
        if (hovered >= 0) {
            PacketDistributor.sendToServer(new DoruNetwork.ToolChoicePayload(hovered));
        }
        onClose();
    }
}
