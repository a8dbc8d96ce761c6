package com.dravozo.core.form;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Multipliers and an optional variant/animation applied to an ability.
 * Every multiplier defaults to 1 and {@link #variant()} to blank (no swap), so {@link #NONE} reads as no bonus at all.
 *
 * @param damage     multiplies the amount of damage the ability deals
 * @param range      multiplies how far out it reaches
 * @param knockback  multiplies how hard it pushes things back
 * @param energyCost multiplies what it costs to cast
 * @param cooldown   multiplies how long you wait before using it again
 * @param variant    swap the ability's effect for this named routine, else blank for the base effect
 * @param animation  what casting it plays on the body, or {@code null} to leave the body alone
 */
public record AbilityModifiers(float damage, float range, float knockback, float energyCost,
                               float cooldown, String variant, @Nullable ResourceLocation animation) {

    /** No variant, no changes: the baseline every other value is written as a tweak of. */
    public static final AbilityModifiers NONE = new AbilityModifiers(1f, 1f, 1f, 1f, 1f, "", null);

    /** Shorthand for a builder that starts with the given variant. */
    public static Builder variant(String variant) {
        return new Builder().variant(variant);
    }

    /** Start blank and set only what you need. */
    public static Builder builder() {
        return new Builder();
    }

    /** {@code true} when this equals {@link #NONE}. */
    public boolean isDefault() {
        // Record equality compares all seven components, so a builder left untouched also reads as
        // default, while any set variant or animation makes this false.
        return equals(NONE);
    }

    /** Fluent builder; every field starts at its {@link #NONE} value. */
    public static final class Builder {
        /**
         * These starting values must stay equal to NONE, otherwise builder().build() would stop
         * counting as default.
         */
        private float damage = 1f, range = 1f, knockback = 1f, energyCost = 1f, cooldown = 1f;
        private String variant = "";
        @Nullable private ResourceLocation animation;

        public Builder damage(float v) { this.damage = v; return this; }
        public Builder range(float v) { this.range = v; return this; }
        public Builder knockback(float v) { this.knockback = v; return this; }
        public Builder energyCost(float v) { this.energyCost = v; return this; }
        public Builder cooldown(float v) { this.cooldown = v; return this; }
        public Builder variant(String v) { this.variant = v; return this; }
        public Builder animation(ResourceLocation v) { this.animation = v; return this; }

        /**
         * No range check here: zero or negative multipliers are passed through unchanged.
         */
        public AbilityModifiers build() {
            return new AbilityModifiers(damage, range, knockback, energyCost, cooldown, variant, animation);
        }
    }
}
