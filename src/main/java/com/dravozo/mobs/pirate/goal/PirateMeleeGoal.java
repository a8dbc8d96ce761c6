package com.dravozo.mobs.pirate.goal;

import com.dravozo.core.npc.FactionFighter;
import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.PirateConfig;
import com.dravozo.mobs.pirate.entity.PirateFighter;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The fighter brain: close to reach and strike. When allies already crowd the target, the mob
 * heads for a flank point on its own side (chosen by id parity) so the pack spreads around the
 * target. Fighters that barge sometimes barge instead of swinging, or barge in from just out
 * of reach.
 */
public class PirateMeleeGoal extends Goal {
    private final PirateFighter mob;
    private final double speed;
    private final boolean barges;
    private int cooldown;
    private int bargeCooldown;
    private int repath;

    public PirateMeleeGoal(PirateFighter mob, double speed, boolean barges) {
        this.mob = mob;
        this.speed = speed;
        this.barges = barges;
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
        repath = 0;
        // a short pause before the first strike
        cooldown = Math.max(cooldown, 6);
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
        if (cooldown > 0) {
            cooldown--;
        }
        if (bargeCooldown > 0) {
            bargeCooldown--;
        }

        // a clip is playing: hold still, except during the barge
        if (mob.isActing()) {
            // Navigation is kept only for clip 3, so the barge can carry the mob forward.
            if (mob.currentAction() != 3) {
                mob.getNavigation().stop();
            }
            return;
        }

        // re-path every few ticks so the mob follows the moving target
        if (--repath <= 0) {
            // A random 4–8 tick interval keeps the pack from re-pathing in lockstep. Pathing
            // continues through arming and cooldown, so the mob keeps closing in.
            repath = 4 + mob.getRandom().nextInt(5);
            Vec3 goal = flank(target);
            mob.getNavigation().moveTo(goal.x, goal.y, goal.z, speed);
        }

        // the arming draw and the attack cooldown must finish before the next attack
        if (mob.armedTicks() < PirateClips.LENGTH[0] || cooldown > 0) {
            return;
        }

        // At most one attack starts per tick. Out of reach but within 3.2 blocks, a barging mob
        // off cooldown barges with an 8% chance per tick, about once every 12.5 ticks.
        if (mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)) {
            // sometimes barge instead of swinging
            if (barges && bargeCooldown <= 0 && mob.getRandom().nextFloat() < 0.3F) {
                mob.playAction(3, PirateClips.LENGTH[3]);
                bargeCooldown = PirateConfig.DECKHAND_BARGE_COOLDOWN.get();
                cooldown = PirateClips.LENGTH[3] + 8;
            } else {
                mob.playAction(1, PirateClips.LENGTH[1]);
                // The cooldown counts from the start of clip 1 and spans clips 1 and 2 plus 6
                // ticks.
                cooldown = PirateClips.LENGTH[1]
                        + PirateClips.LENGTH[2] + 6;
            }
        } else if (barges && bargeCooldown <= 0 && mob.distanceToSqr(target) < 3.2 * 3.2
                && mob.getRandom().nextFloat() < 0.08F) {
            // just out of reach: occasionally barge in
            mob.playAction(3, PirateClips.LENGTH[3]);
            bargeCooldown = PirateConfig.DECKHAND_BARGE_COOLDOWN.get();
            cooldown = PirateClips.LENGTH[3] + 8;
        }
    }

    /** Destination for this mob: the target itself, or, when allies already crowd the target
     * and the mob is not yet close, a point beside the target on this mob's side (id parity),
     * so the pack fans out instead of piling onto one spot. */
    private Vec3 flank(LivingEntity target) {
        Vec3 t = target.position();
        // This counts allied FactionFighters, excluding this mob, inside a 5-block box centred on
        // the target.
        int busy = mob.level().getEntitiesOfClass(FactionFighter.class,
                new AABB(t, t).inflate(2.5),
                f -> f != mob && f.isAlliedTo(mob)).size();
        Vec3 from = mob.position().subtract(t).multiply(1, 0, 1);
        boolean nearRing = mob.distanceToSqr(target) < 2.5 * 2.5;
        // The mob goes straight in when no ally is there, when it is within 2.5 blocks, or when it
        // is almost directly above or below the target, where the horizontal direction can't be
        // normalized reliably.
        if (busy == 0 || from.lengthSqr() < 1.0E-4 || nearRing) {
            return t;
        }
        Vec3 dir = from.normalize();
        // half the mobs go to the left side, the other half to the right
        double circle = (mob.getId() & 1) == 0 ? 1.0 : -1.0;
        // Side is dir turned 90° horizontally. With the target at the origin and an even-id mob at
        // (5, y, 0), the point is (0.6, target y, 1.6); odd ids get (0.6, target y, -1.6).
        Vec3 side = new Vec3(-dir.z * circle, 0, dir.x * circle);
        // sideways offset plus a little back toward this mob
        return t.add(side.scale(1.6)).add(dir.scale(0.6));
    }
}
