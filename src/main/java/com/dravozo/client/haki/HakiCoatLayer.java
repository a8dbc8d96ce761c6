package com.dravozo.client.haki;

import com.dravozo.client.render.FormRenderers;
import com.dravozo.core.form.FruitForm;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Draws the armament coat over a player model: the coated parts from HakiClientState's mask at
 * its progress, and the contact highlight. A player drawn by a form renderer that draws its own
 * coat ({@link HakiCoatable}) is left to it.
 */
public class HakiCoatLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	public HakiCoatLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
			float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
			float headPitch) {
		if (player.isInvisible()) return;
		FruitForm form = FormRenderers.visualForm(player);
		if (form != null && FormRenderers.get(form.renderer()) instanceof HakiCoatable) return;
		// A blinking coat hides its fill but keeps the contact rim.
		int mask = HakiClientState.blinkedOut(player) ? 0 : HakiClientState.shown(player);
		int contact = HakiClientState.contact(player);
		if (mask == 0 && contact == 0) return;
		HakiCoatRenderer.humanoid(player, getParentModel(), mask, contact,
				HakiClientState.progress(player, partialTick), pose, buffers, light,
				LivingEntityRenderer.getOverlayCoords(player, 0.0f));
	}
}
