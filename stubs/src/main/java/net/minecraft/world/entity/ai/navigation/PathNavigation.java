// Stand-in for Minecraft's PathNavigation: steers a mob straight towards a wanted point.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private Entity follow;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * No path is planned and this always returns true, whereas Minecraft's moveTo returns false
     * when no path to the point is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.follow = null;
        this.speed = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.follow = entity;
        this.target = entity.position();
        this.speed = speed;
        return true;
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
        follow = null;
    }

    public void tick() {
        if (follow != null) {
            target = follow.isAlive() ? follow.position() : null;
        }
        if (target == null) {
            return;
        }
        if (mob.position().subtract(target).horizontalDistanceSqr() < 0.25) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
}
