// Stand-in for Sable's rigid body handle: impulses and velocities change the sub-level's stored motion.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return new RigidBodyHandle(body);
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    /** Point and impulse in the plot's frame. */
    public void applyImpulseAtPoint(Vec3 point, Vec3 impulse) {
        double mass = body.getSelfMassTracker().getMass();
        Vector3dc com = body.getSelfMassTracker().getCenterOfMass();
        if (!isValid() || mass <= 0 || com == null) {
            return;
        }
        Pose3d pose = body.logicalPose();
        Vector3d j = new Vector3d(impulse.x, impulse.y, impulse.z);
        Vector3d torque = new Vector3d(point.x, point.y, point.z).sub(com).cross(j);
        pose.orientation().transform(j);
        pose.orientation().transform(torque);
        body.linearVelocity().fma(1.0 / mass, j);
        double inertia = body.getSelfMassTracker().getInertia();
        if (inertia > 0) {
            body.angularVelocity().fma(1.0 / inertia, torque);
        }
        body.wakeUp();
    }

    /** Both in the world frame. */
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        if (!isValid()) {
            return;
        }
        body.logicalPose();
        body.linearVelocity().add(linear);
        body.angularVelocity().add(angular);
        body.wakeUp();
    }
}
