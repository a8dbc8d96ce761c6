// Stand-in for Minecraft's TargetGoal: a goal that picks the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        setFlags(java.util.EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        // The target is dropped on the first tick it is out of sight, whereas Minecraft keeps it
        // for a while unseen.
        return t != null && t.isAlive() && mob.distanceToSqr(t) <= getFollowDistance() * getFollowDistance()
                && (!mustSee || mob.getSensing().hasLineOfSight(t));
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
