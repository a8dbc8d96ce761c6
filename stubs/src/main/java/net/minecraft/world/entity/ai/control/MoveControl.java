// Stand-in for Minecraft's MoveControl: turns a wanted position or strafe into the mob's motion.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;
    private float strafeForwards;
    private float strafeRight;
    private boolean strafing;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
        strafing = false;
    }

    public void strafe(float forwards, float right) {
        strafing = true;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }


    /**
     * This writes the velocity and yaw directly, whereas Minecraft's MoveControl sets the mob's
     * forward and strafe inputs and speed, and turns it at most 90 degrees a tick.
     */
    public void tick() {
        double speed = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        Vec3 d = mob.getDeltaMovement();
        if (strafing) {
            float yaw = (float) Math.toRadians(mob.getYRot());
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            double mx = (fx * strafeForwards - fz * strafeRight) * speed;
            double mz = (fz * strafeForwards + fx * strafeRight) * speed;
            mob.setDeltaMovement(mx, d.y, mz);
            strafing = false;
        } else if (hasWanted) {
            hasWanted = false;
            Vec3 to = new Vec3(wantedX - mob.getX(), 0, wantedZ - mob.getZ());
            if (to.lengthSqr() < 1.0E-7 || speed == 0) {
                return;
            }
            mob.setYRot((float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90.0F);
            Vec3 v = to.normalize().scale(speed);
            mob.setDeltaMovement(v.x, d.y, v.z);
            if (wantedY > mob.getY() + 0.5 && mob.horizontalCollision) {
                mob.setJumping(true);
            }
        }
    }
}
