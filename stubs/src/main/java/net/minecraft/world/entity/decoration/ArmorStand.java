// Stand-in for Minecraft's ArmorStand: a LivingEntity that wears equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean showArms;
    private boolean noBasePlate;
    private Rotations rightArmPose = new Rotations(-15.0F, 0.0F, 10.0F);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean isMarker() {
        return marker;
    }


    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }


    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    public void setRightArmPose(Rotations pose) {
        rightArmPose = pose;
    }
}
