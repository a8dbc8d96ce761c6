// Stand-in for Minecraft's RecipeProvider: writes the recipes built by buildRecipes as data/<ns>/recipe/<id>.json.
package net.minecraft.data.recipes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;

public abstract class RecipeProvider implements DataProvider {
    protected final PackOutput.PathProvider recipePathProvider;
    private final CompletableFuture<HolderLookup.Provider> registries;

    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.recipePathProvider = output.createPathProvider(PackOutput.Target.DATA_PACK, "recipe");
        this.registries = registries;
    }

    protected abstract void buildRecipes(RecipeOutput output);

    protected static Criterion<InventoryChangeTrigger.TriggerInstance> has(ItemLike item) {
        return InventoryChangeTrigger.TriggerInstance.hasItems(item);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(provider -> {
            Set<ResourceLocation> seen = new HashSet<>();
            List<CompletableFuture<?>> writes = new ArrayList<>();
            // The advancement argument is ignored here, while the real provider also writes an
            // advancement file for each recipe that has one.
            buildRecipes((id, recipe, advancement) -> {
                if (!seen.add(id)) throw new IllegalStateException("Duplicate recipe " + id);
                writes.add(DataProvider.saveStable(cache, toJson(recipe), recipePathProvider.json(id)));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static JsonElement toJson(Recipe<?> recipe) {
        RecipeSerializer serializer = recipe.getSerializer();
        JsonObject json = ((RecipeSerializer<Recipe<?>>) serializer).codec().codec().encodeStart(JsonOps.INSTANCE, recipe).getOrThrow().getAsJsonObject();
        String type = serializer == RecipeSerializer.SHAPED_RECIPE ? "minecraft:crafting_shaped"
            : serializer == RecipeSerializer.SHAPELESS_RECIPE ? "minecraft:crafting_shapeless"
            : String.valueOf(((Registry<RecipeSerializer<?>>) (Registry<?>) BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER)).getKey(serializer));
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        json.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    @Override
    public String getName() { return "Recipes"; }
}
