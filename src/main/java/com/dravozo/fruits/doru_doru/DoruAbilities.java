/*
 * Holds the Doru Doru ability instances as shared constants, plus a wax color index for each
 * player kept in an in-memory map keyed by UUID. Reads fall back to 0, writes wrap into 0-15, and
 * forget drops an entry; nothing here saves the map.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.FormSwitchAbility;
import com.dravozo.fruits.doru_doru.ability.CandleServiceAbility;
import com.dravozo.fruits.doru_doru.ability.CandleWallAbility;
import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.ability.WaxLanceAbility;
import com.dravozo.fruits.doru_doru.ability.WaxToolsAbility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Doru Doru's abilities and each player's chosen wax color.
 */
public final class DoruAbilities {
	public static final WaxToolsAbility TOOLS = new WaxToolsAbility();
	public static final WaxAtelierAbility ATELIER = new WaxAtelierAbility();
	public static final CandleWallAbility WALL = new CandleWallAbility();
	public static final WaxLanceAbility LANCE = new WaxLanceAbility();
	public static final CandleServiceAbility SERVICE = new CandleServiceAbility();

	/** Switches into the candle champion form. */
	public static final FormSwitchAbility CHAMPION = new FormSwitchAbility(
		DoruDoru.id("candle_champion"), "champion",
		AbilityStats.builder().energy(0).cooldown(0).mastery(10).damage(0).range(1.0).knockback(0.0).build());

	/**
	 * An entry stays until forget is called for that UUID; no other code in this class removes
	 * entries.
	 */
	private static final Map<UUID, Integer> COLORS = new HashMap<>();

	/**
	 * Gives 0 both for a player who picked index 0 and for one with no stored entry.
	 */
	public static int color(Player player) {
		return COLORS.getOrDefault(player.getUUID(), 0);
	}

	/** Stores the player's color index, wrapped into 0-15. */
	public static void setColor(Player player, int color) {
		// floorMod keeps negatives in range: -1 becomes 15 and 17 becomes 1, where % would give -1
		// for -1.
		COLORS.put(player.getUUID(), Math.floorMod(color, 16));
	}

	/** Drops the stored color of a player. */
	public static void forget(UUID player) {
		COLORS.remove(player);
	}

	private DoruAbilities() {
	}
}
