package com.dravozo.core.form;

import com.dravozo.core.ability.Ability;

/**
 * One ability in a form's kit, paired with its defaults: global multipliers plus the variant to run.
 * @param ability   the behaviour to run
 * @param modifiers its multipliers and the variant it runs, defaulting to {@link AbilityModifiers#NONE}
 */
public record FormAbility(Ability ability, AbilityModifiers modifiers) {

	/** Run {@code ability} with no bonus and no variant. */
	public FormAbility(Ability ability) {
		// Same as passing AbilityModifiers.NONE, so isDefault() is true.
		this(ability, AbilityModifiers.NONE);
	}
}
