/*
 * Holds the single shared instance of each of the five Supa Supa abilities as static constants.
 * The private constructor means the class serves only as a holder.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.fruits.supa_supa.ability.BladeSkatesAbility;
import com.dravozo.fruits.supa_supa.ability.SparClawAbility;
import com.dravozo.fruits.supa_supa.ability.SpiralHollowAbility;
import com.dravozo.fruits.supa_supa.ability.SteelBodyAbility;
import com.dravozo.fruits.supa_supa.ability.SuperSlashAbility;

public final class SupaAbilities {

    public static final SparClawAbility SPAR_CLAW = new SparClawAbility();
    public static final SteelBodyAbility STEEL_BODY = new SteelBodyAbility();
    public static final BladeSkatesAbility BLADE_SKATES = new BladeSkatesAbility();
    public static final SpiralHollowAbility SPIRAL_HOLLOW = new SpiralHollowAbility();
    public static final SuperSlashAbility SUPER_SLASH = new SuperSlashAbility();

    private SupaAbilities() {}
}
