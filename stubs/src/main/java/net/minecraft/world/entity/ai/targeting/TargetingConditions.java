// Stand-in for Minecraft's TargetingConditions: filters for choosing a target.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean combat;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    /**
     * Line of sight is never checked here, whereas Minecraft's conditions check it unless told to
     * ignore it.
     */
    public boolean test(LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.isAlive() || target.isSpectator()) return false;
        return !combat || looker == null || !looker.isAlliedTo(target);
    }
}
