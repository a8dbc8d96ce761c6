/*
 * Draws the coat HUD in the bottom-left corner: a 9×9 state icon, a 62-pixel spirit bar and the
 * level number. All values come from HakiManager's data for the local player.
 */
package com.dravozo.client.haki;

import com.dravozo.DravoZo;
import com.dravozo.client.hud.DFHud;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.haki.PlayerHakiData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Haki HUD: state icon, spirit bar and level, in the bottom-left corner.
 */
public final class HakiHud {
	static final ResourceLocation BAR_BACKGROUND = DravoZo.id("haki/bar_background");
	static final ResourceLocation BAR_PROGRESS = DravoZo.id("haki/bar_progress");
	static final ResourceLocation STATE_IDLE = DravoZo.id("haki/state_idle");
	static final ResourceLocation STATE_COATED = DravoZo.id("haki/state_coated");
	static final ResourceLocation STATE_RYUO = DravoZo.id("haki/state_ryuo");
	static final int BAR = 62;

	public static void render(GuiGraphics gg, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Nothing is drawn without a player, with the GUI hidden, in spectator mode, before
		// unlock, or when DFHud is hidden.
		if (player == null || mc.options.hideGui || player.isSpectator() || !HakiManager.unlocked(player) || DFHud.hidden())
			return;
		PlayerHakiData data = HakiManager.data(player);
		int x = 4;
		int y = gg.guiHeight() - 14;
		// A ryuo charge takes precedence over an active coat, which takes precedence over idle.
		ResourceLocation state = data.ryuoCharge() > 0 ? STATE_RYUO : data.active() ? STATE_COATED : STATE_IDLE;
		gg.blitSprite(state, x, y, 9, 9);
		int bx = x + 12;
		int by = y + 2;
		gg.blitSprite(BAR_BACKGROUND, bx, by, BAR, 5);
		// Negative spirit counts as 0 and the fill is clamped to 0..1; for example, spirit 30 of a
		// max of 120 gives 0.25, so w = floor(15.5) = 15 pixels.
		float fill = Mth.clamp(Math.max(0f, data.spirit()) / HakiManager.maxSpirit(data.level()), 0f, 1f);
		int w = Mth.floor(fill * BAR);
		if (w > 0)
			gg.blitSprite(BAR_PROGRESS, BAR, 5, 0, 0, bx, by, w, 5);
		String label = String.valueOf(data.level());
		int lx = bx + BAR + 3;
		// A dark copy one pixel down and to the right serves as the text shadow.
		gg.drawString(mc.font, label, lx + 1, y + 1, 0x0B0B10, false);
		gg.drawString(mc.font, label, lx, y, 0xF2F2F2, false);
	}

	private HakiHud() {
	}
}
