// Stand-in for Minecraft's ChunkPos: the column of 16x16 blocks a position falls in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public int getMiddleBlockX() { return (x << 4) + 8; }

    public int getMiddleBlockZ() { return (z << 4) + 8; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Here 31 * x + z, unlike the game's own hash of both.
     */
    @Override
    public int hashCode() { return 31 * x + z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
