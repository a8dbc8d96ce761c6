package com.dravozo.fruits.gura_gura.entity;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraEntities;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraParticles;
import com.dravozo.fruits.gura_gura.ability.QuakeDeflect;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A crescent slash flown along the swing plane.
 *
 * <p>Each tick it sweeps a box from its position to its next one: entities inside are hit once
 * per flight with Gura Gura's quake damage and launched along the flight direction, and blocks
 * in its path are torn out until one can't be, which stops the slash.</p>
 */
public class QuakeSlashEntity extends Projectile {

    /**
     * Width, roll and lifetime are synced so the client can draw and time the slash. Damage,
     * knockback and the budget stay server-side.
     */
    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.defineId(QuakeSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.defineId(QuakeSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.defineId(QuakeSlashEntity.class, EntityDataSerializers.INT);

    private float damage;
    private float knockback;
    private final IntSet hit = new IntOpenHashSet();

    // Block and debris budget for this flight; replaced at cast time or by withDestruction.
    private CastBudget budget = new CastBudget(12, 6);
    /** Structures already struck this flight. */
    private final Set<UUID> structuresHit = new HashSet<>();
    /** Bore scale on block contact; 1 means no bore. */
    private float destruction = 1f;

    /**
     * Blocks are found by the clip in tick(), and the position is set directly each tick.
     */
    public QuakeSlashEntity(EntityType<? extends QuakeSlashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public QuakeSlashEntity(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 dir,
                            float speed, float width, float roll, float damage, float knockback, float range) {
        this(GuraEntities.QUAKE_SLASH.get(), level);
        setOwner(owner);
        setPos(from);
        // Speed is in blocks per tick, because the delta is added to the position once a tick.
        Vec3 n = dir.normalize().scale(speed);
        setDeltaMovement(n);
        setYRot((float) (Mth.atan2(n.x, n.z) * Mth.RAD_TO_DEG));
        setXRot((float) (Mth.atan2(n.y, n.horizontalDistance()) * Mth.RAD_TO_DEG));
        // The old rotations match the new ones so the first frame doesn't turn in from zero.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        this.damage = damage;
        this.knockback = knockback;
        // Take the configured budget at cast time.
        this.budget = CastBudget.fromConfig();
        this.entityData.set(DATA_WIDTH, width);
        this.entityData.set(DATA_ROLL, roll);
        // Ticks of flight: a range of 30 at speed 2 gives 15, and never fewer than 4.
        this.entityData.set(DATA_LIFETIME, Math.max(4, Mth.ceil(range / speed)));
    }

    public float width() {
        return this.entityData.get(DATA_WIDTH);
    }

    public float roll() {
        return this.entityData.get(DATA_ROLL);
    }

    public int lifetime() {
        return this.entityData.get(DATA_LIFETIME);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults hold on the client until the server's values arrive.
        builder.define(DATA_WIDTH, 3f);
        builder.define(DATA_ROLL, 0f);
        builder.define(DATA_LIFETIME, 20);
    }

    @Override
    public void tick() {
        super.tick();
        final Vec3 from = position();
        final Vec3 delta = getDeltaMovement();
        final Vec3 to = from.add(delta);

        if (level() instanceof ServerLevel level) {
            // tickCount is counted up in super.tick(), so the slash moves lifetime times. The
            // slash also ends once the owner doesn't resolve to a server player.
            if (this.tickCount > lifetime() || !(getOwner() instanceof ServerPlayer owner)) {
                discard();
                return;
            }

            // --- Blocks in the path. -----------------------------------------------------------
            final BlockHitResult block = PhysicsWorld.clip(level, new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Fluid.NONE means water and lava don't stop the slash.
            if (block.getType() == HitResult.Type.BLOCK) {
                final BlockPos hit = block.getBlockPos();
                // A structure at the contact point takes an impact before the terrain is torn.
                if (PhysicsWorld.structureAt(level, hit) != null) {
                    // Force example: damage 10 and knockback 2 give 40 × 22 × 0.8 = 704.
                    // structuresHit carries over between ticks.
                    BlockImpactService.strike(owner, GuraAbilities.QUAKE_INFUSION,
                            ImpactShape.sphere(block.getLocation(), Math.max(1.0, width() * 0.5)),
                            delta, 40.0 * (damage + 6.0 * knockback) * 0.8, 0, budget, structuresHit);
                }

                // This short-circuits: with destruction off, tearOut isn't called and the first
                // block hit ends the slash.
                if (TerrainDestruction.destructionAllowed(level)
                        && TerrainDestruction.tearOut(level, owner, hit,
                                delta.scale(0.25).add(0, 0.25, 0), budget, level.random.nextInt(40), true)) {
                    // The block gave way: bore out the blocks around it as well.
                    bore(level, owner, hit, delta);
                } else {
                    ServerFx.sendNear(level, GuraFx.SLASH_IMPACT, getId(), block.getLocation(),
                            delta.normalize(), width(), 0L, 0, 64);
                    // Returning before the entity sweep means nothing is hit on the tick the slash
                    // ends.
                    discard();
                    return;
                }
            }

            // --- Deflect what the slash sweeps through. ----------------------------------------
            QuakeDeflect.sweep(owner, ImpactShape.capsule(from, to, width() * 0.5 + 0.4), delta);

            // --- Entities in the swept box, each hit once per flight. --------------------------
            final float r = width() * 0.5f;
            // The box spans the whole step plus half the width on each side, so a fast slash can't
            // pass over an entity between positions.
            final AABB box = new AABB(from, to).inflate(r, r, r);
            for (Entity target : Targeting.inBox(level, this, box,
                    e -> !hit.contains(e.getId()) && Targeting.canPush(owner, e))) {
                // The id is recorded first, so an entity still in the box next tick isn't hit
                // again.
                hit.add(target.getId());
                Targeting.hurt(owner, target, damage, GuraGura.QUAKE_DAMAGE);
                // Quake damage is tagged no-knockback, so this launch is the only push, with 0.25
                // added upward.
                Targeting.launch(target, delta.normalize().scale(knockback).add(0, 0.25, 0));
            }
        } else {
            // Client: scatter shards along the edge.
            for (int i = 0; i < 2; i++) {
                // The offset runs across the edge, in [-width/2, width/2). roll() is used as
                // radians, while yaw is converted from degrees.
                final float t = (random.nextFloat() - 0.5f) * width();
                level().addParticle(GuraParticles.GLASS_SHARD.get(),
                        getX() + t * Mth.cos(getYRot() * Mth.DEG_TO_RAD),
                        getY() + t * Mth.sin(roll()) * 0.5,
                        getZ() + t * Mth.sin(getYRot() * Mth.DEG_TO_RAD),
                        delta.x * 0.1, 0.02, delta.z * 0.1);
            }
        }

        // This runs on both sides, moving by the same delta.
        setPos(to);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Entities are hit by the swept box in tick(), not by the projectile path.
        return false;
    }

    /**
     * The entity is never saved, so the save-data methods stay empty and no flight survives a
     * reload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Sets the bore scale and sizes the block budget to match. */
    public QuakeSlashEntity withDestruction(float meters) {
        // This replaces the budget set in the constructor, so call it after construction.
        this.destruction = meters;
        this.budget = new CastBudget(GuraGura.blockBudget(meters),
                CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get());
        return this;
    }

    /**
     * Tears out the blocks in a sphere around the contact point, sized by the destruction scale
     * and limited by the budget.
     */
    private void bore(ServerLevel level, ServerPlayer owner, BlockPos hit, Vec3 delta) {
        // Example: scale 4 gives radius 1.2 and r 1, and scale 9 gives 2.4 and r 3. At or below 1,
        // nothing is bored.
        final float radius = 1.2f * ((float) Math.sqrt(destruction) - 1f); // 0 at a scale of 1
        final int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // tick() has already torn out the center. The +0.25 rounds the edge: at 1.2 it
                    // takes the six face neighbours (squared distance 1) but not the edge
                    // neighbours (2).
                    if ((dx != 0 || dy != 0 || dz != 0)
                            && dx * dx + dy * dy + dz * dz <= radius * radius + 0.25f) {
                        // The result is ignored, so a block that holds doesn't stop the rest of
                        // the bore. The shared budget caps it.
                        TerrainDestruction.tearOut(level, owner, hit.offset(dx, dy, dz),
                                delta.scale(0.2).add(0, 0.25, 0), budget,
                                level.random.nextInt(40), true, false);
                    }
                }
            }
        }
    }
}
