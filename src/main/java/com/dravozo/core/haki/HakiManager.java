package com.dravozo.core.haki;

import com.dravozo.DravoZo;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFTriggers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Haki rules in one place: unlocking, level/xp, the spirit pool, coating and
 * Ryuo.
 *
 * <p>Sync policy: every state *transition* syncs immediately; continuous
 * changes (regen/drain) sync only when {@link PlayerHakiData#syncDue} allows.
 */
public final class HakiManager {
	/**
	 * Reading through here goes to the attachment directly; the checked accessors below test
	 * hasData first, so a player without it reads as locked with an empty mask.
	 */
	public static PlayerHakiData data(Player player) {
		return player.getData(DFAttachments.HAKI);
	}

	/**
	 * A player without the attachment counts as locked.
	 */
	public static boolean unlocked(Player player) {
		return player.hasData(DFAttachments.HAKI) && data(player).armament();
	}

	public static int level(Player player) {
		return unlocked(player) ? data(player).level() : 0;
	}

	public static int mask(Player player) {
		return player.hasData(DFAttachments.HAKI) ? data(player).mask() : 0;
	}

	/**
	 * Grows linearly with level; this also refills spirit on unlock and caps regen.
	 */
	public static float maxSpirit(int level) {
		return (float) (HakiConfig.SPIRIT_BASE.get() + HakiConfig.SPIRIT_PER_LEVEL.get() * level);
	}

	/** XP a player needs to advance past {@code level}; grows as a power of the level. */
	public static float xpToNext(int level) {
		// Level 1 costs exactly XP_BASE, since 1 raised to any power is 1.
		return (float) (HakiConfig.XP_BASE.get() * Math.pow(level, HakiConfig.XP_EXPONENT.get()));
	}

	public static float logiaFraction(int level) {
		// Capped at 1.0 however high the level or the config values.
		return (float) Math.min(1.0, HakiConfig.LOGIA_FRACTION_BASE.get() + HakiConfig.LOGIA_FRACTION_PER_LEVEL.get() * level);
	}

	/** The mask a player *wants* to coat with, clamped to their current tier. */
	public static int wanted(PlayerHakiData data) {
		int allowed = HakiParts.allowed(data.tier());
		int selected = HakiParts.normalize(data.selected()) & allowed;
		// If the selection is empty after clamping to the tier, the tier's defaults are used, so a
		// coat never starts with a zero mask.
		return selected != 0 ? selected : HakiParts.defaults(data.tier());
	}

	/** Grants the skill at level 1. No-op (false) if already unlocked. */
	public static boolean unlock(ServerPlayer player) {
		PlayerHakiData data = data(player);
		if (data.armament()) return false;
		data.setArmament(true);
		data.setLevel(1);
		data.setXp(0);
		// A fresh unlock starts with a full pool.
		data.setSpirit(maxSpirit(1));
		sync(player);
		ServerFx.sendNear(player.serverLevel(), HakiFx.UNLOCK, player.getId(), player.position(), Vec3.ZERO, 1, 0, 1, 48);
		player.sendSystemMessage(Component.translatable("haki.dravozo.message.unlocked").withStyle(ChatFormatting.GRAY));
		DFTriggers.HAKI_UNLOCKED.get().trigger(player);
		return true;
	}

	/** Sets the level directly; unlocks first if needed. */
	public static void setLevel(ServerPlayer player, int level) {
		PlayerHakiData data = data(player);
		// unlock syncs and plays its own effect and sets level 1, so 'before' reads 1 afterwards
		// and setting level 1 fires no level-up.
		if (!data.armament()) unlock(player);
		int before = data.level();
		data.setLevel(level);
		// Keeps stored xp below the new level's threshold, so the next addXp cannot jump a level
		// from leftover xp.
		data.setXp(Math.min(data.xp(), xpToNext(data.level()) - 1));
		// Math.max turns the negative "unset" marker into 0 here, not into a full pool.
		data.setSpirit(Math.min(Math.max(0, data.spirit()), maxSpirit(data.level())));
		// a level drop can revoke parts -- re-clamp the live coat rather than keep a mask no longer allowed.
		int mask = data.mask() & HakiParts.allowed(data.tier());
		if (data.active()) data.setCoat(mask != 0, mask);
		if (data.level() > before) leveledUp(player, data);
		sync(player);
	}

	public static void addXp(ServerPlayer player, float amount) {
		PlayerHakiData data = data(player);
		// Locked players, non-positive amounts and capped players gain nothing.
		if (!data.armament() || amount <= 0 || data.level() >= HakiTier.MAX_LEVEL) return;
		float xp = data.xp() + amount;
		boolean leveled = false;
		// A single large grant can cross several levels. If level 1 needs 100 and level 2 needs
		// 200, 350 xp from level 1 ends at level 3 with 50 left.
		while (data.level() < HakiTier.MAX_LEVEL && xp >= xpToNext(data.level())) {
			xp -= xpToNext(data.level());
			data.setLevel(data.level() + 1);
			leveled = true;
		}
		// at the cap, excess xp is discarded.
		data.setXp(data.level() >= HakiTier.MAX_LEVEL ? 0 : xp);
		// XP alone is not synced here; only a level-up syncs, so callers that show progress sync
		// themselves.
		if (leveled) {
			leveledUp(player, data);
			sync(player);
		}
	}

	private static void leveledUp(ServerPlayer player, PlayerHakiData data) {
		player.displayClientMessage(Component.translatable("haki.dravozo.message.level_up",
				data.level(), Component.translatable(data.tier().translationKey())), true);
		ServerFx.sendNear(player.serverLevel(), HakiFx.LEVEL_UP, player.getId(), player.position(), Vec3.ZERO, data.level(), 0, 0, 48);
		if (data.level() >= HakiTier.MAX_LEVEL) DFTriggers.HAKI_MASTER.get().trigger(player);
	}

	public static void reset(ServerPlayer player) {
		data(player).reset();
		sync(player);
	}

	/** Switches the coat on or off. */
	public static void toggle(ServerPlayer player) {
		PlayerHakiData data = data(player);
		// A manual toggle-off is never a flicker.
		if (data.active()) coatOff(player, false);
		else coatOn(player);
	}

	public static void select(ServerPlayer player, int mask) {
		PlayerHakiData data = data(player);
		if (!data.armament()) return;
		// The stored selection is already clamped to the tier at the time of choosing.
		data.setSelected(HakiParts.normalize(mask) & HakiParts.allowed(data.tier()));
		// reselecting while coated re-masks immediately instead of waiting for a deactivate/activate cycle.
		if (data.active()) data.setCoat(true, wanted(data));
		sync(player);
	}

	/** Returns whether coating actually started (false = no spirit / already active / not unlocked / spectator). */
	public static boolean coatOn(ServerPlayer player) {
		PlayerHakiData data = data(player);
		if (!data.armament() || data.active() || player.isSpectator()) return false;
		float cost = HakiConfig.ACTIVATION_COST.get().floatValue();
		// spirit() replaces the "unset" marker with a full pool before the cost check.
		if (spirit(data) < cost) {
			player.displayClientMessage(Component.translatable("haki.dravozo.message.no_spirit"), true);
			return false;
		}
		data.setSpirit(spirit(data) - cost);
		data.setCoat(true, wanted(data));
		ServerFx.animate(player, DravoZo.id("haki/coat"));
		ServerFx.sendNear(player.serverLevel(), HakiFx.COAT, player.getId(), player.position(), Vec3.ZERO, data.level(), 0, data.mask(), 48);
		sync(player);
		return true;
	}

	/** {@code flicker} = low-spirit forced drop. */
	public static void coatOff(ServerPlayer player, boolean flicker) {
		PlayerHakiData data = data(player);
		if (!data.active()) return;
		// Read before clearing so the effect shows the parts that were coated.
		int mask = data.mask();
		data.setCoat(false, 0);
		// Dropping the coat also cancels any Ryuo windup.
		data.setRyuoCharge(0);
		// Regen waits REGEN_DELAY ticks after any coat-off.
		data.setRegenDelay(HakiConfig.REGEN_DELAY.get());
		ServerFx.sendNear(player.serverLevel(), flicker ? HakiFx.FLICKER : HakiFx.UNCOAT, player.getId(), player.position(), Vec3.ZERO, 1, 0, mask, 48);
		if (flicker) player.displayClientMessage(Component.translatable("haki.dravozo.message.spent"), true);
		sync(player);
	}

	/** Press begins the windup; release fires (or cancels below the minimum charge). */
	public static void ryuoStart(ServerPlayer player) {
		PlayerHakiData data = data(player);
		// A charge above 0 means a windup is already running, so a repeated press is ignored.
		if (!data.armament() || !data.tier().ryuo() || data.ryuoCharge() > 0 || player.isSpectator()) return;
		// The Ryuo cost is checked on press but spent only on release.
		if (spirit(data) < HakiConfig.RYUO_COST.get()) {
			player.displayClientMessage(Component.translatable("haki.dravozo.message.no_spirit"), true);
			return;
		}
		// Ryuo presupposes an activated coat -- a press while inactive becomes a coat-on instead of a fizzle.
		if (!data.active() && !coatOn(player)) return;
		// The windup starts at 1; tick() adds one per coated tick until RYUO_CHARGE_TICKS.
		data.setRyuoCharge(1);
		ServerFx.animate(player, DravoZo.id("haki/ryuo_charge"));
		ServerFx.chargeStart(player, HakiFx.RYUO_CHARGE, HakiConfig.RYUO_CHARGE_TICKS.get(), player.getRandom().nextLong());
		sync(player);
	}

	public static void ryuoRelease(ServerPlayer player) {
		PlayerHakiData data = data(player);
		int charge = data.ryuoCharge();
		if (charge <= 0) return;
		data.setRyuoCharge(0);
		// With 40 charge ticks, a windup of 8 ticks gives 0.2, the least that fires.
		float fraction = Math.min(1, charge / (float) HakiConfig.RYUO_CHARGE_TICKS.get());
		ServerFx.chargeStop(player, HakiFx.RYUO_CHARGE, fraction >= 0.2f);
		// The coat must still be on at release; otherwise the cost is not taken and only the
		// animation stops.
		if (fraction >= 0.2f && data.active()) {
			float cost = (float) (double) HakiConfig.RYUO_COST.get();
			data.setSpirit(Math.max(0, spirit(data) - cost));
			HakiCombat.ryuo(player, data, fraction);
		} else {
			ServerFx.stopAnimation(player);
		}
		sync(player);
	}

	public static void tick(ServerPlayer player) {
		if (!player.hasData(DFAttachments.HAKI)) return;
		PlayerHakiData data = data(player);
		if (!data.armament()) return;

		float max = maxSpirit(data.level());
		float before = data.spirit();
		// 'before' holds the raw value, so a healed "unset" marker counts as a change and gets
		// synced.
		float spirit = spirit(data);

		if (data.active()) {
			// the level may have dropped since the coat went on -- never run with a mask the tier can't hold.
			int allowed = data.mask() & HakiParts.allowed(data.tier());
			if (allowed != data.mask()) {
				// If nothing allowed remains, the coat goes off here without coatOff, so no regen
				// delay and no effect.
				data.setCoat(allowed != 0, allowed);
				sync(player);
			}
			// The floor is 0.2 and the weapon adds 0.05. Fists alone are 0.10, raised to 0.2; a
			// full body is 1.0, plus the weapon 1.05.
			float coverage = Math.max(0.2f, HakiParts.coverage(data.mask()) + ((data.mask() & HakiParts.WEAPON) != 0 ? 0.05f : 0f));
			// The rate is per second, so divide by 20 ticks.
			spirit -= (float) (HakiConfig.DRAIN_PER_SECOND.get() * coverage * drainFactor(data.tier()) / 20.0);
			if (data.ryuoCharge() > 0 && data.ryuoCharge() < HakiConfig.RYUO_CHARGE_TICKS.get()) {
				data.setRyuoCharge(data.ryuoCharge() + 1);
			}
			// An empty pool forces a flicker drop; the return skips the store below because
			// coatOff has already synced.
			if (spirit <= 0) {
				data.setSpirit(0);
				coatOff(player, true);
				return;
			}
		} else if (data.regenDelay() > 0) {
			data.setRegenDelay(data.regenDelay() - 1);
		} else {
			// Regen per tick is REGEN_PER_SECOND / 20, never above max.
			spirit = Math.min(max, spirit + HakiConfig.REGEN_PER_SECOND.get().floatValue() / 20f);
		}

		data.setSpirit(spirit);
		// continuous drain/regen syncs only when the debounce allows.
		if (spirit != before && data.syncDue()) sync(player);
	}

	/** Heals a never-set spirit value to full (0.0f is a legitimate value and is NOT conflated with "unset"). */
	private static float spirit(PlayerHakiData data) {
		// A negative value marks "never set" and is refilled to the current level's max.
		if (data.spirit() < 0) data.setSpirit(maxSpirit(data.level()));
		return data.spirit();
	}

	private static double drainFactor(HakiTier tier) {
		return switch (tier) {
		case NOVICE -> HakiConfig.DRAIN_NOVICE.get();
		case ADEPT -> HakiConfig.DRAIN_ADEPT.get();
		case EXPERT -> HakiConfig.DRAIN_EXPERT.get();
		case MASTER -> HakiConfig.DRAIN_MASTER.get();
		};
	}

	public static void sync(ServerPlayer player) {
		player.syncData(DFAttachments.HAKI);
	}

	private HakiManager() {}
}
