// Stand-in for Minecraft's Mirror: mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation getRotation(Direction dir) {
        boolean northSouth = dir == Direction.NORTH || dir == Direction.SOUTH;
        boolean eastWest = dir == Direction.EAST || dir == Direction.WEST;
        return (this == LEFT_RIGHT && northSouth) || (this == FRONT_BACK && eastWest) ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
