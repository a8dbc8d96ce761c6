package com.dravozo.mobs.pirate.goal;

import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.entity.PirateCaptain;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The Captain's brain: chases the target and picks one of five cooldown-gated moves (rally,
 * slam, lunge, pistol shot, swing) by distance and line of sight. While enraged, cooldowns
 * recover faster and he advances faster.
 */
public class CaptainGoal extends Goal {
    private final PirateCaptain mob;
    /**
     * Cooldowns are in ticks and drop by step every tick, even during clips. A move is ready at
     * zero or below, and values may go negative.
     */
    private float slam, lunge, pistol, rally, swing;
    private int repath;

    public CaptainGoal(PirateCaptain mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Current move cooldowns: slam, lunge, pistol, rally, swing. */
    public float[] cooldowns() {
        return new float[]{slam, lunge, pistol, rally, swing};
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
        // hold back rally and slam for the opening moments of a fight
        rally = Math.max(rally, 30F);
        // Math.max keeps a longer cooldown left over from an earlier fight instead of shortening
        // it.
        slam = Math.max(slam, 40F);
        repath = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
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

        // enrage makes every cooldown recover faster
        float step = mob.enraged() ? PirateConfig.CAPTAIN_ENRAGE_COOLDOWN_FACTOR.get().floatValue() : 1F;
        slam -= step;
        lunge -= step;
        pistol -= step;
        rally -= step;
        swing -= step;

        if (mob.isActing()) {
            // every clip but the lunge is played standing still
            if (mob.currentAction() != 12) {
                mob.getNavigation().stop();
                mob.faceTarget(target, 18F);
            }
            return;
        }

        double dist = mob.distanceTo(target);
        boolean sight = mob.getSensing().hasLineOfSight(target);

        // wait for the arming draw to finish
        if (mob.armedTicks() >= PirateClips.LENGTH[0]) {
            // The check order sets priority: rally, slam, lunge, pistol, then swing. At most one
            // move starts per tick.
            if (rally <= 0F && mob.crewNearby(PirateConfig.RALLY_RADIUS.get()) > 0) {
                act(14);
                rally = PirateConfig.CAPTAIN_RALLY_COOLDOWN.get();
                return;
            }
            // Slam reach scales with size: 3.6 blocks at scale 1.35, about 2.67 at scale 1.
            if (slam <= 0F && dist < (3.6 * mob.getScale()) / 1.35) {
                act(11);
                slam = PirateConfig.CAPTAIN_SLAM_COOLDOWN.get();
                return;
            }
            if (lunge <= 0F && dist > 4.5 && dist < 9.0 && sight) {
                act(12);
                lunge = PirateConfig.CAPTAIN_LUNGE_COOLDOWN.get();
                return;
            }
            // The lunge band (4.5–9) overlaps the pistol band (5.5–20). Between 5.5 and 9 the
            // lunge wins when both are ready.
            if (pistol <= 0F && dist > 5.5 && dist < 20.0 && sight && mob.clearShot(target)) {
                act(13);
                pistol = PirateConfig.CAPTAIN_PISTOL_COOLDOWN.get();
                return;
            }
            if (swing <= 0F && mob.isWithinMeleeAttackRange(target) && sight) {
                act(10);
                // The cooldown counts down from the start of the clip, so this leaves about 10
                // ticks after the swing ends, and fewer when enraged.
                swing = PirateClips.LENGTH[10] + 10;
                return;
            }
        }

        // act leaves repath unchanged, so chasing may resume up to 6 ticks after a clip ends.
        if (--repath <= 0) {
            repath = 6;
            mob.getNavigation().moveTo(target, mob.enraged() ? 1.15 : 1.0);
        }
    }

    private void act(int id) {
        mob.getNavigation().stop();
        mob.playAction(id, PirateClips.LENGTH[id]);
    }
}
