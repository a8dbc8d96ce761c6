// Stand-in for Minecraft's LightningBolt: a lightning strike entity.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    private net.minecraft.server.level.ServerPlayer cause;

    public void setCause(net.minecraft.server.level.ServerPlayer cause) {
        this.cause = cause;
    }

    public net.minecraft.server.level.ServerPlayer getCause() {
        return cause;
    }

    @Override
    public void tick() {
        super.tick();
        if (--life < 0) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
