package com.dravozo.core.rules;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.poneglyph.PoneglyphConfig;
import com.dravozo.core.seastone.SeastoneCombat;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFTags;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The ways a Devil Fruit power gets suppressed (water, seastone, the Logia state), and the tick
 * that enforces them.
 */
public final class Weakness {

	private Weakness() {
	}

	// ------------------------------------------------------------------ conditions

	/** Water at the feet and in the block above. */
	public static boolean isSubmerged(Player player) {
		Level level = player.level();
		// The +0.1 samples just above the feet; both blocks must be water, so wading does not
		// count.
		BlockPos feet = BlockPos.containing(player.getX(), player.getY() + 0.1, player.getZ());
		return level.getFluidState(feet).is(FluidTags.WATER)
				&& level.getFluidState(feet.above()).is(FluidTags.WATER);
	}

	public static boolean touchesSeastone(Player player) {
		// With this switch off, no seastone source counts.
		if (!CoreConfig.SEASTONE_WEAKNESS.get()) return false;
		// Seastone held in either hand suppresses the holder; the jitte never does,
		// and gear only when configured.
		if (suppressesHolder(player.getMainHandItem()) || suppressesHolder(player.getOffhandItem())
				|| player.hasEffect(SeastoneGear.SUPPRESSED)) {
			return true;
		}
		// Worn seastone armor suppresses the wearer when configured.
		if (PoneglyphConfig.ARMOR_SUPPRESSES_FRUIT_USER.get() && SeastoneCombat.armorPieces(player) > 0) {
			return true;
		}
		// Standing on seastone, or occupying a seastone block, both count.
		return player.getBlockStateOn().is(DFTags.SEASTONE_BLOCKS)
				|| player.level().getBlockState(player.blockPosition()).is(DFTags.SEASTONE_BLOCKS);
	}

	private static boolean suppressesHolder(ItemStack stack) {
		// The jitte is excluded outright; other gear counts only when configured.
		return stack.is(DFTags.SEASTONE_ITEMS) && !stack.is(SeastoneGear.JITTE.get())
				&& (!stack.is(SeastoneGear.GEAR) || PoneglyphConfig.GEAR_SUPPRESSES_HOLDER.get());
	}

	/**
	 * Water suppression: enabled in the config, the fruit is weak to water, and the player is
	 * submerged.
	 */
	public static boolean drownedPowers(Player player, DevilFruit fruit) {
		return CoreConfig.WATER_WEAKNESS.get() && fruit.waterWeakness() && isSubmerged(player);
	}

	/**
	 * Suppression by water or seastone, without the Logia state.
	 */
	public static boolean seaSuppressed(Player player) {
		if (player.isSpectator()) return false; // spectators are never suppressed
		DevilFruit fruit = DFAttachments.data(player).fruit();
		return fruit != null && (drownedPowers(player, fruit) || touchesSeastone(player));
	}

	// ------------------------------------------------------------------ state machine contract

	/**
	 * Whether the player's powers are suppressed: by water, seastone, or a Logia block.
	 */
	public static boolean isSuppressed(Player player) {
		// A Logia block counts even when water and seastone weakness are off.
		return seaSuppressed(player) || LogiaManager.abilitiesBlocked(player);
	}

	// ------------------------------------------------------------------ the tick writes the field

	/**
	 * Writes the suppression state to the player's data and, while suppressed, reapplies short
	 * slowness, weakness and mining fatigue every half second.
	 */
	public static void tickServer(Player player, PlayerFruitData data) {
		boolean suppressed = isSuppressed(player);
		// Written every tick, so the flag clears on the first tick suppression ends.
		data.setSuppressed(suppressed);

		// Reapplied every 10 ticks with a 40-tick duration, so the effects never lapse while
		// suppressed; the amplifiers give Slowness III, Weakness II and Mining Fatigue II, with no
		// particles.
		if (suppressed && player.tickCount % 10 == 0) {
			// Lasting 40 ticks, the effects wear off on their own once suppression ends.
			player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, true, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 1, true, false, true));
			player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1, true, false, true));
		}
	}

	/**
	 * Makes a user whose powers are drowned sink instead of swimming.
	 */
	public static void applySinking(Player player) {
		if (player.getAbilities().flying) return; // flight is left alone
		DevilFruit fruit = DFAttachments.data(player).fruit();
		if (fruit == null || player.isSpectator() || !drownedPowers(player, fruit)) return;
		Vec3 motion = player.getDeltaMovement();
		double sink = CoreConfig.SINK_SPEED.get();
		// Damp horizontal motion and force at least the configured sink speed downward.
		player.setDeltaMovement(motion.x * 0.6, Math.min(motion.y, -sink), motion.z * 0.6);
		// Cleared on every call, so swimming never resumes while powers are drowned.
		player.setSwimming(false);
		player.setSprinting(false);
	}
}
