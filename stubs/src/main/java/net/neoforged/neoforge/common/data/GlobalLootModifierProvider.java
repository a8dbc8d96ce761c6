// Stand-in for NeoForge's GlobalLootModifierProvider: writes loot modifier JSONs and the global_loot_modifiers list.
package net.neoforged.neoforge.common.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class GlobalLootModifierProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final String modid;
    private final Map<String, IGlobalLootModifier> toSerialize = new LinkedHashMap<>();

    public GlobalLootModifierProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries, String modid) {
        this.output = output;
        this.registries = registries;
        this.modid = modid;
    }

    protected abstract void start();

    protected void add(String modifier, IGlobalLootModifier instance) {
        toSerialize.put(modifier, instance);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenAccept(lookup -> {
            toSerialize.clear();
            start();
            Path dir = output.getOutputFolder().resolve("data/" + modid + "/loot_modifiers");
            JsonArray entries = new JsonArray();
            toSerialize.forEach((name, modifier) -> {
                // Files are written straight to disk with Files, and the CachedOutput is not used;
                // NeoForge saves through the cache like other data providers.
                write(dir.resolve(name + ".json"), encode(modifier));
                entries.add(ResourceLocation.fromNamespaceAndPath(modid, name).toString());
            });
            JsonObject list = new JsonObject();
            // replace is always false here; NeoForge lets a subclass set it to true through its
            // replacing method.
            list.addProperty("replace", false);
            list.add("entries", entries);
            write(output.getOutputFolder().resolve("data/neoforge/loot_modifiers/global_loot_modifiers.json"), list);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends IGlobalLootModifier> JsonElement encode(IGlobalLootModifier modifier) {
        MapCodec<T> codec = (MapCodec<T>) modifier.codec();
        JsonObject json = codec.codec().encodeStart(JsonOps.INSTANCE, (T) modifier).getOrThrow().getAsJsonObject();
        ResourceLocation type = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getKey(codec);
        JsonObject out = new JsonObject();
        out.addProperty("type", String.valueOf(type));
        json.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    private static void write(Path path, JsonElement json) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return "Global Loot Modifiers: " + modid;
    }
}
