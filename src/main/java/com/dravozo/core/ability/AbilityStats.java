package com.dravozo.core.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The tunable numbers for an ability.
 *
 * @param extras ability-specific numbers declared by
 *               {@link Builder#extra(String, double, double, double, String)}
 * @param flags  ability-specific switches declared by
 *               {@link Builder#flag(String, boolean, String)}
 * @param blockDamage whether the ability breaks blocks by default, or {@code null} when it
 *               was never set
 */
public record AbilityStats(
        int energyCost,
        int cooldownTicks,
        int requiredMastery,

        double damage,
        double range,
        double knockback,

        List<Extra> extras,
        @Nullable Boolean blockDamage,
        List<Flag> flags
) {

    /** An ability-specific number, with its own name, default, bounds and comment. */
    public record Extra(String name, double defaultValue, double min, double max, String comment) {}

    /** An ability-specific switch, with its own name, default and comment. */
    public record Flag(String name, boolean defaultValue, String comment) {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Defaults are energy 10, cooldown 40 ticks, mastery 1, damage 4, range 5 and knockback 1.
         * No setter checks its value.
         */
        private int energyCost = 10;
        private int cooldownTicks = 40;
        private int requiredMastery = 1;
        private double damage = 4.0;
        private double range = 5.0;
        private double knockback = 1.0;
        private final List<Extra> extras = new ArrayList<>();
        /**
         * This stays null until blockDamage(boolean) is called, so built stats can tell "never
         * set" apart from false.
         */
        private @Nullable Boolean blockDamage;
        private final List<Flag> flags = new ArrayList<>();

        public Builder energy(int cost) {
            this.energyCost = cost;
            return this;
        }

        public Builder cooldown(int ticks) {
            this.cooldownTicks = ticks;
            return this;
        }

        public Builder mastery(int level) {
            this.requiredMastery = level;
            return this;
        }

        public Builder damage(double damage) {
            this.damage = damage;
            return this;
        }

        public Builder range(double range) {
            this.range = range;
            return this;
        }

        public Builder knockback(double knockback) {
            this.knockback = knockback;
            return this;
        }

        public Builder blockDamage(boolean def) {
            this.blockDamage = def;
            return this;
        }

        /** A bounded, commented number specific to this ability. */
        public Builder extra(String name, double def, double min, double max, String comment) {
            // The bounds are not checked against the default or each other. A repeated name adds a
            // second entry.
            this.extras.add(new Extra(name, def, min, max, comment));
            return this;
        }

        public Builder flag(String name, boolean def, String comment) {
            this.flags.add(new Flag(name, def, comment));
            return this;
        }

        /**
         * Both lists are copied, so later calls on this builder never change stats already built.
         * The builder can go on to build more variants.
         */
        public AbilityStats build() {
            return new AbilityStats(energyCost, cooldownTicks, requiredMastery,
                    damage, range, knockback,
                    Collections.unmodifiableList(new ArrayList<>(extras)),
                    blockDamage,
                    List.copyOf(flags));
        }
    }
}
