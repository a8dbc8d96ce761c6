package com.dravozo.core.form;

/**
 * Per-form tuning values.
 */
public record FormStats(
        int requiredMastery,
        int enterEnergyCost,
        double energyDrainPerSecond,
        int switchCooldownTicks,
        /** Windup ticks before the form applies. 0 = instant. */
        int castTicks,
        /** Regen multiplier */
        double regenMultiplier,
        /** Extra drain while the boost flag is active */
        double boostDrainPerSecond
) {
    /** Base form: free, no drain, no cooldown. */
    public static final FormStats BASE = new FormStats(1, 0, 0.0, 0);

    /** Four-argument constructor with neutral extras. */
    public FormStats(int requiredMastery, int enterEnergyCost,
                     double energyDrainPerSecond, int switchCooldownTicks) {
        // Neutral extras are no windup, regen multiplier 1.0 and no boost drain.
        this(requiredMastery, enterEnergyCost, energyDrainPerSecond,
            switchCooldownTicks, 0, 1.0, 0.0);
    }

    /**
     * Each with-method returns a new record and changes only one field.
     */
    public FormStats withCastTicks(int ticks) {
        return new FormStats(requiredMastery, enterEnergyCost, energyDrainPerSecond,
            switchCooldownTicks, ticks, regenMultiplier, boostDrainPerSecond);
    }

    /**
     * Returns a new record; only the regen multiplier differs.
     */
    public FormStats withRegenMultiplier(double multiplier) {
        return new FormStats(requiredMastery, enterEnergyCost, energyDrainPerSecond,
            switchCooldownTicks, castTicks, multiplier, boostDrainPerSecond);
    }

    /**
     * Returns a new record with the given boost drain per second; only that field differs.
     */
    public FormStats withBoostDrain(double perSecond) {
        return new FormStats(requiredMastery, enterEnergyCost, energyDrainPerSecond,
            switchCooldownTicks, castTicks, regenMultiplier, perSecond);
    }
}
