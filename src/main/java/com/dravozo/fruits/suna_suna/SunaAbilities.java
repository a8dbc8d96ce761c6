/*
 * Holds one instance of each of the ten Suna Suna abilities as static final fields, built once
 * when this class is first loaded. Other code reaches an ability through these fields; the sand
 * cloud movement mode, for one, reads the SAND_CLOUD toggle by its id, reads its drainPerSecond
 * and maxSeconds config extras, and stops its toggle through that same handle.
 */
package com.dravozo.fruits.suna_suna;

import com.dravozo.fruits.suna_suna.ability.BarjanAbility;
import com.dravozo.fruits.suna_suna.ability.DesertEncierroAbility;
import com.dravozo.fruits.suna_suna.ability.DesertGirasoleAbility;
import com.dravozo.fruits.suna_suna.ability.DesertLaSpadaAbility;
import com.dravozo.fruits.suna_suna.ability.DesertSpadaAbility;
import com.dravozo.fruits.suna_suna.ability.GroundSeccoAbility;
import com.dravozo.fruits.suna_suna.ability.SablesAbility;
import com.dravozo.fruits.suna_suna.ability.SablesPesadoAbility;
import com.dravozo.fruits.suna_suna.ability.SandCloudAbility;
import com.dravozo.fruits.suna_suna.ability.SandTsunamiAbility;

/**
 * Handles to the Suna Suna ability instances, for code that needs to reach one
 * directly.
 */
public final class SunaAbilities {

    /**
     * Each field is created exactly once, so every reader shares the same ability object.
     */
    public static final SablesPesadoAbility SABLES_PESADO = new SablesPesadoAbility();

    public static final DesertSpadaAbility DESERT_SPADA = new DesertSpadaAbility();

    /** The sand cloud, driven by {@link SandTravel#CLOUD}. */
    public static final SandCloudAbility SAND_CLOUD = new SandCloudAbility();

    public static final BarjanAbility BARJAN = new BarjanAbility();

    public static final GroundSeccoAbility GROUND_SECCO = new GroundSeccoAbility();

    public static final DesertGirasoleAbility DESERT_GIRASOLE = new DesertGirasoleAbility();

    public static final DesertLaSpadaAbility DESERT_LA_SPADA = new DesertLaSpadaAbility();

    public static final DesertEncierroAbility DESERT_ENCIERRO = new DesertEncierroAbility();

    public static final SandTsunamiAbility SAND_TSUNAMI = new SandTsunamiAbility();

    public static final SablesAbility SABLES = new SablesAbility();

    /**
     * Private and empty, so the class only holds the handles.
     */
    private SunaAbilities() {
    }
}
