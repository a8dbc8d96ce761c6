// Stand-in for Minecraft's MouseHandler: the pointer (in GUI coordinates, the screen's centre until moved), its buttons and the wheel; on a screen they reach the screen, in game the key mappings and the hotbar.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean leftPressed;
    private boolean moved;
    private double x;
    private double y;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public double guiX() {
        return moved ? x : minecraft.getWindow().getGuiScaledWidth() / 2;
    }

    public double guiY() {
        return moved ? y : minecraft.getWindow().getGuiScaledHeight() / 2;
    }

    public void onMove(double x, double y) {
        this.x = x;
        this.y = y;
        moved = true;
    }

    /** A press reaches the open screen (not the mappings); without one, the button's mappings are clicked and held. A release lets go of them. */
    public void onPress(int button, boolean down) {
        if (button == 0) leftPressed = down;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (down && minecraft.screen != null) {
            minecraft.screen.mouseClicked(guiX(), guiY(), button);
            return;
        }
        if (down) KeyMapping.click(key);
        KeyMapping.set(key, down);
    }

    /** The wheel scrolls the open screen; in game InputEvent.MouseScrollingEvent is posted and, unless cancelled, the hotbar selection moves. */
    public void onScroll(double delta) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), 0, delta);
        } else if (minecraft.player != null && !NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)).isCanceled()) {
            minecraft.player.getInventory().swapPaint(delta);
        }
    }
}
