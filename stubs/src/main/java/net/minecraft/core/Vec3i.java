// Stand-in for Minecraft's Vec3i: an integer 3D vector.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int get(Direction.Axis axis) {
        return axis.choose(x, y, z);
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    /**
     * Always builds a new Vec3i, while Minecraft's version returns this same instance when all
     * three offsets are zero.
     */
    public Vec3i offset(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    /**
     * Always builds a new Vec3i, while Minecraft's version returns this instance when k is 1.
     */
    public Vec3i multiply(int k) {
        return new Vec3i(x * k, y * k, z * k);
    }

    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double distSqr(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Vec3 p) {
        return distToCenterSqr(p.x, p.y, p.z);
    }

    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
