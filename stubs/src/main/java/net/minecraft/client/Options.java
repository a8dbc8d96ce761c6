// Stand-in for Minecraft's Options: the client settings, and the key bindings kept in options.txt in the game directory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final String MOVEMENT = "key.categories.movement";
    private static final String GAMEPLAY = "key.categories.gameplay";
    private static final String MISC = "key.categories.misc";
    private static final String INVENTORY = "key.categories.inventory";

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyAttack = mouse("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT);
    public final KeyMapping keyUse = mouse("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, MISC);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public boolean hideGui;
    public boolean advancedItemTooltips;
    public boolean pauseOnLostFocus = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator =
            new OptionInstance<>(AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final File optionsFile;

    /**
     * Nothing is read from options.txt here, so load() must be called; vanilla's constructor loads
     * the file itself.
     */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, INVENTORY);
        }
        KeyMapping[] base = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyTogglePerspective, keyInventory, keySwapOffhand, keyDrop};
        keyMappings = new KeyMapping[base.length + 9];
        System.arraycopy(base, 0, keyMappings, 0, base.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, base.length, 9);
    }

    /** Reads the bindings kept in options.txt ({@code key_<mapping>:<key>} lines); writes the file anew when the bindings held differ from it (a mapping without a line, or a line naming no key). */
    public void load() {
        List<String> read;
        try {
            read = optionsFile.exists() ? Files.readAllLines(optionsFile.toPath()) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only key_ lines take effect; vanilla load also reads every other setting, which here
        // keep their field defaults.
        for (String line : read) {
            String[] parts = line.split(":");
            InputConstants.Key key = parts.length < 2 ? null : InputConstants.getKey(parts[1]);
            if (key == null || !parts[0].startsWith("key_")) continue;
            for (KeyMapping m : keyMappings) if (m.getName().equals(parts[0].substring(4))) m.setKey(key);
        }
        // load itself writes the file when any binding's line is absent or differs, including when
        // options.txt does not exist; vanilla load returns early on a missing file and writes
        // nothing.
        if (!read.containsAll(lines())) save();
    }

    private void save() {
        try {
            Files.createDirectories(optionsFile.toPath().getParent());
            Files.write(optionsFile.toPath(), lines());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping m : keyMappings) lines.add("key_" + m.getName() + ":" + m.getKey().getName());
        return lines;
    }

    private static KeyMapping mouse(String name, int button) {
        return new KeyMapping(name, net.neoforged.neoforge.client.settings.KeyConflictContext.UNIVERSAL,
                InputConstants.Type.MOUSE, button, GAMEPLAY);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }
}
