// Stand-in for Minecraft's Camera: eye position and rotation of the viewer, with the third-person boom (4 blocks times the entity's scale, as CalculateDetachedCameraDistanceEvent leaves it; not clipped by blocks).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private static final float BOOM = 4.0F;

    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private Entity entity;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                      float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        // Eye height is taken from the entity at once; Minecraft's camera eases it between ticks.
        setPosition(entity.getEyePosition(partialTick));
        // No sleeping branch follows: Minecraft's camera turns a sleeping entity's view to its bed
        // and lifts it slightly when not detached.
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0F;
            move(-NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(this, BOOM * scale)).getDistance(), 0.0F, 0.0F);
        }
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + offset.x, position.y + offset.y, position.z + offset.z));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean isDetached() {
        return detached;
    }

    public Entity getEntity() {
        return entity;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}
