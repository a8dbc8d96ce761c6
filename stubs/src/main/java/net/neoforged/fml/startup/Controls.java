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

    /** An open screen gets a press; without one the key's mappings are clicked and held. A release lets go of them. */
    void press(KeyMapping mapping, boolean down) {
        InputConstants.Key key = mapping.getKey();
        if (mapping.isUnbound()) {
            mapping.setDown(down);
            return;
        }
        boolean keyboard = key.getType() == InputConstants.Type.KEYSYM;
        if (keyboard) InputConstants.setKeyDown(key.getValue(), down);
        Screen screen = mc.screen;
        if (screen != null) {
            if (keyboard && down) screen.keyPressed(key.getValue(), 0, 0);
            else if (keyboard) screen.keyReleased(key.getValue(), 0, 0);
            else if (down) screen.mouseClicked(mouseX(), mouseY(), key.getValue());
            if (down) return;
        }
        if (down) KeyMapping.click(key);
        KeyMapping.set(key, down);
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
        return mc.getWindow().getGuiScaledWidth() / 2;
    }

    int mouseY() {
        return mc.getWindow().getGuiScaledHeight() / 2;
    }
}
