// Stand-in for Minecraft's keyboard and mouse handlers and the use key of its client tick: presses reach the open screen or the key mappings, and the use key uses the held item on both sides.
package net.neoforged.fml.startup;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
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
        String key = name.replaceFirst("^key\\.keyboard\\.", "");
        if (key.matches("[a-z0-9]")) return Character.toUpperCase(key.charAt(0));
        if (key.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1;
        return switch (key) {
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "left.shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "right.shift" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case "left.control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "left.alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            default -> throw new IllegalArgumentException("no key " + name);
        };
    }

    void escape() {
        if (mc.screen != null) mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    /** The use key in a client tick: each click uses the held item, letting go releases an item in use; the server player does the same. */
    void handleUse(ServerPlayer player) {
        LocalPlayer local = mc.player;
        if (mc.screen == null) while (mc.options.keyUse.consumeClick()) useItem(local, player);
        if (local.isUsingItem() && !mc.options.keyUse.isDown()) {
            releaseUsing(local);
            releaseUsing(player);
        }
    }

    private void useItem(LocalPlayer local, ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, hand)).isCanceled()) return;
            if (local.getItemInHand(hand).isEmpty()) continue;
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(local, hand)).isCanceled()) continue;
            InteractionResult client = local.getItemInHand(hand).use(mc.level, local, hand).getResult();
            InteractionResult server = player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
            if (acted(client) || acted(server)) return;
        }
    }

    private static boolean acted(InteractionResult result) {
        return result == InteractionResult.SUCCESS || result == InteractionResult.CONSUME;
    }

    private static void releaseUsing(LivingEntity entity) {
        entity.getUseItem().releaseUsing(entity.level(), entity, entity.getUseItemRemainingTicks());
        entity.stopUsingItem();
    }

    int mouseX() {
        return (int) mc.mouseHandler.guiX();
    }

    int mouseY() {
        return (int) mc.mouseHandler.guiY();
    }
}
