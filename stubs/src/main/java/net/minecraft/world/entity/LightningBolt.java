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

    public void setCause(net.minecraft.server.level.ServerPlayer cause) {
    }

    /** On its first tick the strike hurts (5) and sets on fire (8 s) what stands within 3 blocks of it and up to 6 above. */
    @Override
    public void tick() {
        super.tick();
        if (life == 2 && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(getX() - 3, getY() - 3, getZ() - 3, getX() + 3, getY() + 6 + 3, getZ() + 3);
            for (Entity e : sl.getEntities(this, area, Entity::isAlive)) {
                e.igniteForSeconds(8.0F);
                e.hurt(damageSources().lightningBolt(), 5.0F);
            }
        }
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
