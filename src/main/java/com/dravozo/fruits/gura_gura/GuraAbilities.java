/*
 * Holds one shared instance of each of the seven Gura Gura abilities. GuraGura.register adds all
 * seven to the fruit's "base" form and also names SHIMA_YURASHI as the ultimate, so every use
 * refers to these same objects.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.fruits.gura_gura.ability.GekishinAbility;
import com.dravozo.fruits.gura_gura.ability.KabutowariAbility;
import com.dravozo.fruits.gura_gura.ability.KaishinAbility;
import com.dravozo.fruits.gura_gura.ability.KaishoAbility;
import com.dravozo.fruits.gura_gura.ability.QuakeAuraAbility;
import com.dravozo.fruits.gura_gura.ability.QuakeInfusionAbility;
import com.dravozo.fruits.gura_gura.ability.ShimaYurashiAbility;

/** All abilities of Gura Gura no Mi. */
public final class GuraAbilities {

    public static final KaishinAbility KAISHIN = new KaishinAbility();
    public static final GekishinAbility GEKISHIN = new GekishinAbility();
    public static final KabutowariAbility KABUTOWARI = new KabutowariAbility();
    public static final KaishoAbility KAISHO = new KaishoAbility();
    /**
     * The field name SHINDO holds a QuakeAuraAbility, and its id() is the toggle that GuraGura
     * checks to grant 2.5 physics empowerment while the aura is on.
     */
    public static final QuakeAuraAbility SHINDO = new QuakeAuraAbility();
    public static final QuakeInfusionAbility QUAKE_INFUSION = new QuakeInfusionAbility();
    public static final ShimaYurashiAbility SHIMA_YURASHI = new ShimaYurashiAbility();

    private GuraAbilities() {}
}
