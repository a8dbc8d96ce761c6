// Stand-in helper: runs datapack registry bootstraps, registering their entries into the shared registries.
package net.neoforged.neoforge.common.data;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

final class BootstrapRunner {
    private BootstrapRunner() {}

    static void run(RegistrySetBuilder builder, Set<String> modIds) {
        for (RegistrySetBuilder.Entry<?> entry : builder.entries()) runOne(entry, modIds);
    }

    private static <T> void runOne(RegistrySetBuilder.Entry<T> entry, Set<String> modIds) {
        Registry<T> registry = BuiltInRegistries.registry(entry.key());
        entry.bootstrap().run(new BootstrapContext<T>() {
            @Override
            public Holder.Reference<T> register(ResourceKey<T> key, T value) {
                if (!modIds.contains(key.location().getNamespace())) throw new IllegalArgumentException("Not one of " + modIds + ": " + key);
                return registry.register(key, value);
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> key) {
                return ((Registry<S>) BuiltInRegistries.registry((ResourceKey) key)).asLookup();
            }
        });
    }
}
