// Stand-in for Sable's sub-level: a physics structure whose blocks sit in a plot of its level, placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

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
        AABB plotBox = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
        return new BoundingBox3d(SubLevelCollisions.around(plotBox, p::transformPosition));
    }
}
