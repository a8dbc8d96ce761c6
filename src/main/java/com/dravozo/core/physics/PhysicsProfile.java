package com.dravozo.core.physics;

import com.dravozo.core.ability.AbilityStats;

/**
 * How one ability reacts to physics structures: the reaction mode, the strength of the
 * impulses, and the breaking of structure blocks. The default profile is derived from the
 * ability's {@link com.dravozo.core.ability.AbilityStats}, so {@code damage}/{@code knockback}
 * suffice to shake a structure and {@code blockDamage} to break it; the builder overrides
 * individual parts.
 */
public record PhysicsProfile(Impact impact, double forceScale, Reaction reaction,
                             double blockDamage, boolean auto) {

    /** Impulse strength of a damage/knockback pair: 40 × (damage + 6 × knockback) × forceScale. */
    public double strength(double damage, double knockback) {
        // Negative inputs count as 0. Example: damage 5, knockback 0.5 and forceScale 1 give 40 ×
        // (5 + 3) = 320.
        return 40.0 * (Math.max(0.0, damage) + 6.0 * Math.max(0.0, knockback)) * forceScale;
    }

    /** How a strike shoves a structure. */
    public enum Impact {
        /** No structure impulse. */
        NONE,
        /** Push along a direction. */
        DIRECTIONAL,
        /** Push away from the impact point. */
        RADIAL,
        /** Spin: tangential push around the structure's center of mass. */
        TANGENTIAL,
        /** Sustained tick force. */
        SUSTAINED
    }

    /** How the caster recoils from a structure. */
    public enum Reaction {
        /** No reaction force. */
        NONE,
        /** Recoil of a jump. */
        JUMP,
        /** Recoil of a dash. */
        DASH,
        /** Recoil of a landing. */
        LANDING
    }

    /**
     * Not auto, so it takes part in no automatic effects.
     */
    public static final PhysicsProfile NONE = new PhysicsProfile(Impact.NONE, 0, Reaction.NONE, 0, false);

    /** Default profile of an ability, derived from its stats. */
    public static PhysicsProfile derive(AbilityStats stats) {
        boolean strikes = stats.damage() > 0 || stats.knockback() > 0;
        // blockDamage may be null, and null counts as no breaking.
        boolean breaks = stats.blockDamage() != null && stats.blockDamage();
        Impact impact = strikes ? Impact.DIRECTIONAL : Impact.NONE;
        // A derived profile never recoils. Only the builder sets a reaction.
        Reaction reaction = Reaction.NONE;
        // An ability that neither strikes nor breaks stays out of the automatic effects.
        boolean auto = strikes || breaks;
        return new PhysicsProfile(impact, 1.0, reaction, breaks ? 1.0 : 0.0, auto);
    }

    /** Builder seeded with the derived default; abilities override individual parts. */
    public static Builder builder(AbilityStats stats) {
        return new Builder(derive(stats));
    }

    public static final class Builder {
        private Impact impact;
        private double forceScale;
        private Reaction reaction;
        private double blockDamage;
        private boolean auto;

        /**
         * Starts from the derived defaults, so any part left untouched keeps its stat-based value.
         */
        private Builder(PhysicsProfile base) {
            this.impact = base.impact;
            this.forceScale = base.forceScale;
            this.reaction = base.reaction;
            this.blockDamage = base.blockDamage;
            this.auto = base.auto;
        }

        public Builder impact(Impact impact) {
            this.impact = impact;
            return this;
        }

        public Builder force(double scale) {
            this.forceScale = scale;
            return this;
        }

        public Builder reaction(Reaction reaction) {
            this.reaction = reaction;
            return this;
        }

        /** Chance factor of a structure block inside the area to break (1 = like terrain). */
        public Builder blockDamage(double factor) {
            this.blockDamage = factor;
            return this;
        }

        /** Excludes the ability from all automatic effects; it breaks and impacts itself. */
        public Builder manual() {
            // Clears only the auto flag; the impact, force, reaction and block damage values stay
            // for the ability to use itself.
            this.auto = false;
            return this;
        }

        public PhysicsProfile build() {
            return new PhysicsProfile(impact, forceScale, reaction, blockDamage, auto);
        }
    }
}
