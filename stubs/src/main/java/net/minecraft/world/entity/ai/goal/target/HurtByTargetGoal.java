// Stand-in for Minecraft's HurtByTargetGoal: targets whoever hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private boolean alertSameType;
    private LivingEntity handled;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcements) {
        alertSameType = true;
        return this;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // Attackers are compared by identity, so repeated hits by one attacker never restart the
        // goal; Minecraft compares hurt timestamps instead.
        if (attacker == null || attacker == handled || !attacker.isAlive()) return false;
        for (Class<?> c : toIgnoreDamage) {
            if (c.isInstance(attacker)) return false;
        }
        return !mob.isAlliedTo(attacker);
    }

    @Override
    public void start() {
        targetMob = mob.getLastHurtByMob();
        handled = targetMob;
        super.start();
        if (alertSameType) {
            double d = getFollowDistance();
            for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(d, 10, d), e -> e != mob && e.getTarget() == null)) {
                if (!other.isAlliedTo(targetMob)) other.setTarget(targetMob);
            }
        }
    }
}
