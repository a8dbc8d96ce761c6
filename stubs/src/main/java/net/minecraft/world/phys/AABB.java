// Stand-in for Minecraft's AABB: an axis-aligned double box.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }


    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }

    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double d) {
        return inflate(d, d, d);
    }

    public AABB deflate(double d) {
        return inflate(-d);
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(BlockPos p) {
        return move(p.getX(), p.getY(), p.getZ());
    }

    public double min(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public AABB move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }

    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Slab test: the first point where the segment from..to enters the box, or the start if it starts inside. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = {0, 1};
        if (!slab(from.x, to.x - from.x, minX, maxX, t) || !slab(from.y, to.y - from.y, minY, maxY, t)
                || !slab(from.z, to.z - from.z, minZ, maxZ, t)) {
            return Optional.empty();
        }
        // A segment that starts inside returns its start here, while Minecraft's clip only counts
        // faces entered ahead of the start and gives empty then.
        return Optional.of(from.add(to.subtract(from).scale(t[0])));
    }

    static boolean slab(double o, double d, double lo, double hi, double[] t) {
        if (Math.abs(d) < 1.0E-12) {
            return o >= lo && o <= hi;
        }
        double a = (lo - o) / d, b = (hi - o) / d;
        t[0] = Math.max(t[0], Math.min(a, b));
        t[1] = Math.min(t[1], Math.max(a, b));
        return t[0] <= t[1];
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so 0.0 and -0.0 match and NaN never does, unlike Minecraft's equals,
        // which uses Double.compare.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
