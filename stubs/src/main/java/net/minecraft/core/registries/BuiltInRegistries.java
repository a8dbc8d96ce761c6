// Stand-in for Minecraft's BuiltInRegistries: one shared registry per registry key, filled by the registration pass.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    /**
     * Any key gets a fresh empty registry on first request here, while the real class holds only
     * the registries made during its bootstrap.
     */
    public static final Registry<Item> ITEM = registry(Registries.ITEM);
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE);

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key.location(), l -> new MappedRegistry<>(key));
    }
}
