/*
 * Builds one ModConfigSpec per fruit, with sections in a fixed order: fruit, energy, settings if
 * any, logia if any, forms if declared, and abilities. Handles are kept in fields and maps, and
 * FruitConfigs reads the package-private forms and abilities maps when it hands out per-form and
 * per-ability values. After the spec is built, a fruit without declared forms gets its implicit
 * base FormConfig. upgrade() compares the revision stored in the file with the fruit's code
 * revision, resets the keys listed by newer updates, then records the new revision and saves.
 */
package com.dravozo.core.config;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.gacha.GachaTier;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config of one Devil Fruit: availability, energy balance, forms, fruit-wide settings and
 * per-ability balance — one file per fruit, nested under named sections. Built from the fruit
 * (and its forms/settings/abilities) automatically.
 */
public final class FruitConfig {

    /**
     * The built spec; FruitConfigs matches incoming specs against it by identity, and upgrade()
     * looks up dotted paths in it and saves through it.
     */
    private final ModConfigSpec spec;

    // availability
    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.IntValue lootWeight;
    private final ModConfigSpec.EnumValue<GachaTier> gachaTier;
    /** Balance revision this file has received. Raising {@link DevilFruit#configRevision()} in
     * code makes the mod apply the listed {@link DevilFruit.ConfigUpdate}s and
     * count up — lowering it re-applies them. */
    private final ModConfigSpec.IntValue configRevision;

    // energy
    private final DevilFruit fruit;
    /**
     * Defaults come from fruit.energyDefaults(), except xpMultiplier, which always defaults to
     * 1.0.
     */
    private final ModConfigSpec.IntValue baseEnergy;
    private final ModConfigSpec.IntValue energyPerLevel;
    private final ModConfigSpec.DoubleValue regenInCombat;
    private final ModConfigSpec.DoubleValue regenOutOfCombat;
    private final ModConfigSpec.DoubleValue xpMultiplier;

    /** Per form name (the base form included). */
    final Map<String, FormConfig> forms = new LinkedHashMap<>();
    /** Fruit-wide settings by name. */
    private final Map<String, ModConfigSpec.DoubleValue> settings = new LinkedHashMap<>();
    /**
     * Settings marked as flags live here as booleans, separate from the numeric settings map.
     */
    private final Map<String, ModConfigSpec.BooleanValue> flags = new LinkedHashMap<>();
    /** Per ability id. */
    final Map<ResourceLocation, AbilityConfig> abilities = new LinkedHashMap<>();
    /**
     * Null for fruits without a logia profile, which then get no logia section.
     */
    private final @Nullable LogiaFruitConfig logia;

    /**
     * Each push is paired with a pop, so every section starts back at the top level.
     */
    FruitConfig(DevilFruit fruit) {
        this.fruit = fruit;
        ModConfigSpec.Builder spec = new ModConfigSpec.Builder();
        EnergyRules d = fruit.energyDefaults();

        spec.comment("Availability.").push("fruit");
        this.enabled = spec.comment("Whether a casket can roll this fruit and it can be eaten. Existing users keep their power.")
                .define("enabled", true);
        this.gachaTier = spec.comment("Rarity when a Devil Fruit Casket opens: LEGENDARY, RARE, UNCOMMON or COMMON (tier weights: dravozo-common.toml [gacha]).")
                .defineEnum("gachaTier", fruit.defaultGachaTier());
        this.lootWeight = spec.comment("Relative weight among the fruits of the same gacha tier when a casket opens (0 = never in a casket).")
                .defineInRange("lootWeight", fruit.defaultLootWeight(), 0, 10000);
        // Always defaults to 0, so a new file's first upgrade runs every listed update above 0,
        // resetting values that already hold their defaults.
        this.configRevision = spec.comment(
                "Balance updates this file has received (the mod raises it itself when it resets values whose defaults",
                "changed; lower it to take an update's new defaults again).").defineInRange("configRevision", 0, 0, 10000);
        spec.pop();

        spec.comment("Energy.").push("energy");
        this.baseEnergy = spec.comment("Maximum energy at mastery 1.").defineInRange("baseEnergy", d.baseEnergy(), 10, 10000);
        this.energyPerLevel = spec.comment("Additional maximum energy per mastery level above 1.")
                .defineInRange("energyPerLevel", d.energyPerLevel(), 0, 1000);
        this.regenInCombat = spec.comment("Energy regenerated per second while in combat.")
                .defineInRange("regenInCombat", d.regenInCombat(), 0, 1000);
        this.regenOutOfCombat = spec.comment("Energy regenerated per second out of combat.")
                .defineInRange("regenOutOfCombat", d.regenOutOfCombat(), 0, 1000);
        this.xpMultiplier = spec.comment("Multiplier for this fruit's mastery XP (on top of the global one).")
                .defineInRange("xpMultiplier", 1.0, 0, 100);
        spec.pop();

        // No settings table is written for a fruit without settings.
        if (!fruit.settings().isEmpty()) {
            spec.comment("Fruit-wide settings.").push("settings");
            for (DevilFruit.Setting setting : fruit.settings()) {
                // A flag's default is derived from its numeric value: 1 gives true and 0 gives
                // false.
                if (setting.flag()) {
                    flags.put(setting.name(), spec.comment(setting.comment())
                            .define(setting.name(), setting.defaultValue() != 0));
                } else {
                    // The range comes from the setting's own min and max.
                    settings.put(setting.name(), spec.comment(setting.comment()).defineInRange(setting.name(),
                            setting.defaultValue(), setting.min(), setting.max()));
                }
            }
            spec.pop();
        }

        this.logia = fruit.logia() == null ? null : new LogiaFruitConfig(spec, fruit.logia());

        // One entry per form; a fruit without declared forms still gets its implicit base.
        if (fruit.hasForms()) {
            // Each form gets a table named after form.name(); a repeated name replaces the earlier
            // FormConfig in the map.
            spec.comment("Forms.").push("forms");
            for (FruitForm form : fruit.forms()) {
                spec.push(form.name());
                forms.put(form.name(), new FormConfig(spec, form.defaults(), form.isBase(), form.boostable(),
                        form.attributes(), form.timeLimitSeconds(), form.freeAbilities()));
                spec.pop();
            }
            spec.pop();
        }

        spec.comment("Per-ability balance.").push("abilities");
        // The table is named by ability.name(), but the map is keyed by ability.id(), which is how
        // FruitConfigs.ability finds it.
        for (Ability ability : fruit.abilities()) {
            spec.push(ability.name());
            abilities.put(ability.id(), new AbilityConfig(spec, ability.defaults()));
            spec.pop();
        }
        spec.pop();

        // All values must be defined before this build.
        this.spec = spec.build();
        if (!fruit.hasForms()) {
            // Added after build because FormConfig.base() defines no keys; it is keyed by the base
            // form's name so FruitConfigs.form resolves it.
            forms.put(fruit.baseForm().name(), FormConfig.base());
        }
    }

    public ModConfigSpec spec() {
        return spec;
    }

    /**
     * Applies the {@link DevilFruit.ConfigUpdate}s above the file's recorded revision: every
     * value they list is reset to its default, then the new revision is recorded and the file
     * saved. A revision at or below the recorded one does nothing. Called by
     * {@link FruitConfigs#upgrade}.
     */
    void upgrade() {
        int have = configRevision.get();
        int want = fruit.configRevision();
        // For example, with 2 stored and 2 in code nothing happens; with 1 stored and 3 in code,
        // updates 2 and 3 run and update 1 is skipped.
        if (have >= want) {
            return;
        }
        for (DevilFruit.ConfigUpdate update : fruit.configUpdates()) {
            if (update.revision() <= have) {
                continue;
            }
            for (String path : update.paths()) {
                // Paths are dotted, for example "energy.baseEnergy". A path that is missing or
                // names a whole section is only logged, and the loop carries on.
                if (spec.getValues().get(path) instanceof ModConfigSpec.ConfigValue<?> value) {
                    reset(value);
                } else {
                    DravoZo.LOGGER.warn("{}: no config key {} for update {}",
                            fruit.id(), path, update.revision());
                }
            }
        }
        // The new revision is recorded even if some paths were not found, so those updates are not
        // retried.
        configRevision.set(want);
        spec.save();
        DravoZo.LOGGER.info("{}: config updated from revision {} to {}", fruit.id(), have, want);
    }

    /**
     * The type parameter captures the wildcard, so set(getDefault()) type-checks.
     */
    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    // ---- accessors ----------------------------------------------------------------

    public boolean enabled() {
        return enabled.get();
    }

    public int lootWeight() {
        return lootWeight.get();
    }

    public GachaTier gachaTier() {
        return gachaTier.get();
    }

    public int baseEnergy() {
        return baseEnergy.get();
    }

    public int energyPerLevel() {
        return energyPerLevel.get();
    }

    public double regenInCombat() {
        return regenInCombat.get();
    }

    public double regenOutOfCombat() {
        return regenOutOfCombat.get();
    }

    public double xpMultiplier() {
        return xpMultiplier.get();
    }

    public @Nullable LogiaFruitConfig logia() {
        return logia;
    }

    /**
     * Flag names live in the separate flags map, so passing one here throws just like an unknown
     * name.
     */
    public double setting(String name) {
        ModConfigSpec.DoubleValue value = settings.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown fruit setting: " + name);
        }
        return value.get();
    }

    public boolean flag(String name) {
        ModConfigSpec.BooleanValue value = flags.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown fruit flag: " + name);
        }
        return value.get();
    }
}
