package com.dravozo.fruits.gura_gura.entity;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraEntities;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraParticles;
import com.dravozo.fruits.gura_gura.ability.QuakeDeflect;
import com.dravozo.registry.DFParticles;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The advancing shockwave line running perpendicular to its travel direction. Quakes follow
 * the ground, tsunamis ride the water surface. Anything in the ridge at the moment it passes
 * is struck once (damage + a launch along the travel direction).
 */
public class QuakeWaveEntity extends Entity implements AbilityEntity {

    private static final EntityDataAccessor<Float> DATA_WIDTH =
            SynchedEntityData.defineId(QuakeWaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.defineId(QuakeWaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_WATER =
            SynchedEntityData.defineId(QuakeWaveEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.defineId(QuakeWaveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SPEED =
            SynchedEntityData.defineId(QuakeWaveEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private UUID ownerId;
    private float damage;
    private float knockback;
    private int landTicks;
    private final IntSet hit = new IntOpenHashSet();
    /** Structures already struck by this wave. */
    private final Set<UUID> structuresHit = new HashSet<>();
    /** Block and debris budget shared by every tick of this wave. */
    private CastBudget budget = new CastBudget(0, 0);

    /** Destruction multiplier for structure strikes and block popping. */
    private float destruction = 1.0f;

    /** Whether the client spawns the wave's particles. */
    public static BooleanSupplier vanillaParticles = () -> true;

    public QuakeWaveEntity(EntityType<? extends QuakeWaveEntity> type, Level level) {
        super(type, level);
        // Movement is applied only through setPos each tick, with no collision.
        this.noPhysics = true;
    }

    public QuakeWaveEntity(ServerLevel level, ServerPlayer owner, Vec3 origin, Vec3 horizontalDir, boolean waterVariant,
                           float width, float height, float speed, float range, float damage, float knockback) {
        this(GuraEntities.QUAKE_WAVE.get(), level);
        this.ownerId = owner.getUUID();
        setPos(origin);
        // Yaw in degrees from atan2(x, z). direction() inverts it with sin and cos, so a direction
        // of (1, 0, 0) gives yaw 90 and maps back to (1, 0, 0).
        setYRot((float) (Mth.atan2(horizontalDir.x, horizontalDir.z) * 57.2957763671875));
        this.yRotO = getYRot();
        this.damage = damage;
        this.knockback = knockback;
        this.budget = CastBudget.fromConfig();
        this.entityData.set(DATA_WIDTH, width);
        this.entityData.set(DATA_HEIGHT, height);
        this.entityData.set(DATA_WATER, waterVariant);
        this.entityData.set(DATA_SPEED, speed);
        // Lifetime in ticks is the time to cover range at speed blocks per tick, never under 10.
        // Range 20 at speed 0.7 gives ceil(28.57) = 29 ticks. Speed must be positive.
        this.entityData.set(DATA_LIFETIME, Math.max(10, Mth.ceil(range / speed)));
    }

    /** Horizontal reach of the wave front, in blocks. */
    public float width() {
        return entityData.get(DATA_WIDTH);
    }

    /** Vertical extent of the wave front, in blocks. */
    public float height() {
        return entityData.get(DATA_HEIGHT);
    }

    public boolean isWater() {
        return entityData.get(DATA_WATER);
    }

    public int lifetime() {
        return entityData.get(DATA_LIFETIME);
    }

    public float speed() {
        return entityData.get(DATA_SPEED);
    }

    /** Horizontal travel direction, derived from the rotation. */
    public Vec3 direction() {
        float rad = getYRot() * ((float) Math.PI / 180f);
        return new Vec3(Mth.sin(rad), 0, Mth.cos(rad));
    }

    /** 0..1: wave front builds over the first ticks and decays before vanishing — shared so the
     *  client swells and sinks in lockstep with the server hitbox. */
    public float envelope(float partialTick) {
        float age = tickCount + partialTick;
        float grow = Mth.clamp(age / 6f, 0f, 1f);
        // The front grows over the first 6 ticks and fades over the last 8. With lifetime 30, age
        // 3 gives 0.5 and age 26 gives 0.5. Below lifetime 14 the ramps overlap and the peak stays
        // under 1; lifetime 10 at age 5 gives 0.83 * 0.625 = 0.52.
        float fade = Mth.clamp((lifetime() - age) / 8f, 0f, 1f);
        return grow * fade;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_WIDTH, 8f);
        builder.define(DATA_HEIGHT, 4f);
        builder.define(DATA_WATER, true);
        builder.define(DATA_LIFETIME, 30);
        builder.define(DATA_SPEED, 0.7f);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 dir = direction();
        Vec3 next = position().add(dir.scale(speed()));

        // The client only slides along dir at speed with no surface following; the server's
        // position corrects it.
        if (!(level() instanceof ServerLevel level)) {
            // Client: advance visually and spawn the particles.
            setPos(next);
            if (vanillaParticles.getAsBoolean()) {
                spawnClientParticles(dir);
            }
            return;
        }
        // At age equal to lifetime the envelope is already 0, so the last tick strikes nothing.
        if (tickCount > lifetime()) {
            discard();
            return;
        }
        // The owner must be a player in this level. If the owner logs out or changes dimension,
        // the wave ends. A null ownerId (registry constructor) also ends it.
        ServerPlayer owner = ownerId == null ? null : (ServerPlayer) level.getPlayerByUUID(ownerId);
        if (owner == null) {
            discard();
            return;
        }

        // followSurface scans from the current Y, so it must run before setPos moves the entity.
        double groundY = followSurface(level, next);
        setPos(next.x, groundY, next.z);

        hitEntities(level, owner, dir);
        deflect(owner, dir);
        strikeStructures(owner, dir);
        // landTicks resets whenever a water surface is found, so a tsunami collapses on the 11th
        // consecutive tick without one. The effects above still apply on those land ticks.
        if (!isWater()) {
            popBlocks(level, owner, dir);
        } else if (landTicks > 10) {
            // The tsunami collapses once it has run over dry land for a while.
            discard();
        }
    }

    /** Terrain following: quakes follow the ground; tsunamis ride the water surface. */
    private double followSurface(ServerLevel level, Vec3 next) {
        int bx = Mth.floor(next.x), bz = Mth.floor(next.z);
        int base = Mth.floor(getY());
        if (isWater()) {
            // Scans from two blocks above the current base down to four below it. The surface is
            // the highest water block with no water above it.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, base + 2, bz);
            for (int i = 0; i < 7; i++) {
                if (level.getFluidState(pos).is(FluidTags.WATER)
                        && !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                    landTicks = 0;
                    return pos.getY() + 0.9;
                }
                pos.move(0, -1, 0);
            }
            // No water surface: count the tick on land and follow the ground instead.
            landTicks++;
        }
        BlockPos top = TerrainDestruction.findSurface(level, bx, base, bz, 3, 5);
        // With no ground found, the wave keeps its current height.
        return top == null ? getY() : top.getY() + 1.0;
    }

    private void hitEntities(ServerLevel level, ServerPlayer owner, Vec3 dir) {
        float env = envelope(0);
        // Nothing is struck until the envelope reaches 0.2, at about 1.2 ticks of age.
        if (env < 0.2f) {
            return; // the front hasn't risen enough to threaten anyone yet
        }
        // The horizontal normal, rotated 90 degrees from dir, runs along the front; the ridge
        // spans ±halfW on it.
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        double halfW = width() * 0.5;
        double up = height() * env + 1.0f;
        Vec3 a = position().add(normal.scale(halfW)).add(dir.scale(-1.0));
        // The box reaches from 1 block behind the front to 2 ahead, and up to the current crest
        // plus 1.
        Vec3 b = position().add(normal.scale(-halfW)).add(dir.scale(2.0)).add(0, up, 0);
        AABB box = new AABB(a, b).inflate(0.2, 0.5, 0.2);
        for (Entity entity : Targeting.inBox(level, this, box,
                e -> !hit.contains(e.getId()) && Targeting.canPush(owner, e))) {
            // Re-check the distance along the front: the box is axis-aligned, the front is not.
            Vec3 rel = entity.position().subtract(position());
            if (Math.abs(rel.dot(normal)) > halfW + 0.6) {
                continue;
            }
            // The id is recorded before damage, so an entity stays struck once per wave even while
            // it remains inside the box on later ticks.
            hit.add(entity.getId());
            Targeting.hurt(owner, entity, damage, GuraGura.QUAKE_DAMAGE);
            Vec3 shove = dir.scale(knockback * (isWater() ? 1.4 : 0.8)).add(0, isWater() ? 0.6 : 0.85, 0);
            Targeting.launch(entity, shove);
            if (isWater()) {
                entity.clearFire();
            }
        }
    }

    /** Strikes physics structures with a capsule along the ridge line. */
    private void strikeStructures(ServerPlayer owner, Vec3 dir) {
        float env = envelope(0);
        if (env < 0.2f || !PhysicsWorld.active()) {
            return;
        }
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        double halfW = width() * 0.5;
        double up = height() * env + 1.0f;
        Vec3 base = position().add(dir.scale(0.5)).add(0, up * 0.5 - 0.5, 0);
        ImpactShape front = ImpactShape.capsule(
                base.add(normal.scale(halfW)), base.add(normal.scale(-halfW)), Math.max(1.2, up * 0.5));
        // Damage 10, knockback 1.5 and destruction 4 give 40 * 19 * 2 = 1520; the water variant
        // multiplies it by 1.4 to 2128.
        double power = 40.0 * (damage + 6.0 * knockback)
                * (isWater() ? 1.4 : 1.0) * Math.sqrt(destruction);
        Vec3 impulse = dir.add(0, isWater() ? 0.35 : 0.15, 0);
        BlockImpactService.strike(owner, GuraAbilities.KAISHO, front, impulse, power,
                isWater() ? 0.05 : 0.15 * destruction, budget, structuresHit);
    }

    /** Sweeps a capsule along the ridge line through QuakeDeflect. */
    private void deflect(ServerPlayer owner, Vec3 dir) {
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        double halfW = width() * 0.5;
        // Unlike the strike paths, deflection ignores the envelope floor. It runs every tick with
        // a capsule radius of at least 1.4.
        double up = height() * envelope(0) + 1.0f;
        Vec3 base = position().add(dir.scale(0.5)).add(0, up * 0.5 - 0.5, 0);
        QuakeDeflect.sweep(owner, ImpactShape.capsule(
                base.add(normal.scale(halfW)), base.add(normal.scale(-halfW)), Math.max(1.4, up * 0.5)),
                dir.add(0, 0.2, 0));
    }

    /** Sets the destruction multiplier and sizes the block budget from it. */
    public QuakeWaveEntity withDestruction(float factor) {
        this.destruction = factor;
        // Replaces the budget set in the constructor, so call this right after construction,
        // before the first tick spends any of it.
        this.budget = new CastBudget(
                GuraGura.blockBudget(factor),
                ((Number) CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get()).intValue());
        return this;
    }

    /** Terrain opening: the ridge rips blocks out of the ground along its front line.
     *  The budget is per-wave (not per-tick); {@link #withDestruction} scales it. */
    private void popBlocks(ServerLevel level, ServerPlayer owner, Vec3 dir) {
        if (!TerrainDestruction.destructionAllowed(level) || !budget.hasBlocks()) {
            return;
        }
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        int halfW = Mth.floor(width() * 0.5f);
        float chance = 0.28f * destruction;
        for (int offset = -halfW; offset <= halfW; offset++) {
            // The integer part of chance is a guaranteed pull count and the fraction is the odds
            // of one more. Destruction 4 gives chance 1.12: one pull, plus a second 12% of the
            // time. Destruction 1 gives a 28% chance of one pull.
            int n = (int) chance + (level.random.nextFloat() < chance - (int) chance ? 1 : 0);
            Vec3 sample = position().add(normal.scale(offset)).add(dir.scale(1.5));
            for (int i = 0; i < n; i++) {
                BlockPos surface = TerrainDestruction.findSurface(level,
                        Mth.floor(sample.x), Mth.floor(getY()), Mth.floor(sample.z), 2, 3 + i);
                if (surface == null) {
                    break;
                }
                Vec3 velocity = new Vec3(dir.x * 0.15, 0.45 + level.random.nextFloat() * 0.35 + 0.1 * i, dir.z * 0.15);
                TerrainDestruction.tearOut(level, owner, surface, velocity, budget, level.random.nextInt(60), true);
            }
        }
    }

    /** Client: the wall of dust/water sliding along the front so the displacement reads. */
    private void spawnClientParticles(Vec3 dir) {
        float env = envelope(0);
        Vec3 normal = new Vec3(-dir.z, 0, dir.x);
        // Width 8 gives ceil(9.6) = 10 particles per tick.
        int count = Mth.ceil(width() * 1.2f);
        for (int i = 0; i < count; i++) {
            float off = (random.nextFloat() - 0.5f) * width();
            Vec3 at = position().add(normal.scale(off));
            if (isWater()) {
                // Foamy water face: spray along the front, taller near the centre line.
                double crest = height() * env * (1.0 - Math.pow(Math.abs(off) / (width() * 0.5), 2) * 0.5);
                level().addParticle(GuraParticles.WATER_SPRAY.get(),
                        at.x, at.y + crest, at.z,
                        dir.x * 0.3 + (random.nextFloat() - 0.5) * 0.2, 0.15 + random.nextFloat() * 0.25,
                        dir.z * 0.3 + (random.nextFloat() - 0.5) * 0.2);
                if (random.nextInt(3) == 0) {
                    level().addParticle(ParticleTypes.SPLASH, at.x, at.y + 0.2, at.z, 0, 0.3, 0);
                }
            } else {
                BlockState below = level().getBlockState(BlockPos.containing(at.x, getY() - 0.5, at.z));
                if (!below.isAir()) {
                    level().addParticle(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), below),
                            at.x, getY() + 0.1, at.z,
                            dir.x * 0.2 + (random.nextFloat() - 0.5) * 0.2, 0.3 + random.nextFloat() * 0.4,
                            dir.z * 0.2 + (random.nextFloat() - 0.5) * 0.2);
                }
                if (random.nextInt(2) == 0) {
                    level().addParticle(DFParticles.DUST_PUFF.get(), at.x, getY() + 0.2, at.z,
                            dir.x * 0.05, 0.05, dir.z * 0.05);
                }
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        // Because the wave is never saved, owner, damage, hit set and budget need no NBT, and both
        // save hooks stay empty.
        return false; // transient effect, never persisted
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /** The wave spans far beyond its entity hitbox. */
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // Width 8 and height 4 give max(4, 8.8) + 1 = 9.8 blocks of horizontal inflation.
        double span = Math.max(width() * 0.5, height() * 2.2) + 1.0;
        return getBoundingBox().inflate(span, height() + 1.0f, span);
    }
}
