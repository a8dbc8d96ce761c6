// Stand-in for Minecraft's ChunkGenerator: a flat generator whose ground top and sea level are fixed.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final int baseHeight;
    private final int seaLevel;

    public ChunkGenerator(int baseHeight, int seaLevel) {
        this.baseHeight = baseHeight;
        this.seaLevel = seaLevel;
    }

    public ChunkGenerator() { this(0, -64); }

    /**
     * Ignores every argument and returns the fixed height, whereas Minecraft's generators compute
     * it for each column.
     */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return baseHeight; }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getBaseHeight(x, z, type, level, random) - 1;
    }

    public int getSeaLevel() { return seaLevel; }
}
