/*
 * Holds one shared instance of each of the four Bomu Bomu abilities. BomuBomu puts these same
 * objects into its base form and names SELF_DESTRUCT as the ultimate, so every reference points to
 * one object.
 */
package com.dravozo.fruits.bomu_bomu;

import com.dravozo.fruits.bomu_bomu.ability.ExplosivePunchAbility;
import com.dravozo.fruits.bomu_bomu.ability.ExplosiveShotAbility;
import com.dravozo.fruits.bomu_bomu.ability.NoseFancyCannonAbility;
import com.dravozo.fruits.bomu_bomu.ability.SelfDestructAbility;

/** Single instances of the Bomu Bomu abilities. */
public final class BomuAbilities {

    public static final ExplosivePunchAbility PUNCH = new ExplosivePunchAbility();
    public static final NoseFancyCannonAbility CANNON = new NoseFancyCannonAbility();
    public static final ExplosiveShotAbility SHOT = new ExplosiveShotAbility();
    public static final SelfDestructAbility SELF_DESTRUCT = new SelfDestructAbility();

    private BomuAbilities() {}
}
