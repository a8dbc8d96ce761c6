// Stand-in for Minecraft's WorldGenLevel: the level handed to world generation.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long getSeed() { return 0L; }
}
