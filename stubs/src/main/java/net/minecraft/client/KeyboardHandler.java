// Stand-in for Minecraft's KeyboardHandler's debug keys: F3 alone toggles the debug overlay on release; F3 held with H toggles advanced tooltips.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private boolean handledDebugKey;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Takes a key press or release first; true when it was a debug key, which then goes no further. */
    public boolean keyPress(int key, boolean down) {
        if (key == GLFW.GLFW_KEY_F3) {
            if (down) handledDebugKey = false;
            else if (!handledDebugKey) minecraft.gui.getDebugOverlay().toggleOverlay();
            return true;
        }
        if (down && InputConstants.isKeyDown(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_F3) && handleDebugKeys(key)) {
            handledDebugKey = true;
            return true;
        }
        return false;
    }

    private boolean handleDebugKeys(int key) {
        if (key != GLFW.GLFW_KEY_H) return false;
        minecraft.options.advancedItemTooltips = !minecraft.options.advancedItemTooltips;
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable("debug.advanced_tooltips." + (minecraft.options.advancedItemTooltips ? "on" : "off")), false);
        }
        return true;
    }
}
