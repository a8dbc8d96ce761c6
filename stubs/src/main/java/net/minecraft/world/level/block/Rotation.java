// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * Turns horizontal directions by quarter steps; up and down stay unchanged.
 */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final Direction[] RING = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public Direction rotate(Direction dir) {
        for (int i = 0; i < 4; i++) if (RING[i] == dir) return RING[(i + ordinal()) % 4];
        return dir;
    }

    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(4)]; }
}
