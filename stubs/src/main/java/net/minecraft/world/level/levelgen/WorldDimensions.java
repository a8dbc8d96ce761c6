// Stand-in for Minecraft's WorldDimensions: the dimensions a new world is made of, by preset name.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {
}
