package com.dravozo.mobs.pirate.goal;

import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.entity.PirateGunner;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The Gunner's brain: hold range, face the target, strafe so it is not a stationary turret,
 * reload when empty, hop away when the target gets close, and fire after aiming long enough.
 * A musket takes twice as long to aim as a pistol.
 */
public class GunnerGoal extends Goal {
    private final PirateGunner mob;
    private int aim;
    private int strafeTime;
    private boolean strafeLeft;
    private int repath;
    private int hopCooldown;

    public GunnerGoal(PirateGunner mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        mob.setAggressive(true);
        aim = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.setFlag(2, false);
        mob.getMoveControl().strafe(0F, 0F);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return;
        }
        mob.getLookControl().setLookAt(target, 30F, 30F);
        boolean musket = mob.hasMusket();
        double dist = mob.distanceTo(target);
        boolean sight = mob.getSensing().hasLineOfSight(target);
        double min = PirateConfig.GUNNER_MIN_RANGE.get();
        // Max stays at least 2 above min so the band is never empty. A min of 8 with a max of 6
        // gives a max of 10.
        double max = Math.max(min + 2, PirateConfig.GUNNER_MAX_RANGE.get());
        if (hopCooldown > 0) {
            hopCooldown--;
        }

        // during fire and reload clips the gunner stays planted, facing the target
        if (mob.isActing()) {
            int action = mob.currentAction();
            // Fire and reload clips keep the gunner planted, easing back at -0.25 while the target
            // is inside min. Flag 2 is cleared during every clip.
            if (action == 6 || action == 8 || action == 5 || action == 7) {
                mob.getNavigation().stop();
                mob.getMoveControl().strafe(dist < min ? -0.25F : 0F, 0F);
                mob.faceTarget(target, 20F);
            }
            mob.setFlag(2, false);
            return;
        }

        // wait for the arming draw to finish
        if (mob.armedTicks() < PirateClips.LENGTH[0]) {
            return;
        }

        // not loaded: reload first
        if (!mob.hasFlag(8)) {
            mob.setFlag(2, false);
            aim = 0;
            int reload = musket ? 8 : 6;
            mob.playAction(reload, PirateClips.LENGTH[reload]);
            return;
        }

        // target too close: hop away
        if (dist < 3.0 && hopCooldown <= 0) {
            mob.playAction(9, PirateClips.LENGTH[9]);
            hopCooldown = 60;
            return;
        }

        // hold the kiting band: back off inside, close outside, strafe between
        if (dist > max || !sight) {
            if (--repath <= 0) {
                repath = 10;
                mob.getNavigation().moveTo(target, 1.0);
            }
            mob.getMoveControl().strafe(0F, 0F);
        } else {
            mob.getNavigation().stop();
            mob.faceTarget(target, 25F);
            if (--strafeTime <= 0) {
                strafeTime = 30 + mob.getRandom().nextInt(40);
                strafeLeft = mob.getRandom().nextBoolean();
            }
            // Forward/back is -0.5 inside min and +0.3 within 2 blocks of max. With min 6 and max
            // 14 it backs off under 6 and creeps in past 12.
            float back = dist < min ? -0.5F : (dist > max - 2 ? 0.3F : 0F);
            mob.getMoveControl().strafe(back, strafeLeft ? 0.45F : -0.45F);
        }

        // Shots are allowed up to 4 blocks beyond max, so a target slipping out of the band while
        // being chased can still be hit.
        boolean canShoot = sight && dist <= max + 4;
        mob.setFlag(2, canShoot);
        if (!canShoot) {
            aim = 0;
            return;
        }

        int need = PirateConfig.GUNNER_AIM_TICKS.get() * (musket ? 2 : 1);
        // A musket doubles the aim time, so 20 ticks becomes 40. While the shot is blocked, aim
        // keeps counting and fires on the first clear tick.
        if (++aim >= need && mob.clearShot(target)) {
            aim = 0;
            int fire = musket ? 7 : 5;
            mob.playAction(fire, PirateClips.LENGTH[fire]);
        }
    }
}
