// Stand-in for Minecraft's DimensionType: the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
}
