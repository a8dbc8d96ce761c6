// Stand-in for Minecraft's RecipeManager: all recipes by id, read from data/<ns>/recipe/*.json on the classpath, and the lookup of a matching recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, RecipeHolder<?>> byId;

    private Map<ResourceLocation, RecipeHolder<?>> recipes() {
        if (byId == null) {
            byId = new LinkedHashMap<>();
            // Scans once on first use and keeps the result; Minecraft refills its recipes on each
            // data reload.
            net.minecraft.server.DataFiles.scan("recipe").forEach((id, json) -> fromJson(id, json).ifPresent(h -> byId.put(id, h)));
        }
        return byId;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes().get(id)); }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes().values(); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes().values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public static Optional<RecipeHolder<?>> fromJson(ResourceLocation id, JsonElement json) {
        // Non-objects and entries with a missing or unknown type are dropped without a log;
        // Minecraft logs a parsing error for them.
        if (!(json instanceof JsonObject obj) || !obj.has("type")) return Optional.empty();
        ResourceLocation type = ResourceLocation.parse(obj.get("type").getAsString());
        RecipeSerializer<?> serializer = switch (type.toString()) {
            case "minecraft:crafting_shaped" -> RecipeSerializer.SHAPED_RECIPE;
            case "minecraft:crafting_shapeless" -> RecipeSerializer.SHAPELESS_RECIPE;
            default -> ((Registry<RecipeSerializer<?>>) (Registry<?>) BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER)).get(type);
        };
        if (serializer == null) return Optional.empty();
        // NeoForge's loader also honours neoforge:conditions; this stub parses without checking
        // them.
        DataResult<? extends Recipe<?>> r = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
        if (r.isError()) {
            LOGGER.error("Parsing error loading recipe {}: {}", id, r.errorMessage().orElse(""));
            return Optional.empty();
        }
        return Optional.of(new RecipeHolder<>(id, r.getOrThrow()));
    }

}
