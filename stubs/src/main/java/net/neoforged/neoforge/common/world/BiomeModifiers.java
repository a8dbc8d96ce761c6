// Stand-in for NeoForge's biome modifiers: data/<ns>/neoforge/biome_modifier/*.json adding spawns to the biomes they name (the flat world generates no features).
package net.neoforged.neoforge.common.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.DataFiles;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class BiomeModifiers {
    private record Modifier(TagKey<Biome> biomes, List<MobSpawnSettings.SpawnerData> spawns) {}

    private static List<Modifier> modifiers;

    private BiomeModifiers() {}

    private static synchronized List<Modifier> modifiers() {
        if (modifiers == null) {
            modifiers = new ArrayList<>();
            DataFiles.scan("neoforge/biome_modifier").values().forEach(json -> modifiers.add(read(json.getAsJsonObject())));
        }
        return modifiers;
    }

    private static Modifier read(JsonObject json) {
        List<MobSpawnSettings.SpawnerData> spawns = new ArrayList<>();
        // Other modifier types are kept with no spawns; NeoForge also applies its removal and
        // feature types.
        if (json.get("type").getAsString().equals("neoforge:add_spawns")) {
            for (JsonElement e : json.getAsJsonArray("spawners")) {
                JsonObject o = e.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(o.get("type").getAsString()));
                if (type != null) spawns.add(new MobSpawnSettings.SpawnerData(type, o.get("weight").getAsInt(),
                        o.get("minCount").getAsInt(), o.get("maxCount").getAsInt()));
            }
        }
        // Biomes are read only as a tag reference with its first character dropped; NeoForge also
        // takes a biome id or list.
        String tag = json.get("biomes").getAsString().substring(1);
        return new Modifier(TagKey.create(Registries.BIOME, ResourceLocation.parse(tag)), spawns);
    }

    /** The spawns of a category that the modifiers add to the biome. */
    public static List<MobSpawnSettings.SpawnerData> spawns(Holder<Biome> biome, MobCategory category) {
        List<MobSpawnSettings.SpawnerData> out = new ArrayList<>();
        for (Modifier m : modifiers()) {
            if (!biome.is(m.biomes())) continue;
            for (MobSpawnSettings.SpawnerData s : m.spawns()) if (s.type().getCategory() == category) out.add(s);
        }
        return out;
    }
}
