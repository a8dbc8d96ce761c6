package com.dravozo.core.form;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.registry.DFAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The shared form-flag bits. Form state lives in the flags int of {@code PlayerFruitData} and is broadcast on
 * change.
 *
 * <p>Bits 0-7 are generic. Bit 8+n is fruit n's private area ({@link #fruit(int)}).
 * Set and read only through these accessors.
 */
public final class FormFlags {
	/** Set while the form is boosting. */
	public static final int BOOSTING = 1;
	/** Set while the form is flying. */
	public static final int FLYING = 2;
	/** Set while the form is dying. */
	public static final int DYING = 128;

	/** The flag bit for fruit-private index {@code n} (0-15), at bit 8 + n. */
	public static int fruit(int n) {
		if (n < 0 || n > 15) throw new IllegalArgumentException("Fruit flag index must be 0-15: " + n);
		// + binds tighter than <<, so this is 1 << (8 + n): 0 gives 256, 15 gives 1 << 23.
		return 1 << 8 + n;
	}

	public static boolean has(Player player, int bit) {
		// Does not check which fruit set the bit; use the fruitId overload for fruit(n) bits.
		return player.hasData(DFAttachments.PLAYER_DATA) && DFAttachments.data(player).hasFlag(bit);
	}

	/** True only when the bit is set and the fruit with {@code fruitId} is the player's fruit, so a stale bit never reads true. */
	public static boolean has(Player player, ResourceLocation fruitId, int bit) {
		if (!player.hasData(DFAttachments.PLAYER_DATA)) return false;
		PlayerFruitData data = DFAttachments.data(player);
		return data.hasFlag(bit) && fruitId.equals(data.fruitId());
	}

	public static void set(ServerPlayer player, int bit, boolean on) {
		PlayerFruitData data = DFAttachments.data(player);
		// With on the bits are ORed in, otherwise cleared; a mask of several bits works either
		// way.
		int flags = on ? data.flags() | bit : data.flags() & ~bit;
		// Broadcasts only when setFlags returns true.
		if (data.setFlags(flags)) ServerFx.formState(player);
	}

	private FormFlags() {
	}
}
