/*
 * Defines a logia table inside the fruit's builder, holding the body drain plus environment, rules
 * and counters subtables, and pops back to the level it started at. rule() turns a stored
 * RuleOverride back into a HitRule by name, or into null for DEFAULT. counter() returns a
 * per-counter record, or null for an unknown id.
 */
package com.dravozo.core.config;

import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaCounter;
import com.dravozo.core.logia.LogiaProfile;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A logia's config section within the fruit file: overrides of the server-wide hit rules per
 * element, the body-drain rate, the environment multipliers, and the {@link LogiaCounter}
 * weaknesses.
 */
public final class LogiaFruitConfig {

    /** A rule override; DEFAULT means "use the server-wide rule" (PASS/PARTIAL/CONNECT otherwise). */
    public enum RuleOverride {
        /**
         * Every constant except DEFAULT is converted to and from HitRule by name via valueOf, so a
         * name missing on either side throws IllegalArgumentException.
         */
        DEFAULT, PASS, PARTIAL, CONNECT
    }

    /**
     * Holds an entry for each category except ALWAYS.
     */
    private final Map<DamageCategory, ModConfigSpec.EnumValue<RuleOverride>> rules = new EnumMap<>(DamageCategory.class);
    private final ModConfigSpec.DoubleValue elementalDrain;
    private final ModConfigSpec.DoubleValue sourceRegen;
    private final ModConfigSpec.DoubleValue opposedRegen;
    /**
     * Keyed by counter id; a repeated id keeps the record defined last.
     */
    private final Map<String, CounterConfig> counters = new HashMap<>();

    /** The knobs of one counter; built from the default {@link LogiaCounter} stats (drains and
     * penalties as plain values, duration as ticks). */
    public record CounterConfig(ModConfigSpec.BooleanValue enabled, ModConfigSpec.IntValue lingerTicks,
                                ModConfigSpec.DoubleValue energyDrain, ModConfigSpec.DoubleValue abilityPower,
                                ModConfigSpec.DoubleValue speedPenalty) {
    }

    LogiaFruitConfig(ModConfigSpec.Builder spec, LogiaProfile profile) {
        spec.comment("Logia body (element " + profile.element() + ").").push("logia");
        this.elementalDrain = spec.comment("Energy per second while the whole body is the element.")
                .defineInRange("elementalDrainPerSecond", profile.elementalDrain(), 0, 1000);
        // The environment push is popped before rules, so rules sits beside it rather than inside
        // it.
        spec.comment("Energy regeneration multipliers from the environment.").push("environment");
        this.sourceRegen = spec.comment("On or in the element's source blocks / biomes.")
                .defineInRange("sourceRegen", profile.environment().sourceRegen(), 0, 100);
        this.opposedRegen = spec.comment("In an opposed biome or condition.")
                .defineInRange("opposedRegen", profile.environment().opposedRegen(), 0, 100);
        spec.pop();

        spec.comment("Rule overrides for this element (DEFAULT = the server-wide rule in dravozo-common.toml).")
                .push("rules");
        for (DamageCategory category : DamageCategory.values()) {
            // ALWAYS gets no key and no map entry, so rule(ALWAYS) returns null.
            if (category == DamageCategory.ALWAYS) {
                continue;
            }
            // A profile without an override for this category defaults to DEFAULT; otherwise the
            // default is the constant of the same name.
            HitRule override = profile.override(category);
            rules.put(category, spec.defineEnum(category.configName(),
                    override == null ? RuleOverride.DEFAULT : RuleOverride.valueOf(override.name())));
        }
        spec.pop();

        // No counters table is written when the profile lists none.
        if (!profile.counters().isEmpty()) {
            spec.comment("Weaknesses of the element.").push("counters");
            for (LogiaCounter counter : profile.counters()) {
                spec.push(counter.id());
                // The record's components are defined in the order they appear in the file, each
                // starting from the counter's own stats except enabled, which starts true.
                counters.put(counter.id(), new CounterConfig(
                        spec.comment("Whether this counter works at all.").define("enabled", true),
                        spec.comment("Ticks it stays active after its last trigger.")
                                .defineInRange("lingerTicks", counter.lingerTicks(), 0, 72000),
                        spec.comment("Energy drained per second while active (if the counter drains).")
                                .defineInRange("energyDrainPerSecond", counter.energyDrainPerSecond(), 0, 1000),
                        spec.comment("Ability damage factor while active (if the counter weakens abilities).")
                                .defineInRange("abilityPower", counter.abilityPower(), 0, 1),
                        spec.comment("Movement speed reduction while active (if the counter slows; 0.3 = -30%).")
                                .defineInRange("speedPenalty", counter.speedPenalty(), 0, 1)));
                spec.pop();
            }
            spec.pop();
        }
        spec.pop();
    }

    /** This element's rule override for a category, or null when left at DEFAULT or not configurable. */
    public @Nullable HitRule rule(DamageCategory category) {
        ModConfigSpec.EnumValue<RuleOverride> value = rules.get(category);
        // For example, PASS in the file yields HitRule.PASS, while DEFAULT or a category with no
        // entry yields null.
        return value == null || value.get() == RuleOverride.DEFAULT ? null : HitRule.valueOf(value.get().name());
    }

    public double elementalDrain() {
        return elementalDrain.get();
    }

    public double sourceRegen() {
        return sourceRegen.get();
    }

    public double opposedRegen() {
        return opposedRegen.get();
    }

    /**
     * Null when the profile declared no counter with this id.
     */
    public @Nullable CounterConfig counter(String id) {
        return counters.get(id);
    }
}
