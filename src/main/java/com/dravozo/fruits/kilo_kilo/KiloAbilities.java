/*
 * Holds one shared instance of each kilo-kilo ability, so the base form and the ultimate in
 * KiloKilo.register refer to the same objects.
 */
package com.dravozo.fruits.kilo_kilo;

import com.dravozo.fruits.kilo_kilo.ability.KiloPressAbility;
import com.dravozo.fruits.kilo_kilo.ability.OneKiloAbility;

/** The abilities of the kilo-kilo no mi. */
public final class KiloAbilities {
    public static final OneKiloAbility ONE_KILO = new OneKiloAbility();
    public static final KiloPressAbility PRESS = new KiloPressAbility();

    private KiloAbilities() {
    }
}
