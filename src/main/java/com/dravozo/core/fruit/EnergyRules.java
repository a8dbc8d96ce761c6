package com.dravozo.core.fruit;

/**
 * Per-fruit defaults for the energy model: base energy, energy gained per level, and the
 * regeneration rates in and out of combat.
 */
public record EnergyRules(int baseEnergy, int energyPerLevel, double regenInCombat, double regenOutOfCombat) {

    /**
     * 100 base energy, plus 10 per level, regenerating 2.5 in combat and 7.0 out of it.
     */
    public static final EnergyRules DEFAULT = new EnergyRules(100, 10, 2.5, 7.0);
}
