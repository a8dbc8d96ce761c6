// Stand-in glue between the deferred registers and the host's registries: lookup, insertion, aliases.
package net.neoforged.neoforge.registries;

import java.lang.reflect.Method;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.LoggerFactory;

final class RegistryBridge {
    private RegistryBridge() {}

    static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        return BuiltInRegistries.registry(key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Registry<?> lookup(ResourceKey<? extends Registry<?>> key) {
        return BuiltInRegistries.registry((ResourceKey) key);
    }

    static <T> void register(Registry<T> registry, ResourceLocation id, T value) {
        Registry.register(registry, id, value);
    }

    /** Old ids resolve to new entries where the registry offers addAlias(from, to). */
    static void alias(Registry<?> registry, ResourceLocation from, ResourceLocation to) {
        try {
            Method m = registry.getClass().getMethod("addAlias", ResourceLocation.class, ResourceLocation.class);
            m.invoke(registry, from, to);
        } catch (ReflectiveOperationException e) {
            LoggerFactory.getLogger(RegistryBridge.class).warn("Registry {} takes no aliases; {} stays unresolved", registry.key().location(), from);
        }
    }
}
