// Stand-in for Sable's sub-level: a physics structure whose blocks sit in a plot of its level, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class SubLevel {
    private final UUID id = UUID.randomUUID();
    private final Level level;
    private final SubLevelPlot plot;
    protected final Pose3d pose;
    private boolean removed;

    protected SubLevel(Level level, SubLevelPlot plot, Pose3d pose) {
        this.level = level;
        this.plot = plot;
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Level getLevel() {
        return level;
    }

    public SubLevelPlot getPlot() {
        return plot;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public BoundingBox3dc boundingBox() {
        Pose3d p = logicalPose();
        BoundingBox3ic b = plot.getBoundingBox();
        if (b.maxX() < b.minX()) {
            return new BoundingBox3d(p.position().x, p.position().y, p.position().z,
                    p.position().x, p.position().y, p.position().z);
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 8; i++) {
            Vec3 c = p.transformPosition(new Vec3((i & 1) == 0 ? b.minX() : b.maxX() + 1,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1));
            double[] v = {c.x, c.y, c.z};
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], v[a]);
                max[a] = Math.max(max[a], v[a]);
            }
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
