/*
 * Wraps one ability's entries in a NeoForge ModConfigSpec. The constructor defines each entry on
 * the given builder, taking its defaults from an AbilityStats value, and the getters then read the
 * live config values. The fixed entries, the optional block-damage switch and the named extras and
 * flags all share the builder's current section, so the caller must push a separate section for
 * each ability before building one. Values can only be read once the spec has been loaded.
 */
package com.dravozo.core.config;

import com.dravozo.core.ability.AbilityStats;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

/**
 * One ability's tunable stats, defined with the defaults of an {@link AbilityStats} value.
 *
 * <p>The optional {@code blockDamage} entry only exists when the defaults give one; without it
 * {@link #blockDamage()} is always {@code true}. Unknown extra or flag names are rejected.</p>
 */
public final class AbilityConfig {

    private final BooleanValue enabled;
    private final IntValue energyCost;
    private final IntValue cooldownTicks;
    private final IntValue requiredMastery;
    private final DoubleValue damage;
    private final DoubleValue range;
    private final DoubleValue knockback;
    /**
     * Keyed by extra name in definition order. A repeated name replaces the earlier map entry, so
     * a lookup only reaches the last one defined.
     */
    private final Map<String, DoubleValue> extras = new LinkedHashMap<>();
    /**
     * Null when the defaults carry no block-damage value. In that case no key is written to the
     * file at all.
     */
    private final @Nullable BooleanValue blockDamage;
    private final Map<String, BooleanValue> flags = new LinkedHashMap<>();

    /**
     * Package-private, so instances are built from within the config package. Every key lands
     * under the builder's current path, so two instances in the same section would define the same
     * keys.
     */
    AbilityConfig(ModConfigSpec.Builder builder, AbilityStats defaults) {
        enabled = builder.comment("Whether this ability can be used at all.")
                .define("enabled", true);
        energyCost = builder.comment("Energy consumed per cast.")
                .defineInRange("energyCost", defaults.energyCost(), 0, 1000);
        cooldownTicks = builder.comment("Cooldown in ticks (20 ticks = 1 second) before mastery reduction.")
                .defineInRange("cooldownTicks", defaults.cooldownTicks(), 0, 72000);
        requiredMastery = builder.comment("Mastery level (1-10) required to unlock this ability.")
                .defineInRange("requiredMastery", defaults.requiredMastery(), 1, 10);
        damage = builder.comment("Base damage (half-hearts) before mastery scaling.")
                .defineInRange("damage", defaults.damage(), 0.0D, 1000.0D);
        range = builder.comment("Base radius / reach in blocks before mastery scaling.")
                .defineInRange("range", defaults.range(), 0.5D, 128.0D);
        knockback = builder.comment("Knockback strength.")
                .defineInRange("knockback", defaults.knockback(), 0.0D, 20.0D);
        // defaults.blockDamage() is read twice. The null test keeps booleanValue() from being
        // called on a missing value.
        blockDamage = defaults.blockDamage() == null ? null : builder.comment(
                        "Whether this ability may break / move blocks (the global world rules and mobGriefing still apply).")
                .define("blockDamage", defaults.blockDamage().booleanValue());
        for (AbilityStats.Extra extra : defaults.extras()) {
            extras.put(extra.name(), builder.comment(extra.comment()).defineInRange(extra.name(), extra.defaultValue(), extra.min(), extra.max()));
        }
        for (AbilityStats.Flag flag : defaults.flags()) {
            flags.put(flag.name(), builder.comment(flag.comment()).define(flag.name(), flag.defaultValue()));
        }
    }

    public boolean enabled() {
        return enabled.get();
    }

    public int energyCost() {
        return energyCost.get();
    }

    public int cooldownTicks() {
        return cooldownTicks.get();
    }

    public int requiredMastery() {
        return requiredMastery.get();
    }

    public double damage() {
        return damage.get();
    }

    public double range() {
        return range.get();
    }

    public double knockback() {
        return knockback.get();
    }

    public boolean blockDamage() {
        return blockDamage == null || blockDamage.get();
    }

    /**
     * Looks up the spec value under the name used when it was defined and reads it live, so
     * callers must pass a name that the defaults declared.
     */
    public double extra(String name) {
        DoubleValue value = extras.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown ability config extra: " + name);
        }
        return value.get();
    }

    public boolean flag(String name) {
        BooleanValue value = flags.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown ability config flag: " + name);
        }
        return value.get();
    }
}
