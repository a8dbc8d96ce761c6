/*
 * Walks a fighter to a formation spot around its leader whenever it has no target of its own.
 * slot() derives that spot from the leader's facing, the fighter's rank and its entity id. canUse
 * and canContinueToUse compare the distance to the spot, and tick reissues the path.
 */
package com.dravozo.core.npc;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Holds formation around the leader: rank 0 stands in front, the rest behind it, spread
 * sideways by entity id. Moves faster once more than 12 blocks from the leader. Yields
 * whenever the mob has its own target.
 */
public class FollowLeaderGoal extends Goal {
    private final FactionFighter mob;
    private final double speed;
    private int repath;

    public FollowLeaderGoal(FactionFighter mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Nullable
    private Vec3 slot() {
        FactionFighter leader = mob.leader();
        if (leader == null || leader == mob) {
            return null;
        }
        float rad = leader.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
        Vec3 side = new Vec3(forward.z, 0, -forward.x);
        // An id mod 4 of 0 to 3 gives lateral offsets of -2.7, -0.9, 0.9 and 2.7 blocks, so
        // fighters whose ids share a remainder get the same spot.
        int n = Math.floorMod(mob.getId(), 4);
        double lateral = (n - 1.5) * 1.8;
        double anchor = mob.rank() == 0 ? 1.5 : -3.5;
        return leader.position().add(forward.scale(anchor)).add(side.scale(lateral));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null) {
            return false;
        }
        Vec3 slot = slot();
        // Starting needs more than 2 blocks to the spot, but continuing lasts until within 1, so
        // the goal does not flicker at the edge.
        return slot != null && mob.position().distanceToSqr(slot) > 4;
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.getTarget() != null) {
            return false;
        }
        Vec3 slot = slot();
        return slot != null && mob.position().distanceToSqr(slot) > 1;
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void tick() {
        // start() zeroes repath, so the first tick paths at once and later ones every 10 ticks.
        if (--repath > 0) {
            return;
        }
        repath = 10;
        Vec3 slot = slot();
        if (slot != null) {
            FactionFighter leader = mob.leader();
            double far = leader == null ? 0 : mob.distanceToSqr(leader);
            // 144 is 12 blocks squared; beyond that distance the fighter paths at 1.25× speed.
            mob.getNavigation().moveTo(slot.x, slot.y, slot.z, far > 144 ? speed * 1.25 : speed);
        }
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
