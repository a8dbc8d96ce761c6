package com.dravozo.core.config;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Registry of all per-fruit configs. {@link #register} builds a fruit's config and opens its
 * config file; {@link #fruit} and {@link #ability} hand out the live values.
 */
public final class FruitConfigs {

    /**
     * Keyed by id. Registering a fruit id twice replaces the earlier config, but the earlier file
     * registration remains.
     */
    private static final Map<ResourceLocation, FruitConfig> FRUITS = new HashMap<>();
    private static final Map<ResourceLocation, AbilityConfig> ABILITIES = new HashMap<>();

    /** Builds the fruit's config and opens its dedicated common config file. */
    public static void register(DevilFruit fruit, ModContainer container) {
        FruitConfig config = new FruitConfig(fruit);
        FRUITS.put(fruit.id(), config);
        // A single global table: an ability id repeated in another fruit overwrites the earlier
        // entry.
        ABILITIES.putAll(config.abilities);
        // Slashes in the fruit path become dashes. With mod id "m" and fruit path "a/b", the file
        // is "m-a-b-common.toml".
        String file = container.getModId() + "-" + fruit.id().getPath().replace('/', '-') + "-common.toml";
        container.registerConfig(ModConfig.Type.COMMON, config.spec(), file);
    }

    public static FruitConfig fruit(DevilFruit fruit) {
        FruitConfig config = FRUITS.get(fruit.id());
        if (config == null) {
            throw new IllegalStateException("No config registered for " + fruit.id()
                    + " (use FruitModuleContext#registerFruit)");
        }
        return config;
    }

    public static FormConfig form(FruitForm form) {
        return fruit(form.fruit()).forms.get(form.name());
    }

    public static AbilityConfig ability(Ability ability) {
        AbilityConfig config = ABILITIES.get(ability.id());
        if (config == null) {
            throw new IllegalStateException("No config for ability " + ability.id());
        }
        return config;
    }

    /** Applies the fruit's pending {@link DevilFruit.ConfigUpdate}s if the spec belongs to one
     * of our fruits. */
    public static void upgrade(Object spec) {
        for (FruitConfig config : FRUITS.values()) {
            // Matched by identity, since each fruit owns exactly one built spec instance.
            if (config.spec() == spec) {
                config.upgrade();
            }
        }
    }

    /** Whether this spec is one of our registered fruit configs or the core config. */
    public static boolean isFruitSpec(Object spec) {
        for (FruitConfig config : FRUITS.values()) {
            if (config.spec() == spec) {
                return true;
            }
        }
        // The core spec is matched by identity as well.
        return spec instanceof ModConfigSpec && spec == CoreConfig.SPEC;
    }

    private FruitConfigs() {
    }
}
