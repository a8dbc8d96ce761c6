// Stand-in helper for the server's data pack reading: every data/<ns>/<kind>/**.json on the classpath by id, and the damage types and structures from it.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class DataFiles {
    private DataFiles() {}

    public static Map<ResourceLocation, JsonElement> scan(String kind) {
        Map<ResourceLocation, JsonElement> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            for (URL url : Collections.list(DataFiles.class.getClassLoader().getResources("data"))) {
                try (Stream<Path> namespaces = Files.list(root(url.toURI()))) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(kind);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                                String rel = dir.relativize(f).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                        rel.substring(0, rel.length() - 5));
                                try (InputStream in = Files.newInputStream(f)) {
                                    out.put(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Registers every data/<ns>/damage_type/*.json into the damage type registry. */
    public static void loadDamageTypes() {
        // Damage types go into a built-in registry here, whereas Minecraft loads them from data
        // packs into a per-server registry.
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        scan("damage_type").forEach((id, json) -> Registry.register(registry, id, DamageType.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()));
    }

    /** Registers every data/<ns>/worldgen/structure/*.json, decoded by the codec of its structure type, into the structure registry. */
    @SuppressWarnings("unchecked")
    public static void loadStructures() {
        // Structures also go into a built-in registry here, unlike Minecraft, where they form a
        // data-driven registry loaded per server.
        Registry<Structure> registry = BuiltInRegistries.registry(Registries.STRUCTURE);
        Registry<StructureType<?>> types = BuiltInRegistries.registry(Registries.STRUCTURE_TYPE);
        scan("worldgen/structure").forEach((id, json) -> {
            StructureType<?> type = types.get(ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString()));
            if (type != null && !registry.containsKey(id)) Registry.register(registry, id, (Structure) type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        });
    }

    /** The spacing, in chunks, of the structure sets' placement of each structure. */
    public static Map<ResourceLocation, Integer> structureSpacing() {
        Map<ResourceLocation, Integer> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        scan("worldgen/structure_set").values().forEach(json -> {
            int spacing = json.getAsJsonObject().getAsJsonObject("placement").get("spacing").getAsInt();
            for (JsonElement e : json.getAsJsonObject().getAsJsonArray("structures"))
                out.put(ResourceLocation.parse(e.getAsJsonObject().get("structure").getAsString()), spacing);
        });
        return out;
    }

    private static Path root(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(uri);
        }
        return fs.getPath("data");
    }
}
