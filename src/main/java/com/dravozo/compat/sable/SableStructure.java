/*
 * Wraps one Sable sub-level as a PhysicsStructure, converting between the world frame and the
 * sub-level's local frame through its logical pose. Mass, center of mass and impulses rely on
 * server sub-level data, so on a client sub-level they return 0, return null or do nothing.
 * Velocity and impulse queries take world-space arguments and convert them to local space before
 * calling Sable.
 */
package com.dravozo.compat.sable;

import com.dravozo.core.physics.PhysicsStructure;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** The bridge's {@link PhysicsStructure} handle: a thin wrapper over one Sable sub-level. */
record SableStructure(SubLevel subLevel) implements PhysicsStructure {

    @Override
    public UUID id() {
        return subLevel.getUniqueId();
    }

    @Override
    public Level level() {
        return subLevel.getLevel();
    }

    @Override
    public boolean isValid() {
        return !subLevel.isRemoved();
    }

    @Override
    public double mass() {
        // A non-server sub-level reports 0. A missing tracker also gives 0, and a negative tracked
        // mass is clamped up to 0.
        if (!(subLevel instanceof ServerSubLevel server)) {
            return 0;
        }
        MassData mass = server.getMassTracker();
        return mass == null ? 0 : Math.max(0, mass.getMass());
    }

    @Override
    public Vec3 toWorld(Vec3 local) {
        // Positions use the logical pose, so the rendered position between ticks can differ from
        // this value.
        return subLevel.logicalPose().transformPosition(local);
    }

    @Override
    public Vec3 toLocal(Vec3 world) {
        return subLevel.logicalPose().transformPositionInverse(world);
    }

    @Override
    public Vec3 dirToWorld(Vec3 localDir) {
        return subLevel.logicalPose().transformNormal(localDir);
    }

    @Override
    public Vec3 dirToLocal(Vec3 worldDir) {
        // Directions go through the normal transform, unlike toLocal, which is used for points.
        return subLevel.logicalPose().transformNormalInverse(worldDir);
    }

    @Override
    public Vec3 velocityAt(Vec3 world) {
        // The velocity query takes the point in the sub-level's local frame.
        return Sable.HELPER.getVelocity(subLevel.getLevel(), subLevel, toLocal(world));
    }

    @Nullable
    @Override
    public AABB localBounds() {
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        // A null, EMPTY or inverted box yields null. Otherwise an inclusive block range of 0..2
        // becomes the AABB 0..3, which is three units for three blocks.
        if (b == null || b == BoundingBox3i.EMPTY || b.maxX() < b.minX()
                || b.maxY() < b.minY() || b.maxZ() < b.minZ()) {
            return null;
        }
        // Sable's plot AABB is min-corner..max-corner *inclusive*; AABB's max corner is exclusive.
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }

    @Override
    public AABB worldBounds() {
        // The world box already holds doubles, so its max corner is copied unchanged with no +1.
        BoundingBox3dc b = subLevel.boundingBox();
        return new AABB(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ());
    }

    @Nullable
    @Override
    public Vec3 centerOfMassWorld() {
        // Null when the sub-level is not a server sub-level or has no tracker. The center of mass
        // is stored in local space and moved into the world through toWorld.
        if (!(subLevel instanceof ServerSubLevel server) || server.getMassTracker() == null) {
            return null;
        }
        Vector3dc com = server.getMassTracker().getCenterOfMass();
        return com == null ? null : toWorld(new Vec3(com.x(), com.y(), com.z()));
    }

    @Override
    public void applyImpulse(Vec3 worldPoint, Vec3 worldImpulse) {
        // A client or removed sub-level, or a missing or invalid body handle, makes this call do
        // nothing.
        if (!(subLevel instanceof ServerSubLevel server) || subLevel.isRemoved()) {
            return;
        }
        RigidBodyHandle body = RigidBodyHandle.of(server);
        if (body == null || !body.isValid()) {
            return;
        }
        // The point goes through the position transform, while the impulse goes through
        // dirToLocal, the direction transform.
        body.applyImpulseAtPoint(toLocal(worldPoint), dirToLocal(worldImpulse));
    }

    @Override
    public void addVelocity(Vec3 linear, Vec3 spin) {
        // The owning level must also be a ServerLevel, because the physics pipeline is reached
        // through that level's container.
        if (!(subLevel instanceof ServerSubLevel server) || subLevel.isRemoved()
                || !(subLevel.getLevel() instanceof ServerLevel level)) {
            return;
        }
        RigidBodyHandle body = RigidBodyHandle.of(server);
        if (body == null || !body.isValid()) {
            return;
        }
        // The body is woken through the pipeline before the velocity is added. Unlike
        // applyImpulse, the linear and spin vectors are passed on with no frame conversion.
        SubLevelContainer.getContainer(level).physicsSystem().getPipeline().wakeUp(server);
        body.addLinearAndAngularVelocity(
                new Vector3d(linear.x, linear.y, linear.z),
                new Vector3d(spin.x, spin.y, spin.z));
    }
}
