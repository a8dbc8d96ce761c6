package com.dravozo.core.fruit;

import com.dravozo.core.fx.CoreFx;

import net.minecraft.resources.ResourceLocation;

/**
 * The effects of a fruit's lifecycle moments: awakening, level-up, reincarnation, and form
 * changes. Fruits without their own effects keep the {@link CoreFx} defaults.
 */
public record FruitFx(ResourceLocation awaken, ResourceLocation levelUp, ResourceLocation reincarnate,
		ResourceLocation formChange) {

	public static final FruitFx DEFAULT =
		new FruitFx(CoreFx.AWAKEN, CoreFx.LEVEL_UP, CoreFx.REINCARNATE, CoreFx.FORM_CHANGE);

	/**
	 * Each with-method returns a copy with one effect replaced. DEFAULT.withAwaken(x) keeps the
	 * other three core effects.
	 */
	public FruitFx withAwaken(ResourceLocation id) {
		return new FruitFx(id, levelUp, reincarnate, formChange);
	}

	public FruitFx withLevelUp(ResourceLocation id) {
		return new FruitFx(awaken, id, reincarnate, formChange);
	}

	public FruitFx withReincarnate(ResourceLocation id) {
		return new FruitFx(awaken, levelUp, id, formChange);
	}

	public FruitFx withFormChange(ResourceLocation id) {
		return new FruitFx(awaken, levelUp, reincarnate, id);
	}
}
