// Stand-in for Sable's pose: world = orientation * (local - rotationPoint) + position.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
    }

    public Vector3d position() {
        return position;
    }

    public Quaterniond orientation() {
        return orientation;
    }

    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        Vector3d v = orientation.transform(new Vector3d(local.x, local.y, local.z).sub(rotationPoint)).add(position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = orientation.transformInverse(new Vector3d(world.x, world.y, world.z).sub(position)).add(rotationPoint);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformNormal(Vec3 local) {
        Vector3d v = orientation.transform(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformNormalInverse(Vec3 world) {
        Vector3d v = orientation.transformInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
