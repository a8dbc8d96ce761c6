// Stand-in for Minecraft's Frustum: the view volume, tested against boxes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public boolean isVisible(AABB box) {
        // Tests the box as given; Minecraft first subtracts the camera position set by prepare.
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX,
                (float) box.maxY, (float) box.maxZ);
    }
}
