// Stand-in for Sable's mass tracker: one mass unit a non-air block, summed over the sub-level's plot.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MassTracker implements MassData {
    public static final double BLOCK_MASS = 1.0;

    private final SubLevel subLevel;

    public MassTracker(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    private double[] scan() {
        // {mass, sum x, sum y, sum z, sum |p|^2} over block centres
        double[] s = new double[5];
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    if (subLevel.getLevel().getBlockState(m.set(x, y, z)).isAir()) {
                        continue;
                    }
                    double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
                    s[0] += BLOCK_MASS;
                    s[1] += BLOCK_MASS * cx;
                    s[2] += BLOCK_MASS * cy;
                    s[3] += BLOCK_MASS * cz;
                    s[4] += BLOCK_MASS * (cx * cx + cy * cy + cz * cz);
                }
            }
        }
        return s;
    }

    @Override
    public double getMass() {
        return scan()[0];
    }

    @Nullable
    @Override
    public Vector3dc getCenterOfMass() {
        double[] s = scan();
        return s[0] <= 0 ? null : new Vector3d(s[1] / s[0], s[2] / s[0], s[3] / s[0]);
    }

    /** Scalar moment of inertia about the centre of mass, each block a unit cube. */
    public double getInertia() {
        double[] s = scan();
        if (s[0] <= 0) {
            return 0;
        }
        double spread = s[4] - (s[1] * s[1] + s[2] * s[2] + s[3] * s[3]) / s[0];
        return 2.0 / 3.0 * spread + s[0] / 6.0;
    }
}
