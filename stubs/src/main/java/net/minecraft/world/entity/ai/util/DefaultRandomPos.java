// Stand-in for Minecraft's DefaultRandomPos: random walk targets for a mob.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        double a = mob.getRandom().nextDouble() * Math.PI * 2;
        double r = mob.getRandom().nextDouble() * horizontal;
        return new Vec3(mob.getX() + Math.cos(a) * r, mob.getY(), mob.getZ() + Math.sin(a) * r);
    }

    /** A point up to `horizontal` blocks from the mob, on the side facing away from `from`. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-6) {
            return getPos(mob, horizontal, vertical);
        }
        double spread = (mob.getRandom().nextDouble() - 0.5) * Math.PI / 2;
        Vec3 dir = away.normalize().yRot((float) spread);
        return mob.position().add(dir.scale(horizontal * (0.5 + 0.5 * mob.getRandom().nextDouble())));
    }
}
