// Stand-in for the Sable physics mod's entry point: HELPER answers which sub-level holds a position and how it moves.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Sable {
    public static final Helper HELPER = new Helper();

    public static final class Helper {
        @Nullable
        private static SubLevel find(Level level, double x, double z) {
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s.getPlot().contains(x, z)) {
                    return s;
                }
            }
            return null;
        }

        @Nullable
        public SubLevel getContaining(Level level, Vec3i pos) {
            return find(level, pos.getX() + 0.5, pos.getZ() + 0.5);
        }

        @Nullable
        public SubLevel getContaining(Level level, Vec3 pos) {
            return find(level, pos.x, pos.z);
        }

        public List<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
            List<SubLevel> out = new ArrayList<>();
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s.boundingBox().intersects(box)) {
                    out.add(s);
                }
            }
            return out;
        }

        /** The sub-level whose plot holds the entity, else the one holding its vehicle. */
        @Nullable
        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            SubLevel s = getContaining(entity.level(), entity.position());
            Entity vehicle = entity.getVehicle();
            return s != null || vehicle == null ? s : getContaining(vehicle.level(), vehicle.position());
        }

        public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
            SubLevel s = getContaining(level, pos);
            return s == null ? pos : s.logicalPose().transformPosition(pos);
        }

        /** World velocity in blocks a second at a point given in the sub-level's plot frame. */
        public Vec3 getVelocity(Level level, SubLevel subLevel, Vec3 local) {
            return subLevel instanceof ServerSubLevel server ? server.velocityAt(local) : Vec3.ZERO;
        }
    }

    private Sable() {
    }
}
