// Stand-in for Blaze3D's InputConstants: key identities with their names (as options.txt keeps them) and the key-down state of the window.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Key, String> NAMES = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    static {
        name("key.keyboard.unknown", UNKNOWN);
        for (int c = GLFW.GLFW_KEY_0; c <= GLFW.GLFW_KEY_9; c++) name("key.keyboard." + (char) c, Type.KEYSYM.getOrCreate(c));
        for (int c = GLFW.GLFW_KEY_A; c <= GLFW.GLFW_KEY_Z; c++) name("key.keyboard." + Character.toLowerCase((char) c), Type.KEYSYM.getOrCreate(c));
        for (int i = 0; i < 25; i++) name("key.keyboard.f" + (i + 1), Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F1 + i));
        for (int i = 0; i < 10; i++) name("key.keyboard.keypad." + i, Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_KP_0 + i));
        String[] keys = {"space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal", "left.bracket",
                "backslash", "right.bracket", "grave.accent", "escape", "enter", "tab", "backspace", "insert", "delete",
                "right", "left", "down", "up", "page.up", "page.down", "home", "end", "caps.lock", "left.shift",
                "left.control", "left.alt", "right.shift", "right.control", "right.alt"};
        int[] codes = {GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_APOSTROPHE, GLFW.GLFW_KEY_COMMA, GLFW.GLFW_KEY_MINUS,
                GLFW.GLFW_KEY_PERIOD, GLFW.GLFW_KEY_SLASH, GLFW.GLFW_KEY_SEMICOLON, GLFW.GLFW_KEY_EQUAL,
                GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_BACKSLASH, GLFW.GLFW_KEY_RIGHT_BRACKET, GLFW.GLFW_KEY_GRAVE_ACCENT,
                GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_INSERT,
                GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP,
                GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END,
                GLFW.GLFW_KEY_CAPS_LOCK, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT,
                GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT};
        for (int i = 0; i < keys.length; i++) name("key.keyboard." + keys[i], Type.KEYSYM.getOrCreate(codes[i]));
        String[] buttons = {"left", "right", "middle", "4", "5", "6", "7", "8"};
        for (int i = 0; i < buttons.length; i++) name("key.mouse." + buttons[i], Type.MOUSE.getOrCreate(i));
    }

    private static void name(String name, Key key) {
        BY_NAME.put(name, key);
        NAMES.put(key, name);
    }

    /** The key of a name such as "key.keyboard.o" or "key.mouse.left", or null for a name no key has. */
    public static Key getKey(String name) {
        // An unknown name gives null in this stub, whereas Blaze3D parses numbered names and
        // otherwise throws IllegalArgumentException.
        return BY_NAME.get(name);
    }

    public static boolean isKeyDown(long window, int key) {
        // The window argument is ignored here. The answer comes from the keys set through
        // setKeyDown, whereas Blaze3D asks GLFW about that window.
        return DOWN.contains(key);
    }

    /**
     * Blaze3D has no such method. Tests press and release keys through it.
     */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return NAMES.getOrDefault(this, "key.keyboard.unknown");
        }

        @Override
        public String toString() {
            // Gives the type and code here, whereas Blaze3D's Key prints its name.
            return type + "." + value;
        }
    }

    private InputConstants() {
    }
}
