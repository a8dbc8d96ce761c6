// Stand-in for NeoForge's DatapackBuiltinEntriesProvider: runs the datapack registry bootstraps and offers the registries with them.
package net.neoforged.neoforge.common.data;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final RegistrySetBuilder datapackEntriesBuilder;
    private final Set<String> modIds;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
            RegistrySetBuilder datapackEntriesBuilder, Set<String> modIds) {
        this.registries = registries;
        this.datapackEntriesBuilder = datapackEntriesBuilder;
        this.modIds = modIds;
    }

    /** The registries with the bootstrapped entries registered into them. */
    public CompletableFuture<HolderLookup.Provider> getRegistryProvider() {
        return registries.thenApply(lookup -> {
            BootstrapRunner.run(datapackEntriesBuilder, modIds);
            return lookup;
        });
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        return getRegistryProvider();
    }

    @Override
    public String getName() {
        return "Registries: " + String.join(", ", modIds);
    }
}
