// Stand-in for Minecraft's keyboard and mouse handlers: presses reach the open screen or the key mappings.
package net.neoforged.fml.startup;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

final class Controls {
    private final Minecraft mc;

    Controls(Minecraft mc) {
        this.mc = mc;
    }

    KeyMapping mapping(String name) {
        for (KeyMapping m : mc.options.keyMappings) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException("no key mapping " + name);
    }

    /** A mouse button goes to the mouse handler; a key to the keyboard (screen first, else its mappings). */
    void press(KeyMapping mapping, boolean down) {
        InputConstants.Key key = mapping.getKey();
        if (mapping.isUnbound()) {
            mapping.setDown(down);
            return;
        }
        if (key.getType() == InputConstants.Type.MOUSE) mc.mouseHandler.onPress(key.getValue(), down);
        else key(key.getValue(), down);
    }

    /** A key: the debug keys (F3) first; then an open screen gets a press; without one the key's mappings are clicked and held. A release lets go of them. */
    void key(int code, boolean down) {
        InputConstants.setKeyDown(code, down);
        if (mc.keyboardHandler.keyPress(code, down)) return;
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        Screen screen = mc.screen;
        if (screen != null) {
            if (down) {
                screen.keyPressed(code, 0, 0);
                return;
            }
            screen.keyReleased(code, 0, 0);
        }
        if (down) KeyMapping.click(key);
        KeyMapping.set(key, down);
    }

    /** A key by its host name ("key.keyboard.left.shift") or the part after "key.keyboard." ("n", "f3", "space"). */
    static int keyCode(String name) {
        InputConstants.Key key = InputConstants.getKey(name.startsWith("key.") ? name : "key.keyboard." + name);
        if (key == null || key == InputConstants.UNKNOWN || key.getType() != InputConstants.Type.KEYSYM) throw new IllegalArgumentException("no key " + name);
        return key.getValue();
    }

    /** Turns the player to a yaw and pitch, as the mouse does (pitch within straight down and up). */
    void turn(float yaw, float pitch) {
        var player = mc.player;
        float yawBy = yaw - player.getYRot();
        float pitchBy = Math.max(-90.0F, Math.min(90.0F, pitch)) - player.getXRot();
        player.setYRot(player.getYRot() + yawBy);
        player.setXRot(player.getXRot() + pitchBy);
        player.yRotO += yawBy;
        player.xRotO += pitchBy;
        player.setYHeadRot(player.getYRot());
    }

    void escape() {
        if (mc.screen != null) mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    int mouseX() {
        return (int) mc.mouseHandler.guiX();
    }

    int mouseY() {
        return (int) mc.mouseHandler.guiY();
    }
}
