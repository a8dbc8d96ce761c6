// Stand-in for Sable's server sub-level: a rigid body with mass and velocities, moved a step each game tick when its pose is read.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevel extends SubLevel {
    private static final double DT = 0.05;
    private static final double DAMPING = 0.95;
    private static final int MAX_STEPS = 200;

    private final MassTracker massTracker = new MassTracker(this);
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private long lastTick = Long.MIN_VALUE;
    private boolean asleep = true;

    public ServerSubLevel(ServerLevel level, SubLevelPlot plot, Pose3d pose) {
        super(level, plot, pose);
    }

    public MassTracker getSelfMassTracker() {
        return massTracker;
    }

    public MassData getMassTracker() {
        return massTracker;
    }

    /** Linear velocity in blocks a second, world frame. */
    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    /** Angular velocity in radians a second about the centre of mass, world frame. */
    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    public void wakeUp() {
        logicalPose();
        asleep = false;
    }

    @Override
    public Pose3d logicalPose() {
        long now = getLevel().getGameTime();
        if (lastTick == Long.MIN_VALUE || now < lastTick) {
            lastTick = now;
        }
        if (asleep || isRemoved()) {
            lastTick = now;
            return pose;
        }
        long steps = Math.min(MAX_STEPS, now - lastTick);
        lastTick = now;
        if (steps > 0) {
            Vector3dc com = massTracker.getCenterOfMass();
            if (com != null) {
                recenter(com);
            }
            for (long i = 0; i < steps && !asleep; i++) {
                step();
            }
        }
        return pose;
    }

    /** Moves the pose's rotation point to {@code local} without moving the body. */
    public void recenter(Vector3dc local) {
        Vec3 world = pose.transformPosition(new Vec3(local.x(), local.y(), local.z()));
        pose.rotationPoint().set(local);
        pose.position().set(world.x, world.y, world.z);
    }

    private void step() {
        pose.position().fma(DT, linearVelocity);
        double angle = angularVelocity.length() * DT;
        if (angle > 1.0e-12) {
            Vector3d axis = new Vector3d(angularVelocity).normalize();
            pose.orientation().premul(new Quaterniond().rotationAxis(angle, axis.x, axis.y, axis.z)).normalize();
        }
        linearVelocity.mul(DAMPING);
        angularVelocity.mul(DAMPING);
        if (linearVelocity.lengthSquared() < 1.0e-6 && angularVelocity.lengthSquared() < 1.0e-6) {
            linearVelocity.zero();
            angularVelocity.zero();
            asleep = true;
        }
    }

    /** World velocity of the body at a point given in the plot's frame. */
    public Vec3 velocityAt(Vec3 local) {
        Pose3d p = logicalPose();
        Vector3dc com = massTracker.getCenterOfMass();
        Vec3 world = p.transformPosition(local);
        Vec3 c = com == null ? world : p.transformPosition(new Vec3(com.x(), com.y(), com.z()));
        Vector3d v = new Vector3d(world.x - c.x, world.y - c.y, world.z - c.z);
        new Vector3d(angularVelocity).cross(v, v).add(linearVelocity);
        return new Vec3(v.x, v.y, v.z);
    }
}
