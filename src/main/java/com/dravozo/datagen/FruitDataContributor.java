package com.dravozo.datagen;

import java.util.function.Consumer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * The per-domain hooks a module uses to contribute to each asset / resource-data
 * kind it owns (models, block states, tags, damage types, advancements, recipes).
 * Every method is a no-op by default so a module overrides only the kinds it actually has.
 *
 * <p>All hooks receive the relevant builder, provider or output and add entries
 * directly onto it, so there is no per-module sub-provider boilerplate.</p>
 *
 * <ul>
 *   <li><b>Model/state hooks</b> ({@link #itemModels}, {@link #blockStates}) get the
 *       engine's subclasses ({@link DFItemModelProvider}, {@link DFBlockStateProvider}).</li>
 *   <li><b>Tag hooks</b> ({@link #itemTags}, {@link #blockTags},
 *       {@link #damageTypeTags}) hand back the engine's tag providers
 *       so the module picks tags with normal chained calls.</li>
 *   <li>{@link #damageTypes} uses the bootstrap {@code BootstrapContext}
 *       {@code register} style.</li>
 * </ul>
 */
public interface FruitDataContributor {

    /** A contributor that contributes nothing. */
    FruitDataContributor NONE = new FruitDataContributor() {
    };

    /** Item models, with the engine's item-model provider. */
    default void itemModels(DFItemModelProvider models) {
    }

    /** Block states and block models, with the engine's block-state provider. */
    default void blockStates(DFBlockStateProvider states) {
    }

    /**
     * The module's item tags. {@code DFTagProviders} already adds every playable fruit's
     * item to {@link com.dravozo.registry.DFTags#DEVIL_FRUITS}.
     */
    default void itemTags(DFTagProviders.ItemTagGen tags) {
    }

    /** The module's block tags. */
    default void blockTags(DFTagProviders.BlockTagGen tags) {
    }

    /** Register the module's {@link DamageType} defs via {@code context.register(...)}. */
    default void damageTypes(BootstrapContext<DamageType> context) {
    }

    /**
     * The module's damage-type tags. {@code DFTagProviders} already adds every playable
     * fruit's {@link com.dravozo.core.fruit.DevilFruit#damageType()} to
     * {@link com.dravozo.registry.DFTags#DEVIL_FRUIT_ATTACKS}.
     */
    default void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
    }

    /**
     * Advancements, handed to {@code saver}, with access to the
     * {@link HolderLookup.Provider} and {@link ExistingFileHelper}.
     */
    default void advancements(HolderLookup.Provider registries,
                              Consumer<AdvancementHolder> saver,
                              ExistingFileHelper efh) {
    }

    /** Recipes, written to the given {@link RecipeOutput}. */
    default void recipes(RecipeOutput recipeOutput) {
    }
}
