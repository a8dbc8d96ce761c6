// Stand-in for Minecraft's EntityDimensions: width, height and eye height of an entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/**
 * Unlike Minecraft's record, this one carries no attachment points, only width, height, eye height
 * and the fixed flag.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }

    public AABB makeBoundingBox(net.minecraft.world.phys.Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
