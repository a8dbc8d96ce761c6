// Stand-in for Minecraft's BuiltinDimensionTypes: the keys of the host's dimension types.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only overworld and the_nether; Minecraft adds end and overworld_caves.
 */
public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<DimensionType> NETHER = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("the_nether"));

    private BuiltinDimensionTypes() {}
}
