// Stand-in for Minecraft's WorldOptions: a new world's seed, structure and bonus chest switches.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
