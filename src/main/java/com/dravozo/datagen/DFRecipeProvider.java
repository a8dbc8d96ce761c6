/*
 * Generates crafting recipes: one fixed shapeless gold key recipe, plus recipes from each fruit
 * module that passes DFTagProviders.isPlayable. The static hasItem passes RecipeProvider's
 * inventory unlock criterion on to code outside this subclass, such as fruit module recipe code.
 */
package com.dravozo.datagen;

import com.dravozo.core.fruit.FruitModules;
import com.dravozo.registry.DFItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapelessRecipeBuilder;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class DFRecipeProvider extends RecipeProvider {

    public DFRecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries);
    }

    /**
     * Exposes RecipeProvider's protected has(ItemLike) "unlocked by owning this" criterion to other code.
     */
    public static Criterion<InventoryChangeTrigger.TriggerInstance> hasItem(ItemLike item) {
        // has is a protected static member of RecipeProvider, so it is reachable here but not from
        // unrelated classes. This wrapper returns the same criterion.
        return has(item);
    }

    @Override
    protected void buildRecipes(RecipeOutput output) {
        // Three gold nuggets in any arrangement craft one gold key. The recipe is saved under the
        // key item's own id, and owning a gold nugget unlocks it.
        ShapelessRecipeBuilder.shapeless(RecipeCategory.MISC, DFItems.GOLD_KEY.get())
                .requires(Items.GOLD_NUGGET, 3)
                .unlockedBy("has_gold_nugget", has(Items.GOLD_NUGGET))
                .save(output);

        for (var fruit : FruitModules.all()) {
            // Modules that isPlayable rejects contribute no recipes. The same filter is not
            // applied to the item model or advancement stages.
            if (DFTagProviders.isPlayable(fruit)) fruit.data().recipes(output);
        }
    }
}
