/*
 * Holds the live config handles for one form's tunables, defined into a builder that the caller
 * has already pushed into the form's table. The main constructor always defines the attribute
 * amounts it is given and regenMultiplier. A base form then defines only its switch cooldown,
 * while any other form defines the full set of entry, upkeep and cast keys. The private
 * constructor behind base() defines nothing at all. Each accessor reads the live value, or returns
 * a fixed constant when its handle is null, and attributeKey derives the TOML key name for each
 * attribute amount.
 */
package com.dravozo.core.config;

import com.dravozo.core.form.FormAttribute;
import com.dravozo.core.form.FormStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The live, config-editable numbers of one {@link com.dravozo.core.form.FruitForm}.
 *
 * <p>Energy upkeep, cooldowns and the switch wind-up live here as absolute numbers; the attribute
 * modifiers as their amounts. A base form only carries the regeneration factor and its switch
 * cooldown; the implicit base form ({@link #base()}) carries none.
 */
public final class FormConfig {

    /**
     * A null handle means this form's table has no such key, and the matching accessor then
     * returns a constant.
     */
    private final @Nullable ModConfigSpec.IntValue requiredMastery;
    private final @Nullable ModConfigSpec.IntValue enterEnergyCost;
    private final @Nullable ModConfigSpec.DoubleValue energyDrainPerSecond;
    private final @Nullable ModConfigSpec.IntValue switchCooldownTicks; // cooldown after entering this form
    private final @Nullable ModConfigSpec.IntValue castTicks;
    private final @Nullable ModConfigSpec.DoubleValue regenMultiplier;
    private final @Nullable ModConfigSpec.DoubleValue boostDrainPerSecond;
    private final @Nullable ModConfigSpec.IntValue timeLimitSeconds;
    private final @Nullable ModConfigSpec.BooleanValue freeAbilities;

    /**
     * Holds only the attributes this form declares; a lookup for any other attribute falls through
     * to the caller's fallback in attribute().
     */
    private final Map<Holder<Attribute>, ModConfigSpec.DoubleValue> attributes = new HashMap<>();

    /**
     * Keys land in the order they are defined, inside whatever table the caller pushed; the caller
     * pops that table afterwards.
     */
    FormConfig(ModConfigSpec.Builder spec, FormStats d, boolean base, boolean boostable,
            List<FormAttribute> attributes, int timeLimit, boolean freeAbilities) {
        // Skipped when the list is empty, so no empty attributes table is written; push and pop
        // are paired so regenMultiplier lands back in the form's table.
        if (!attributes.isEmpty()) {
            spec.comment("Attribute modifiers of the form (amounts; the operation is fixed by the fruit).")
                    .push("attributes");
            // If the list names one attribute twice, the map keeps the handle defined last.
            for (FormAttribute entry : attributes) {
                // The default is the declared amount, and the file may set anything from -1000 to
                // 1000.
                this.attributes.put(entry.attribute(), spec.defineInRange(attributeKey(entry.attribute()),
                        entry.amount(), -1000, 1000));
            }
            spec.pop();
        }
        // Defined before the base check, so base and non-base forms both get this key.
        this.regenMultiplier = spec.comment("Factor on energy regeneration while in this form.")
                .defineInRange("regenMultiplier", d.regenMultiplier(), 0, 10);

        // The early return leaves every other final field assigned exactly once; only the cooldown
        // is defined here.
        if (base) {
            requiredMastery = null;
            enterEnergyCost = null;
            energyDrainPerSecond = null;
            castTicks = null;
            boostDrainPerSecond = null;
            timeLimitSeconds = null;
            this.freeAbilities = null;
            // Same key name as in a non-base form, but here it counts from returning to the base
            // form, not from entering this one.
            switchCooldownTicks = spec.comment("Cooldown in ticks after returning to the base form before transforming again.")
                    .defineInRange("switchCooldownTicks", d.switchCooldownTicks(), 0, 72000);
            return;
        }
        requiredMastery = spec.comment("Mastery level (1-10) required to enter this form.")
                .defineInRange("requiredMastery", d.requiredMastery(), 1, 10);
        enterEnergyCost = spec.comment("Energy paid to enter this form.")
                .defineInRange("enterEnergyCost", d.enterEnergyCost(), 0, 10000);
        energyDrainPerSecond = spec.comment("Energy drained per second while in this form.")
                .defineInRange("energyDrainPerSecond", d.energyDrainPerSecond(), 0, 1000);
        switchCooldownTicks = spec.comment("Cooldown in ticks after entering this form before the next voluntary switch.")
                .defineInRange("switchCooldownTicks", d.switchCooldownTicks(), 0, 72000);
        castTicks = spec.comment("Wind-up in ticks before a voluntary switch into this form completes (0 = instant).")
                .defineInRange("castTicks", d.castTicks(), 0, 600);
        // Only boostable forms get this key; otherwise the handle is null and
        // boostDrainPerSecond() returns 0.
        boostDrainPerSecond = boostable
                ? spec.comment("Extra energy drained per second while the boost key is held.")
                        .defineInRange("boostDrainPerSecond", d.boostDrainPerSecond(), 0, 1000)
                : null;
        // Its default comes from the timeLimit parameter, not from FormStats. By the key's own
        // text, with max energy 200 and a limit of 20, the form drains 10 per second.
        timeLimitSeconds = spec.comment(
                        "Seconds a full energy bar lasts in this form: it then drains max energy / this each second, "
                                + "whatever the mastery, instead of energyDrainPerSecond and boostDrainPerSecond (0 = those drains).")
                .defineInRange("timeLimitSeconds", timeLimit, 0, 3600);
        this.freeAbilities = spec.comment("Techniques cost no energy in this form (the form itself spends it).")
                .define("freeAbilities", freeAbilities);
    }

    /** The implicit base form of a fruit without forms has no config of its own — only fixed defaults. */
    private FormConfig() {
        requiredMastery = null;
        enterEnergyCost = null;
        energyDrainPerSecond = null;
        switchCooldownTicks = null;
        castTicks = null;
        regenMultiplier = null;
        boostDrainPerSecond = null;
        timeLimitSeconds = null;
        freeAbilities = null;
    }

    /**
     * Returns a fresh instance each call that defines nothing, so it can be created after the
     * fruit's spec is built.
     */
    static FormConfig base() {
        return new FormConfig();
    }

    // ---- accessors (constants when the form has no such setting) --------

    public int requiredMastery() {
        // Falls back to 1, the lowest value the range allows.
        return requiredMastery == null ? 1 : requiredMastery.get();
    }

    public int enterEnergyCost() {
        return enterEnergyCost == null ? 0 : enterEnergyCost.get();
    }

    public double energyDrainPerSecond() {
        return energyDrainPerSecond == null ? 0 : energyDrainPerSecond.get();
    }

    public int switchCooldownTicks() {
        return switchCooldownTicks == null ? 0 : switchCooldownTicks.get();
    }

    public int castTicks() {
        return castTicks == null ? 0 : castTicks.get();
    }

    /**
     * Falls back to 1, the neutral factor, so a form without the key leaves regeneration unscaled.
     */
    public double regenMultiplier() {
        return regenMultiplier == null ? 1 : regenMultiplier.get();
    }

    public double boostDrainPerSecond() {
        return boostDrainPerSecond == null ? 0 : boostDrainPerSecond.get();
    }

    public int timeLimitSeconds() {
        return timeLimitSeconds == null ? 0 : timeLimitSeconds.get();
    }

    public boolean freeAbilities() {
        // Short-circuits to false when the form has no such key.
        return freeAbilities != null && freeAbilities.get();
    }

    /** The configured amount for {@code attribute}, or {@code fallback} for attributes
     * the form doesn't declare. */
    public double attribute(Holder<Attribute> attribute, double fallback) {
        ModConfigSpec.DoubleValue value = attributes.get(attribute);
        return value == null ? fallback : value.get();
    }

    /**
     * The config key of an attribute within a form table: vanilla attributes keep their
     * path; modded ones are namespace-prefixed. Dots and slashes become underscores.
     */
    public static String attributeKey(Holder<Attribute> attribute) {
        // orElseThrow throws NoSuchElementException for a holder without a registry key. For
        // example, "minecraft:generic.speed" becomes "generic_speed", and "examplemod:a/b.c"
        // becomes "examplemod_a_b_c".
        ResourceLocation id = attribute.unwrapKey().orElseThrow().location();
        String path = id.getPath().replace('.', '_').replace('/', '_');
        return id.getNamespace().equals("minecraft") ? path : id.getNamespace() + "_" + path;
    }
}
