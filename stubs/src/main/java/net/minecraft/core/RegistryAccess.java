// Stand-in for Minecraft's RegistryAccess: all registries of a world, reached by registry key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    Frozen BUILTIN = new Frozen() {
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of((Registry<E>) BuiltInRegistries.registry((ResourceKey) key));
        }
    };

    interface Frozen extends RegistryAccess {
    }
}
