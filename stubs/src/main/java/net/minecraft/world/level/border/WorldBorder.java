// Stand-in for Minecraft's WorldBorder: the square edge of the world.
package net.minecraft.world.level.border;


public class WorldBorder {
    /**
     * The center stays at 0, 0 here; Minecraft's border can move and resize.
     */
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    public double getMinX() { return centerX - size / 2; }

    public double getMaxX() { return centerX + size / 2; }

    public double getMinZ() { return centerZ - size / 2; }

    public double getMaxZ() { return centerZ + size / 2; }

    public double getSize() { return size; }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
}
