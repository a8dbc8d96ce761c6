/*
 * Turns key presses into coat actions on every client tick. Coat-key clicks toggle the coat or
 * open HakiScreen, and the ryuo key's held state is sent to the server only when it changes.
 */
package com.dravozo.client.haki;

import com.dravozo.client.input.DFKeys;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.network.HakiInputPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class HakiInput {
	private static boolean ryuoHeld;

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null) {
			// Clearing the flag with no player means that the next session starts released and
			// sends no stray release.
			ryuoHeld = false;
			return;
		}
		// The loop drains every queued click, and sneaking opens the screen even before unlock.
		while (DFKeys.HAKI_COAT.consumeClick()) {
			if (player.isShiftKeyDown()) {
				mc.setScreen(new HakiScreen());
			} else if (HakiManager.unlocked(player)) {
				PacketDistributor.sendToServer(HakiInputPayload.of(HakiInputPayload.Action.TOGGLE));
			} else {
				player.displayClientMessage(Component.translatable("haki.dravozo.message.not_unlocked"), true);
			}
		}
		// Ryuo does not count as held while a screen is open.
		boolean down = DFKeys.HAKI_RYUO.isDown() && mc.screen == null && HakiManager.unlocked(player);
		// Packets go out only on a press or a release, and opening a screen while the key is held
		// counts as a release.
		if (down == ryuoHeld)
			return;
		ryuoHeld = down;
		// A locked tier is reported locally instead of sending a start packet.
		if (down && !HakiManager.data(player).tier().ryuo()) {
			player.displayClientMessage(Component.translatable("haki.dravozo.message.ryuo_locked"), true);
			return;
		}
		PacketDistributor.sendToServer(HakiInputPayload.of(
				down ? HakiInputPayload.Action.RYUO_START : HakiInputPayload.Action.RYUO_RELEASE));
	}

	private HakiInput() {
	}
}
