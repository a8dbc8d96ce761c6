package com.dravozo.client.input;

import com.dravozo.client.ClientFruitState;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.network.AbilityInputPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Nine direct ability keys, live only while the worn form has enabled them
 * through {@link #enable}. While live, any other binding on the same key is
 * shadowed and its clicks are swallowed.
 */
public final class DirectKeys {
    /**
     * The size of DEFAULTS, KEYS and HELD. Slot i presses abilities.get(i).
     */
    public static final int SLOTS = 9;
    /**
     * Index i is the default for "key.dravozo.direct_" + (i + 1); for example, V is direct_1.
     */
    private static final int[] DEFAULTS = {
        GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X,
        GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_T,
        GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_F,
    };

    /**
     * Filled by the static block at the end. That block relies on DEFAULTS and KEYS being
     * initialised earlier in textual order.
     */
    public static final KeyMapping[] KEYS = new KeyMapping[SLOTS];

    /** Per-form switches — see {@link #enable}. */
    private static final Map<ResourceLocation, BooleanSupplier> ENABLED = new HashMap<>();

    /** Registers the switch that turns direct keys on for a form. */
    public static void enable(ResourceLocation formId, BooleanSupplier on) {
        // A later call for the same form replaces its switch.
        ENABLED.put(formId, on);
    }

    /** Whether the worn form opted into direct keys. */
    public static boolean active() {
        FruitForm form = ClientFruitState.form();
        // No worn form or no registered switch means inactive. The supplier is asked on every
        // call, so the answer can change from tick to tick.
        BooleanSupplier on = form == null ? null : ENABLED.get(form.id());
        return on != null && on.getAsBoolean();
    }

    /**
     * Whether a live direct key is bound to the same key as {@code other}.
     */
    public static boolean shadows(KeyMapping other) {
        if (!active()) {
            return false;
        }
        for (KeyMapping key : KEYS) {
            // Skips other itself and unbound direct keys, so an unbound slot shadows nothing.
            if (key != other && !key.isUnbound() && key.getKey().equals(other.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ability id each direct key has pressed and not yet released.
     */
    private static final ResourceLocation[] HELD = new ResourceLocation[SLOTS];

    static void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : KEYS) {
            event.register(key);
        }
    }

    static void tick(Minecraft mc) {
        // Behind a screen or while inactive, held slots are released and no new press can start.
        if (!active() || mc.screen != null) {
            releaseAll();
            for (KeyMapping key : KEYS) {
                // Drop clicks queued while inactive or behind a screen.
                while (key.consumeClick()) {
                }
            }
            return;
        }
        // Swallow the clicks of bindings shadowed by a direct key.
        for (KeyMapping other : mc.options.keyMappings) {
            // Clicks are consumed so code reading the shadowed binding later in the tick sees
            // none.
            if (shadows(other)) {
                while (other.consumeClick()) {
                }
            }
        }
        // A key going down on a filled slot sends a press; coming up sends the
        // release for what was pressed.
        List<FormAbility> abilities = ClientFruitState.abilities();
        for (int i = 0; i < SLOTS; i++) {
            // Direct key clicks are dropped; only the down state drives press and release.
            while (KEYS[i].consumeClick()) {
            }
            // A slot past the end of the ability list is empty, and pressing it sends nothing.
            ResourceLocation slot = i < abilities.size() ? abilities.get(i).ability().id() : null;
            boolean down = KEYS[i].isDown();
            // At most one press per hold. The release sends the id recorded at press, even if the
            // ability list changed since.
            if (down && HELD[i] == null && slot != null) {
                PacketDistributor.sendToServer(AbilityInputPayload.press(slot));
                HELD[i] = slot;
            } else if (!down && HELD[i] != null) {
                PacketDistributor.sendToServer(AbilityInputPayload.release(HELD[i]));
                HELD[i] = null;
            }
        }
    }

    /** Releases every held direct key. */
    static void releaseAll() {
        for (int i = 0; i < SLOTS; i++) {
            release(i);
        }
    }

    private static void release(int i) {
        ResourceLocation held = HELD[i];
        if (held != null) {
            // Without a connection nothing is sent, but the slot is still cleared.
            if (Minecraft.getInstance().getConnection() != null) {
                PacketDistributor.sendToServer(AbilityInputPayload.release(held));
            }
            HELD[i] = null;
        }
    }

    /** Clears held keys without sending anything, for logout. */
    static void forget() {
        // No release packets are sent here.
        Arrays.fill(HELD, null);
    }

    private DirectKeys() {
    }

    static {
        for (int i = 0; i < SLOTS; i++) {
            // Named direct_1 through direct_9.
            KEYS[i] = new KeyMapping("key.dravozo.direct_" + (i + 1),
                Context.INSTANCE, InputConstants.Type.KEYSYM, DEFAULTS[i], DFKeys.CATEGORY);
        }
    }

    /** Active in game while direct keys are enabled. */
    private enum Context implements IKeyConflictContext {
        INSTANCE;

        @Override
        public boolean isActive() {
            return KeyConflictContext.IN_GAME.isActive() && DirectKeys.active();
        }

        // Overlaps are handled by shadows() instead of conflict reporting.
        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Never conflicts with anything, including other direct keys.
            return false;
        }
    }
}
