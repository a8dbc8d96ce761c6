// Stand-in helper: runs datapack registry bootstraps, registering their entries into the shared registries.
package net.neoforged.neoforge.common.data;

import java.util.LinkedHashMap;
import java.util.Map;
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

    /** Registers the entries and returns them, in registration order. */
    static Map<ResourceKey<?>, Object> run(RegistrySetBuilder builder, Set<String> modIds) {
        Map<ResourceKey<?>, Object> registered = new LinkedHashMap<>();
        for (RegistrySetBuilder.Entry<?> entry : builder.entries()) runOne(entry, modIds, registered);
        return registered;
    }

    private static <T> void runOne(RegistrySetBuilder.Entry<T> entry, Set<String> modIds, Map<ResourceKey<?>, Object> registered) {
        // Entries are registered into the game's built-in registries, which this process shares,
        // instead of into a separate registry set built from the builder as NeoForge does.
        Registry<T> registry = BuiltInRegistries.registry(entry.key());
        entry.bootstrap().run(new BootstrapContext<T>() {
            @Override
            public Holder.Reference<T> register(ResourceKey<T> key, T value) {
                // Keys outside modIds throw here; NeoForge's DatapackBuiltinEntriesProvider does
                // not throw for them and leaves such entries out of what it writes.
                if (!modIds.contains(key.location().getNamespace())) throw new IllegalArgumentException("Not one of " + modIds + ": " + key);
                registered.put(key, value);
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
