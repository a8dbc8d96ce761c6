package com.dravozo.client.input;

import com.dravozo.core.logia.LogiaManager;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * All key bindings of the mod; the direct ability keys live in
 * {@link DirectKeys}.
 */
public final class DFKeys {
    /**
     * Shared with DirectKeys so all bindings list under one category.
     */
    public static final String CATEGORY = "key.categories.dravozo";

    /**
     * R, Z, X, V and B are also default direct keys. While direct keys are live, these bindings
     * are shadowed and their clicks dropped.
     */
    public static final KeyMapping USE = key("use", GLFW.GLFW_KEY_R);
    public static final KeyMapping PREVIOUS = key("previous", GLFW.GLFW_KEY_Z);
    public static final KeyMapping NEXT = key("next", GLFW.GLFW_KEY_X);
    public static final KeyMapping TOGGLE_BAR = key("toggle_bar", GLFW.GLFW_KEY_V);
    public static final KeyMapping ULTIMATE = key("ultimate", GLFW.GLFW_KEY_G);
    public static final KeyMapping WHEEL = key("wheel", GLFW.GLFW_KEY_B);
    public static final KeyMapping INFO = key("info", GLFW.GLFW_KEY_K);
    public static final KeyMapping TRANSFORM = key("transform", GLFW.GLFW_KEY_H);
    public static final KeyMapping REVERT_FORM = key("revert_form", GLFW.GLFW_KEY_J);
    /**
     * Held to pick abilities with the hotbar keys or the scroll wheel.
     */
    public static final KeyMapping SELECT_MODIFIER = key("select_modifier", GLFW.GLFW_KEY_LEFT_ALT);
    /**
     * Boost key; its context never reports conflicts, so it can share a key
     * with vanilla bindings.
     */
    public static final KeyMapping BOOST = new KeyMapping(
        "key.dravozo.boost", FormKeyContext.INSTANCE,
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, CATEGORY);
    /**
     * Elemental body key for logia users; hold or toggle per client config.
     */
    public static final KeyMapping ELEMENTAL_BODY = new KeyMapping(
        "key.dravozo.elemental_body", LogiaKeyContext.INSTANCE,
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);
    /** Toggles intangibility. */
    public static final KeyMapping INTANGIBILITY = new KeyMapping(
        "key.dravozo.intangibility", LogiaKeyContext.INSTANCE,
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);
    /**
     * Same logia-only context as the other logia keys.
     */
    public static final KeyMapping ELEMENTAL_DASH = new KeyMapping(
        "key.dravozo.elemental_dash", LogiaKeyContext.INSTANCE,
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, CATEGORY);
    /** Toggles the fruit HUD (client-only, config-backed). */
    public static final KeyMapping HIDE_HUD = key("hide_hud", GLFW.GLFW_KEY_F7);
    /** Toggles the client-side fruit lock, which withholds fruit input. */
    public static final KeyMapping LOCK_FRUIT = key("lock_fruit", GLFW.GLFW_KEY_O);
    public static final KeyMapping HAKI_COAT = key("haki_coat", GLFW.GLFW_KEY_N);
    public static final KeyMapping HAKI_RYUO = key("haki_ryuo", GLFW.GLFW_KEY_M);
    /** Unbound by default. */
    public static final KeyMapping SWAP_SHOULDER = key("swap_shoulder", InputConstants.UNKNOWN.getValue());

    /**
     * The translation key is "key.dravozo." + name; for example, "use" gives
     * "key.dravozo.use".
     */
    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping("key.dravozo." + name, KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }

    /**
     * In-game context that never reports key conflicts.
     */
    private enum FormKeyContext implements IKeyConflictContext {
        INSTANCE;

        @Override
        public boolean isActive() {
            // Live exactly when ordinary in-game keys are.
            return KeyConflictContext.IN_GAME.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Returns false for every context, including itself.
            return false;
        }
    }

    /** Active only for a logia user. */
    private enum LogiaKeyContext implements IKeyConflictContext {
        INSTANCE;

        @Override
        public boolean isActive() {
            // The player check comes first, since isLogia is given mc.player.
            Minecraft mc = Minecraft.getInstance();
            return KeyConflictContext.IN_GAME.isActive()
                    && mc.player != null && LogiaManager.isLogia(mc.player);
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Reports conflicts only with other logia keys and plain in-game keys.
            return other == this || other == KeyConflictContext.IN_GAME;
        }
    }

    /**
     * A mapping left out of this list never receives input.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(USE);
        event.register(PREVIOUS);
        event.register(NEXT);
        event.register(TOGGLE_BAR);
        event.register(HIDE_HUD);
        event.register(LOCK_FRUIT);
        event.register(ULTIMATE);
        event.register(WHEEL);
        event.register(INFO);
        event.register(TRANSFORM);
        event.register(REVERT_FORM);
        event.register(SELECT_MODIFIER);
        event.register(BOOST);
        event.register(ELEMENTAL_BODY);
        event.register(ELEMENTAL_DASH);
        event.register(INTANGIBILITY);
        event.register(HAKI_COAT);
        event.register(HAKI_RYUO);
        event.register(SWAP_SHOULDER);
        // Adds the nine direct keys to the same event.
        DirectKeys.register(event);
    }

    private DFKeys() {
    }
}
