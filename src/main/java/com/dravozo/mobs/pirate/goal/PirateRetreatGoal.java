package com.dravozo.mobs.pirate.goal;

import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.entity.PirateFighter;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * When hurt below the configured health fraction and close to the target, run to a random
 * spot away from it for a few seconds. Can only trigger again after a cooldown.
 */
public class PirateRetreatGoal extends Goal {
    private final PirateFighter mob;
    private int ticks;
    private long nextAllowed;

    public PirateRetreatGoal(PirateFighter mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        // Health must be below the fraction of max (0.3 of 20 means under 6), the target within 8
        // blocks, and the mob not mid-clip.
        return target != null && !mob.isActing()
                && mob.level().getGameTime() >= nextAllowed
                && mob.getHealth() < mob.getMaxHealth() * PirateConfig.DECKHAND_RETREAT_HEALTH.get()
                && mob.distanceToSqr(target) < 8 * 8;
    }

    @Override
    public boolean canContinueToUse() {
        return ticks > 0 && mob.getTarget() != null;
    }

    @Override
    public void start() {
        ticks = 60;
        // The cooldown counts from the start, so after a full 60-tick retreat the next can begin
        // 200 ticks later.
        nextAllowed = mob.level().getGameTime() + 260;
        LivingEntity target = mob.getTarget();
        Vec3 away = target == null ? null
                : DefaultRandomPos.getPosAway(mob, 10, 4, target.position());
        if (away != null) {
            mob.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
        }
    }

    @Override
    public void tick() {
        ticks--;
        // path finished or failed: end the retreat soon
        if (mob.getNavigation().isDone() && ticks > 0) {
            ticks = Math.min(ticks, 10);
        }
    }

    @Override
    public void stop() {
        ticks = 0;
        mob.getNavigation().stop();
    }
}
