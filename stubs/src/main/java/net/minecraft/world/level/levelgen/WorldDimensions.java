// Stand-in for Minecraft's WorldDimensions: the levels a new world is made of, each with its dimension type.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record WorldDimensions(Map<ResourceKey<Level>, Holder<DimensionType>> levels) {
}
