// Stand-in for Minecraft's ArmorStand: a LivingEntity that wears equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean isMarker() {
        return marker;
    }


    /**
     * These setters store nothing here, so arms, base plate and pose never change, unlike
     * Minecraft's ArmorStand.
     */
    public void setShowArms(boolean showArms) {
    }


    public void setNoBasePlate(boolean noBasePlate) {
    }

    public void setRightArmPose(Rotations pose) {
    }
}
