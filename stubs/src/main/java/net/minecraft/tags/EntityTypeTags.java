// Stand-in for Minecraft's EntityTypeTags: the vanilla tag keys of the entity type registry the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> AQUATIC = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("aquatic"));
}
