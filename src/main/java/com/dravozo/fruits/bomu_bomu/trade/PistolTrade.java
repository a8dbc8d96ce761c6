package com.dravozo.fruits.bomu_bomu.trade;

import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuItems;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * A villager offer: emeralds (and optionally iron) for a Bomb Pistol. Only
 * a {@code pistolTradeChance} share of villagers make it, chosen from
 * their UUID, so the same villager always gives the same answer.
 */
public final class PistolTrade implements VillagerTrades.ItemListing {
	/**
	 * Mixed in so this pick does not line up with other UUID-based choices.
	 */
	private static final long SALT = 0x5B0B5B0BD15C0L;

	/** Whether this villager offers the pistol - a salted hash of its UUID
	 *  mapped to [0, 1) and compared against the chance. */
	public static boolean chosen(UUID id, double chance) {
		// Seed from both UUID halves, then the splitmix64 finalizer mixes the bits.
		long h = id.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ id.getLeastSignificantBits() ^ SALT;
		h ^= h >>> 30;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 27;
		h *= 0x94D049BB133111EBL;
		h ^= h >>> 31;
		// The top 53 bits scaled into [0, 1). A chance of 0 never picks a villager, and 1 or more
		// always does.
		double unit = (h >>> 11) * 0x1.0p-53;
		return unit < chance;
	}

	@Override
	@Nullable
	public MerchantOffer getOffer(Entity trader, RandomSource random) {
		// Null means this villager gets no pistol offer from this listing.
		if (!chosen(trader.getUUID(), BomuBomu.setting("pistolTradeChance"))) return null;
		int iron = (int) BomuBomu.setting("pistolPriceIron");
		// One use, 15 villager XP, 0.05 price multiplier. An iron price of 0 or less drops the
		// second cost.
		return new MerchantOffer(
			new ItemCost(Items.EMERALD, (int) BomuBomu.setting("pistolPriceEmeralds")),
			iron > 0 ? Optional.of(new ItemCost(Items.IRON_INGOT, iron)) : Optional.empty(),
			new ItemStack(BomuItems.BOMB_PISTOL.get()),
			1, 15, 0.05F);
	}
}
