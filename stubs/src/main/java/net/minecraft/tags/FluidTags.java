// Stand-in for Minecraft's FluidTags: the vanilla tag keys of the Fluid registry the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("lava"));
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("water"));
}
