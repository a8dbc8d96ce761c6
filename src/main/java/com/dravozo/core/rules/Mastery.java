package com.dravozo.core.rules;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.registry.DFTriggers;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

/**
 * Mastery progress, and the formulas that turn a mastery level into strength.
 */
public final class Mastery {

	private Mastery() {
	}

	// ------------------------------------------------------------------ scaling

	/** Energy cap for a level: the fruit's own base, plus a linear step per level. */
	public static int maxEnergy(@Nullable DevilFruit fruit, int mastery) {
		// Without a fruit the cap is 100 plus 10 per level: level 1 gives 100, level 10 gives 190.
		if (fruit == null) return 100 + 10 * (mastery - 1);
		// Level 1 gives the base; example: base 100 and 20 per level at level 5 gives 180.
		return fruit.config().baseEnergy() + fruit.config().energyPerLevel() * (mastery - 1);
	}

	public static int maxEnergy(PlayerFruitData data) {
		return maxEnergy(data.fruit(), data.mastery());
	}

	public static float damageMultiplier(int mastery) {
		// Level 1 is always exactly the global multiplier; example: 0.05 per level at level 10
		// gives 1.45 × global.
		return (float) (1.0 + CoreConfig.DAMAGE_PER_LEVEL.get() * (mastery - 1))
				* CoreConfig.GLOBAL_DAMAGE_MULTIPLIER.get().floatValue();
	}

	public static float rangeMultiplier(int mastery) {
		return (float) (1.0 + CoreConfig.RANGE_PER_LEVEL.get() * (mastery - 1));
	}

	/** Never below 10% of the base cooldown: mastery cuts waiting, not to zero. */
	public static float cooldownMultiplier(int mastery) {
		// Example: 0.1 per level at level 10 gives 1 − 0.9 = 0.1, which is the floor.
		return (float) Math.max(0.1, 1.0 - CoreConfig.COOLDOWN_REDUCTION_PER_LEVEL.get() * (mastery - 1));
	}

	// ------------------------------------------------------------------ progress

	/** Adds mastery XP, scaled by the global and per-fruit multipliers, and levels up as needed. */
	public static void addXp(ServerPlayer player, PlayerFruitData data, float rawAmount) {
		DevilFruit fruit = data.fruit();
		// At level 10, XP gains are ignored entirely.
		if (fruit == null || rawAmount <= 0 || data.mastery() >= 10) return;

		float xp = data.masteryXp()
				+ rawAmount * (float) (double) CoreConfig.XP_MULTIPLIER.get()
						* (float) fruit.config().xpMultiplier();

		int level = data.mastery();
		boolean leveled = false;
		// One large gain can pass several levels, and the remainder carries into the next level's
		// bar.
		while (level < 10 && xp >= CoreConfig.xpForLevel(level)) {
			xp -= (float) CoreConfig.xpForLevel(level);
			level++;
			leveled = true;
		}
		if (level >= 10) xp = 0; // the bar is full and will stay full

		data.setMasteryXp(xp);
		if (leveled) setLevel(player, data, level, true);
	}

	public static void setLevel(ServerPlayer player, PlayerFruitData data, int level, boolean announce) {
		int old = data.mastery();
		DevilFruit fruit = data.fruit();
		data.setMastery(level);
		// On a level up, energy rises by the increase in the cap; example: cap 100→110 with 50
		// energy gives 60. On a level down, energy is only clamped.
		if (level > old) {
			data.setEnergy(Math.min(maxEnergy(fruit, level),
					data.energy() + (maxEnergy(fruit, level) - maxEnergy(fruit, old))));
		} else {
			data.setEnergy(Math.min(maxEnergy(fruit, level), data.energy()));
		}
		// Energy is adjusted even without a fruit, using the default formula; messages and
		// triggers are skipped.
		if (fruit == null) return;
		if (announce && level > old) {
			player.displayClientMessage(fruit.message("mastery_up", level).withStyle(ChatFormatting.AQUA), true);
			ServerFx.simple(player, fruit.fx().levelUp());
		}
		// This fires on every set to 10, including silent and repeated ones.
		if (level >= 10) {
			DFTriggers.MAX_MASTERY.get().trigger(player, fruit.id());
		}
	}

}
