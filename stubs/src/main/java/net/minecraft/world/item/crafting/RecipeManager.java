// Stand-in for Minecraft's RecipeManager: all recipes by id, read from data/<ns>/recipe/*.json on the classpath, and the lookup of a matching recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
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
            scanClasspath().forEach((id, json) -> fromJson(id, json).ifPresent(h -> byId.put(id, h)));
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
        if (!(json instanceof JsonObject obj) || !obj.has("type")) return Optional.empty();
        ResourceLocation type = ResourceLocation.parse(obj.get("type").getAsString());
        RecipeSerializer<?> serializer = switch (type.toString()) {
            case "minecraft:crafting_shaped" -> RecipeSerializer.SHAPED_RECIPE;
            case "minecraft:crafting_shapeless" -> RecipeSerializer.SHAPELESS_RECIPE;
            default -> ((Registry<RecipeSerializer<?>>) (Registry<?>) BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER)).get(type);
        };
        if (serializer == null) return Optional.empty();
        DataResult<? extends Recipe<?>> r = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
        if (r.isError()) {
            LOGGER.error("Parsing error loading recipe {}: {}", id, r.errorMessage().orElse(""));
            return Optional.empty();
        }
        return Optional.of(new RecipeHolder<>(id, r.getOrThrow()));
    }

    /** Every data/<namespace>/recipe/**.json on the classpath, by recipe id. */
    private static Map<ResourceLocation, JsonElement> scanClasspath() {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path data;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    data = fs.getPath("data");
                } else {
                    data = Path.of(uri);
                }
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve("recipe");
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                                String rel = dir.relativize(f).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                    rel.substring(0, rel.length() - 5));
                                try (InputStream in = Files.newInputStream(f)) {
                                    out.put(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                                } catch (RuntimeException e) {
                                    LOGGER.error("Couldn't parse recipe {}", id, e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            LOGGER.error("Couldn't list recipes", e);
        }
        return out;
    }
}
