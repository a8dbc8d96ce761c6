// Stand-in for Minecraft's WorldPreset: a world type (such as flat) and the levels a world of it is made of.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(Map<ResourceKey<Level>, Holder<DimensionType>> levels) {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(levels); }
}
