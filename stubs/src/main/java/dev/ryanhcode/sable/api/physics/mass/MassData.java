// Stand-in for Sable's mass data of a body: mass and centre of mass in the plot's frame.
package dev.ryanhcode.sable.api.physics.mass;

import javax.annotation.Nullable;

import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    @Nullable
    Vector3dc getCenterOfMass();
}
