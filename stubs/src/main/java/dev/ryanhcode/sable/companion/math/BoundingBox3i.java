// Stand-in for Sable's block box; max corners are inclusive, EMPTY is inverted.
package dev.ryanhcode.sable.companion.math;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    public static final BoundingBox3i EMPTY = new BoundingBox3i(0, 0, 0, -1, -1, -1);

    @Nullable
    public static BoundingBox3i from(Iterable<? extends Vec3i> positions) {
        BoundingBox3i box = null;
        for (Vec3i p : positions) {
            box = box == null ? new BoundingBox3i(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ())
                    : new BoundingBox3i(Math.min(box.minX, p.getX()), Math.min(box.minY, p.getY()),
                            Math.min(box.minZ, p.getZ()), Math.max(box.maxX, p.getX()),
                            Math.max(box.maxY, p.getY()), Math.max(box.maxZ, p.getZ()));
        }
        return box;
    }

    public BoundingBox3i expand(int x, int y, int z) {
        return new BoundingBox3i(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }
}
