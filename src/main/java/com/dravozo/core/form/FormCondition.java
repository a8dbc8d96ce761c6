package com.dravozo.core.form;

import com.dravozo.core.data.PlayerFruitData;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Why a form's requirements are not met, as one readable sentence, or null when they are met. */
@FunctionalInterface
public interface FormCondition {

	/** The reason this player cannot meet this form's requirements, or null. */
	@Nullable
	Component check(ServerPlayer player, PlayerFruitData data);
}
