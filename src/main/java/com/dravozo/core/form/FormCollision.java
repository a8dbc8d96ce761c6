package com.dravozo.core.form;

import com.dravozo.registry.DFAttachments;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Form-based collision and immunity checks for an entity. */
public final class FormCollision {

	/** True for a player whose current form passes through leaves. */
	public static boolean passesThroughLeaves(@Nullable Entity entity) {
		// Without fruit data this reads false without calling data(). A suppressed fruit's form
		// still counts here.
		if (entity instanceof Player player && player.hasData(DFAttachments.PLAYER_DATA)) {
			FruitForm form = DFAttachments.data(player).form();
			return form != null && form.passesThroughLeaves();
		}
		return false;
	}

	/** True for a player whose current form is immune to fire. */
	public static boolean fireImmune(@Nullable Entity entity) {
		// Same guard as passesThroughLeaves; suppression is not checked.
		if (entity instanceof Player player && player.hasData(DFAttachments.PLAYER_DATA)) {
			FruitForm form = DFAttachments.data(player).form();
			return form != null && form.fireImmune();
		}
		return false;
	}

	private FormCollision() {
	}
}
