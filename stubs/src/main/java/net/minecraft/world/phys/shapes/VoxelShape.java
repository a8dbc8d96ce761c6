// Stand-in for Minecraft's VoxelShape: a block-local shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB b = boxes.get(0);
        for (AABB o : boxes) {
            b = b.minmax(o);
        }
        return b;
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    /**
     * Gives back this same shape, whereas Minecraft's optimize builds a new shape with its boxes
     * merged.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }
}
