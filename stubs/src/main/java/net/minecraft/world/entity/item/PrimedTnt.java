// Stand-in for Minecraft's PrimedTnt: lit TNT with a fuse.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /**
     * The owner is ignored and no starting velocity is set, whereas Minecraft stores the owner and
     * gives lit TNT a small upward pop in a random direction.
     */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }


    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (--fuse <= 0) {
            discard();
            if (!level().isClientSide) level().explode(this, getX(), getY(0.0625), getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fuse = tag.getShort("fuse");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("fuse", (short) fuse);
    }
}
