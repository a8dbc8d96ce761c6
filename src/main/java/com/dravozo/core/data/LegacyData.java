package com.dravozo.core.data;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Save-compat state for worlds saved in the older single-fruit format.
 */
public final class LegacyData {
	/**
	 * The single fruit that legacy saves bound their players to. Once claimed,
	 * only the same fruit may claim it again.
	 */
	@Nullable
	private static ResourceLocation singleFruitOwner;

	/** Claims the single-fruit slot; throws if a different fruit already holds it. */
	public static void setSingleFruitOwner(ResourceLocation fruit) {
		// Re-claiming with the same fruit is allowed and changes nothing. Passing null while a
		// fruit holds the slot throws, because equals(null) is false.
		if (singleFruitOwner != null && !singleFruitOwner.equals(fruit)) {
			throw new IllegalStateException(
					"Legacy single-fruit saves are already claimed by " + singleFruitOwner);
		}
		singleFruitOwner = fruit;
	}

	@Nullable
	public static ResourceLocation singleFruitOwner() {
		return singleFruitOwner;
	}

	private LegacyData() {
	}
}
