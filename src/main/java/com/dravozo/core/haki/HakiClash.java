package com.dravozo.core.haki;

import net.minecraft.util.RandomSource;

/**
 * Colour-clash resolution from a supplied random source. Higher rolled force wins; ties go to the
 * attacker.
 */
public final class HakiClash {

    private HakiClash() {}

    /** Outcome of a clash and its visual strength, capped at 1. */
    public record Result(boolean attackerWins, float strength) {}

    /**
     * Rolled clash force: level, three per unit of coverage, two for Ryuo, plus a random share of
     * {@code jitter}.
     */
    public static float score(int level, float coverage, boolean ryuo, float jitter, RandomSource rng) {
        // With level 3, coverage 0.5 and Ryuo the base is 3 + 1.5 + 2 = 6.5, plus nextFloat in [0,
        // 1) times jitter.
        return level + coverage * 3f + (ryuo ? 2f : 0f) + rng.nextFloat() * jitter;
    }

    /**
     * Rolls both sides (the defender never gets the Ryuo bonus); the attacker wins ties. The
     * strength grows with the combined level.
     */
    public static Result resolve(int attackerLevel, float attackerCoverage, boolean attackerRyuo,
                                 int defenderLevel, float defenderCoverage, float jitter,
                                 RandomSource rng) {
        // The attacker rolls first, so a seeded source always gives the same pair.
        float a = score(attackerLevel, attackerCoverage, attackerRyuo, jitter, rng);
        float d = score(defenderLevel, defenderCoverage, false, jitter, rng);
        // Strength for combined level 10 is 0.3 + 0.5 × 0.7 = 0.65; it reaches the cap of 1 at
        // combined level 20.
        return new Result(a >= d, Math.min(1f, 0.3f + (attackerLevel + defenderLevel) / 20f * 0.7f));
    }
}
