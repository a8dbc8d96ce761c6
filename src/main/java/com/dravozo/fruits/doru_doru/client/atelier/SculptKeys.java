/*
 * Builds the sculpting key bindings once, as static fields that share one conflict context and one
 * options category, and hands them to NeoForge in register when the key-mapping event fires. The
 * context makes every binding respond only while no screen is open and SculptClient reports
 * sculpting active, and lets them clash only with each other. Five bindings are plain keys made
 * through key; undo and redo add a Control modifier, which is what keeps redo (Ctrl+Y) apart from
 * mirror (Y).
 */
package com.dravozo.fruits.doru_doru.client.atelier;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

/** The sculpting keymappings: the wheel, parameter cycling, mirror, hollow, viscosity, and undo/redo. */
public final class SculptKeys {
    /* One category so the options screen groups them together. */
    public static final String CATEGORY = "key.categories.dravozo.sculpt";
    /* Bindings only claim their keys while sculpting with no screen open, and only conflict with each other. */
    static final IKeyConflictContext CONTEXT = new IKeyConflictContext() {
        // Checked whenever a binding is tested, so opening any screen or leaving sculpting
        // silences all seven keys at once.
        public boolean isActive()                          { return Minecraft.getInstance().screen == null && SculptClient.active(); }
        public boolean conflicts(IKeyConflictContext other) { return other == this; }
    };

    public static final KeyMapping WHEEL   = key("wheel",   GLFW.GLFW_KEY_C);
    public static final KeyMapping PARAM   = key("param",   GLFW.GLFW_KEY_GRAVE_ACCENT);
    public static final KeyMapping MIRROR  = key("mirror",  GLFW.GLFW_KEY_Y);
    public static final KeyMapping HOLLOW  = key("hollow",  GLFW.GLFW_KEY_U);
    public static final KeyMapping VISCOSITY = key("viscosity", GLFW.GLFW_KEY_I);
    /* Ctrl+Z and Ctrl+Y by default. */
    public static final KeyMapping UNDO = new KeyMapping("key.dravozo.sculpt.undo", CONTEXT, KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping REDO = new KeyMapping("key.dravozo.sculpt.redo", CONTEXT, KeyModifier.CONTROL, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY);

    /**
     * The translation key is the name under the shared prefix, with no modifier.
     */
    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.dravozo.sculpt." + name, CONTEXT, InputConstants.Type.KEYSYM, code, CATEGORY);
    }

    /**
     * Each binding has to be passed here to be registered; the seven calls cover every static
     * field above.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(WHEEL);
        event.register(PARAM);
        event.register(MIRROR);
        event.register(HOLLOW);
        event.register(VISCOSITY);
        event.register(UNDO);
        event.register(REDO);
    }

    private SculptKeys() {}
}
