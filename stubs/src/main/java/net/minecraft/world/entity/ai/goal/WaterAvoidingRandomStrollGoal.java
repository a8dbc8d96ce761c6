// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: wanders on land.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private Vec3 wanted;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null || mob.getRandom().nextInt(120) != 0) return false;
        wanted = DefaultRandomPos.getPos(mob, 10, 7);
        // A mob in water never strolls here, whereas Minecraft's version picks a position on land
        // instead.
        return wanted != null && !mob.isInWater();
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speed);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
