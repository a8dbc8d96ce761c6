/*
 * A short-lived block chunk thrown from smashed terrain. The server constructor sets its block
 * state, position and launch velocity. Each tick, on both sides, it applies gravity, moves, then
 * slows by drag. Only the server decides when it ends: it bursts into particles and is discarded
 * on impact, in water, or past its maximum age. It is never written to disk with the chunk.
 */
package com.dravozo.core.world;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.registry.DFEntities;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A flying chunk of smashed terrain. Its payload is a synced {@link BlockState}.
 *
 * Physics is hand-rolled (gravity + drag in {@link #tick}); on landing, hitting a wall,
 * entering water or aging out it bursts into block particles and disappears.
 */
public class DebrisEntity extends Entity {
    /**
     * Synced entity data, so the client copy carries the block state the server set. It reads as
     * stone until set.
     */
    private static final EntityDataAccessor<BlockState> DATA_STATE =
            SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.BLOCK_STATE);

    /** Dissolve after this long. */
    private static final int MAX_AGE = 100; // 5 seconds

    // Random per-entity spin.
    public final float spinX;
    public final float spinZ;

    /**
     * Each side rolls its own spin when it builds the entity, because the spin fields are not
     * synced. Each value falls in [-20, 20).
     */
    public DebrisEntity(EntityType<? extends DebrisEntity> type, Level level) {
        super(type, level);
        this.spinX = (level.getRandom().nextFloat() - 0.5F) * 40.0F;
        this.spinZ = (level.getRandom().nextFloat() - 0.5F) * 40.0F;
    }

    public DebrisEntity(ServerLevel level, double x, double y, double z, BlockState state, Vec3 velocity) {
        this(DFEntities.DEBRIS.get(), level);
        setPos(x, y, z);
        setDeltaMovement(velocity);
        // Previous position equals the spawn point, so the first tick does not interpolate from a
        // stale origin.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.entityData.set(DATA_STATE, state);
    }

    public BlockState getBlockState() {
        return entityData.get(DATA_STATE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, Blocks.STONE.defaultBlockState());
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05D;
    }

    @Override
    public void tick() {
        super.tick();

        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // The velocity shrinks by 2% per tick, so a speed of 1.0 drops to about 0.67 after 20
        // ticks.
        setDeltaMovement(getDeltaMovement().scale(0.98D)); // air drag

        if (!level().isClientSide()) {
            // The first four ticks ignore ground and wall contact, so debris spawned at the broken
            // block's floor level can leave it before impact counts.
            boolean impact = tickCount > 4 && (onGround() || horizontalCollision);
            // Impact burst + gone; a real impact bursts stronger than water or old age.
            if (impact || isInWater() || tickCount > MAX_AGE) {
                ServerFx.blockBurst((ServerLevel) level(), position().add(0, 0.5, 0), getBlockState(), impact ? 1.0F : 0.5F);
                discard();
            }
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Debris is never saved, so a reload drops it.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("state")) {
            this.entityData.set(DATA_STATE,
                    NbtUtils.readBlockState(level().holderLookup(Registries.BLOCK),
                            tag.getCompound("state")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("state", NbtUtils.writeBlockState(getBlockState()));
    }
}
