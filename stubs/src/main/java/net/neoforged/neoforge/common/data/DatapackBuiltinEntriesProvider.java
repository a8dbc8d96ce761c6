// Stand-in for NeoForge's DatapackBuiltinEntriesProvider: runs the datapack registry bootstraps, offers the registries with them and writes each entry as data/<ns>/<registry>/<id>.json.
package net.neoforged.neoforge.common.data;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    /**
     * Only damage types have a codec in this stub, so an entry from any other registry makes run
     * throw; NeoForge writes entries of every datapack registry.
     */
    private static final Map<ResourceLocation, Codec<?>> CODECS = Map.of(Registries.DAMAGE_TYPE.location(), DamageType.CODEC);

    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final CompletableFuture<Map<ResourceKey<?>, Object>> entries;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
            RegistrySetBuilder datapackEntriesBuilder, Set<String> modIds) {
        this.output = output;
        this.entries = registries.thenApply(lookup -> BootstrapRunner.run(datapackEntriesBuilder, modIds));
        // The lookup handed out is the same one passed in, completed after the bootstraps have
        // run; NeoForge builds a new lookup with the bootstrapped entries patched in.
        this.registries = entries.thenCompose(e -> registries);
    }

    /** The registries with the bootstrapped entries registered into them. */
    public CompletableFuture<HolderLookup.Provider> getRegistryProvider() {
        return registries;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompletableFuture<?> run(CachedOutput cache) {
        return entries.thenCompose(map -> {
            List<CompletableFuture<?>> writes = new ArrayList<>();
            map.forEach((key, value) -> {
                Codec codec = CODECS.get(key.registry());
                if (codec == null) throw new IllegalStateException("No codec for registry " + key.registry());
                PackOutput.PathProvider path = output.createPathProvider(PackOutput.Target.DATA_PACK, key.registry().getPath());
                writes.add(DataProvider.saveStable(cache, (JsonElement) codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(), path.json(key.location())));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Registries";
    }
}
