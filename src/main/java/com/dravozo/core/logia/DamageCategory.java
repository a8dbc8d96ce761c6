package com.dravozo.core.logia;

import com.dravozo.registry.DFTags;

import java.util.Locale;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * The kind of harm a damage source is, as the Logia hit rules see it.
 */
public enum DamageCategory {
    /**
     * The ordinal travels in LogiaHitPayload, so reordering these changes what a sent category
     * means.
     */
    MELEE,
    PROJECTILE,
    EXPLOSION,
    FALL,
    ENVIRONMENT,
    FIRE,
    LIGHTNING,
    FREEZE,
    ABILITY,
    MAGIC,
    WATER,
    ALWAYS,
    OTHER;

    /** The key of this category in the config files. */
    public String configName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Sorts a source by its damage type tags. The harm a body can never escape is tested first,
     * then the elements, so a fruit's thunder counts as LIGHTNING before it counts as ABILITY.
     */
    public static DamageCategory of(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.OUTSIDE_BORDER)
                || source.is(DamageTypes.STARVE) || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING) || source.is(DamageTypes.DROWN)) {
            return ALWAYS;
        }
        if (source.is(DFTags.LOGIA_WATER_DAMAGE)) {
            return WATER;
        }
        if (source.is(DamageTypeTags.IS_LIGHTNING)) {
            return LIGHTNING;
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return FIRE;
        }
        if (source.is(DamageTypeTags.IS_FREEZING)) {
            return FREEZE;
        }
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            return EXPLOSION;
        }
        if (source.is(DamageTypeTags.IS_FALL)) {
            return FALL;
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            return PROJECTILE;
        }
        if (source.is(DFTags.DEVIL_FRUIT_ATTACKS)) {
            return ABILITY;
        }
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return MAGIC;
        }
        // A blow dealt by a living attacker with its own body or held weapon.
        if (source.getDirectEntity() instanceof LivingEntity && source.getDirectEntity() == source.getEntity()) {
            return MELEE;
        }
        // Harm from the world itself (cactus, berry bushes, falling blocks), with nobody behind it.
        if (source.getEntity() == null && source.getDirectEntity() == null && !source.is(DamageTypes.GENERIC)) {
            return ENVIRONMENT;
        }
        return OTHER;
    }
}
