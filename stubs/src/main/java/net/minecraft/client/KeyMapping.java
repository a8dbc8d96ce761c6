// Stand-in for Minecraft's KeyMapping: a named key binding with pressed state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final IKeyConflictContext context;
    private final KeyModifier modifier;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    /**
     * The category argument is never stored, and every mapping goes into a plain list, so two with
     * one name both stay; vanilla keeps the category and indexes mappings by name, the later
     * replacing the earlier.
     */
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
                      int keyCode, String category) {
        this.name = name;
        this.context = context;
        this.modifier = modifier;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : down ? bound(key) : ALL) if (m.key.equals(key)) m.setDown(down);
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> plain = new ArrayList<>();
        List<KeyMapping> modified = new ArrayList<>();
        for (KeyMapping m : ALL) {
            if (!m.key.equals(key) || !m.context.isActive()) continue;
            if (m.modifier == KeyModifier.NONE) plain.add(m);
            else if (held(m.modifier)) modified.add(m);
        }
        return modified.isEmpty() ? plain : modified;
    }

    private static boolean held(KeyModifier modifier) {
        int[] keys = switch (modifier) {
            case CONTROL -> new int[] {GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL};
            case SHIFT -> new int[] {GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT};
            case ALT -> new int[] {GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT};
            default -> new int[0];
        };
        for (int k : keys) if (InputConstants.isKeyDown(0L, k)) return true;
        return false;
    }

    public boolean isDown() {
        return isDown && context.isActive();
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /**
     * Any key that is not KEYSYM, mouse buttons included, is compared with scanCode whatever
     * keyCode is; vanilla matches a SCANCODE key only when keyCode is -1 and never matches a mouse
     * key here.
     */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() == keyCode && keyCode != -1
                : key.getValue() == scanCode;
    }
}
