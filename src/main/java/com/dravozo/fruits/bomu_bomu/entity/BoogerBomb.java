/*
 * Runs a thrown projectile that flies under gravity until it hits something, then freezes in place
 * and waits to explode. shoot spawns it with its explosion spec and fuse. tick runs normal
 * projectile motion until onHitBlock or onHitEntity calls stick. While stuck, the server
 * re-anchors it each tick to the entity, physics hull or block it hit, and explodes it when that
 * host is gone or the fuse runs out. detonate removes the entity and hands the blast to
 * BombExplosionService. The save methods keep the stuck state, and an entity or hull host is
 * looked up again lazily after loading.
 */
package com.dravozo.fruits.bomu_bomu.entity;

import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuEntities;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Booger Cannon shot: a sticky projectile that sticks to the block, entity
 * or physics hull it hits and detonates its {@link ExplosionSpec} when that host
 * is gone, when its fuse runs out, or when it flies too long without sticking.
 */
public class BoogerBomb extends ThrowableProjectile implements AbilityEntity {
    /**
     * Synced flag that lets the client see that the Booger is stuck; the server sets it in stick
     * and on load.
     */
    private static final EntityDataAccessor<Boolean> STUCK = SynchedEntityData.defineId(BoogerBomb.class, EntityDataSerializers.BOOLEAN);

    /** Downward pull per tick while in flight. */
    public static final double GRAVITY = 0.03;
    /** Flight ticks (~4s at 20tps) before an unstuck Booger detonates on its own. */
    private static final int MAX_LIFE = 80;

    /**
     * May be null; detonate then falls back to a built-in small spec.
     */
    @Nullable private ExplosionSpec spec;
    /**
     * Ticks to wait after sticking; zero or less explodes on impact.
     */
    private int fuse;
    /**
     * Counts flight ticks only, and only on the server.
     */
    private int life;

    /**
     * -1 while in flight; stick sets it to 0 and the server counts it up while stuck.
     */
    private int stuckTicks = -1;
    /**
     * Surface normal at the stuck point, used to offset the blast and passed to the explosion.
     */
    private Vec3 normal = new Vec3(0, 1, 0);
    @Nullable private BlockPos stuckBlock;
    /**
     * Live host reference, which is not saved; only its UUID is.
     */
    @Nullable private Entity stuckTo;
    /**
     * Host UUID read from save data, resolved to stuckTo on the first stuck server tick.
     */
    @Nullable private UUID stuckToId;
    private Vec3 stuckOffset = Vec3.ZERO;
    /**
     * Can be true while stuckHull is null after a load; tick then finds the hull again from
     * stuckBlock.
     */
    private boolean onHull;
    @Nullable private PhysicsStructure stuckHull;
    /**
     * Stuck point in the hull's local frame, turned back into world space each tick.
     */
    private Vec3 hullLocal = Vec3.ZERO;
    private Vec3 hullNormal = new Vec3(0, 1, 0);

    public BoogerBomb(EntityType<? extends BoogerBomb> type, Level level) {
        super(type, level);
    }

    /** Fire a Booger from {@code owner}'s {@code from} with the given velocity. */
    public static BoogerBomb shoot(ServerPlayer owner, Vec3 from, Vec3 velocity, ExplosionSpec spec, int fuse) {
        BoogerBomb b = new BoogerBomb(BomuEntities.BOOGER.get(), owner.level());
        b.setOwner(owner);
        b.setPos(from);
        b.setDeltaMovement(velocity);
        b.spec = spec;
        b.fuse = fuse;
        owner.level().addFreshEntity(b);
        return b;
    }

    /** Number of Boogers owned by {@code owner} within 128 blocks of them. */
    public static int active(ServerPlayer owner) {
        // The search area is a box grown by 128 on each axis around the owner's bounding box, and
        // owners are matched by identity.
        return owner.serverLevel().getEntities(BomuEntities.BOOGER.get(),
                owner.getBoundingBox().inflate(128),
                b -> b.getOwner() == owner).size();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STUCK, false);
    }

    public boolean stuck() {
        return entityData.get(STUCK);
    }

    @Override
    protected double getDefaultGravity() {
        // Only applied in flight; a stuck Booger skips the projectile tick.
        return GRAVITY;
    }

    @Override
    public void tick() {
        // Both checks must show flight, so a client that only received the STUCK flag also stops
        // moving.
        if (stuckTicks < 0 && !stuck()) {
            super.tick();
            // With MAX_LIFE 80, the check first passes on the 81st flight tick.
            if (!level().isClientSide() && ++life > MAX_LIFE) {
                detonate();
            }
            return;
        }

        // Stuck: keep velocity at zero and write the position directly every
        // tick; the client just mirrors the server's position.
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide()) {
            return;
        }
        stuckTicks++;
        // Finds the hull again after a reload, when only onHull and stuckBlock came back from the
        // save.
        if (onHull && stuckHull == null && stuckBlock != null) {
            stuckHull = PhysicsWorld.structureAt(level(), stuckBlock);
        }
        if (stuckTo == null && stuckToId != null) {
            // Returns null while the host isn't loaded, so the lookup is tried again on later
            // ticks.
            stuckTo = ((ServerLevel) level()).getEntity(stuckToId);
        }
        if (stuckTo != null) {
            // A dead or removed entity host explodes the Booger before it moves.
            if (!stuckTo.isAlive()) { detonate(); return; }
            setPos(stuckTo.position().add(stuckOffset));
        } else if (stuckHull != null) {
            // Host is a physics ship: follow its motion; an invalid hull
            // or a broken host block detonates the Booger.
            if (!stuckHull.isValid()
                    || (stuckBlock != null && level().getBlockState(stuckBlock).isAir())) {
                detonate();
                return;
            }
            setPos(stuckHull.toWorld(hullLocal));
            normal = stuckHull.dirToWorld(hullNormal);
        } else if (!onHull && stuckBlock != null && level().getBlockState(stuckBlock).isAir()) {
            detonate();
            return;
        }
        // stuckTicks is 0 at impact and goes up before this check, so a fuse of 40 explodes on the
        // 40th stuck tick.
        if (stuckTicks >= fuse) {
            detonate();
        }
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Never latch onto another ability entity.
        return !(target instanceof AbilityEntity) && super.canHitEntity(target);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        // The normal and location come from PhysicsWorld, so a hit on a moving hull is given in
        // world coordinates.
        Vec3 n = PhysicsWorld.worldNormal(level(), hit);
        // Pull the stuck point slightly off the surface along its face normal.
        Vec3 at = PhysicsWorld.worldLocation(level(), hit).add(n.scale(0.06));
        PhysicsStructure hull = PhysicsWorld.structureAt(level(), hit.getBlockPos());
        if (hull != null) {
            // Stuck to a physics ship: anchor in its local frame so it rides
            // the hull.
            stuckHull = hull;
            onHull = true;
            hullLocal = hull.toLocal(at);
            // Kept in the hull frame as the face direction; tick turns it into a world normal each
            // tick.
            hullNormal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        }
        // stick can explode at once when fuse is 0 or less; detonate does not use stuckBlock, so
        // setting it afterwards is fine.
        stick(at, n);
        stuckBlock = hit.getBlockPos();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        AABB box = target.getBoundingBox();
        Vec3 at = hit.getLocation();
        // Clamps the hit point into the target's box, e.g. x 5.3 against a box from 4 to 5 gives
        // 5, so the Booger sits on the body.
        Vec3 inside = new Vec3(
                Math.max(box.minX, Math.min(box.maxX, at.x)),
                Math.max(box.minY, Math.min(box.maxY, at.y)),
                Math.max(box.minZ, Math.min(box.maxZ, at.z)));
        // Faces back against the direction of travel; the 1e-6 squared-speed cutoff avoids
        // normalising a zero vector and falls back to straight up.
        Vec3 n = getDeltaMovement().lengthSqr() > 1.0e-6
                ? getDeltaMovement().normalize().scale(-1) : new Vec3(0, 1, 0);
        stick(inside, n);
        stuckTo = target;
        // Offset from the host's position, so tick can follow the host as it moves.
        stuckOffset = inside.subtract(target.position());
    }

    private void stick(Vec3 at, Vec3 n) {
        setPos(at);
        setDeltaMovement(Vec3.ZERO);
        this.normal = n;
        this.stuckTicks = 0;
        // Sound, particles, the synced flag and impact detonation happen only on the server.
        if (!level().isClientSide()) {
            entityData.set(STUCK, true);
            level().playSound(null, at.x, at.y, at.z, BomuSounds.CANNON_SPLAT.get(),
                    SoundSource.PLAYERS, 0.7f, 0.9f + random.nextFloat() * 0.3f);
            ServerFx.sendNear((ServerLevel) level(),
                    BomuFx.SPLAT, getId(), at, n, 1.0f,
                    random.nextLong(), 0, 48);
            // Without a positive fuse the Booger detonates on impact.
            if (fuse <= 0) {
                detonate();
            }
        }
    }

    private void detonate() {
        // Guard that makes repeated calls do nothing once the entity is removed, and keeps the
        // client from exploding.
        if (isRemoved() || !(level() instanceof ServerLevel server)) {
            return;
        }
        // The entity is removed before the blast.
        discard();
        ServerPlayer owner = getOwner() instanceof ServerPlayer p ? p : null;
        ExplosionSpec s = spec != null ? spec
                : new ExplosionSpec(1.6f, 1.6f, 0.5f, 4.0f, 0.5f, 0,
                        ExplosionProfile.SMALL, BomuAbilities.CANNON.id());
        // Pushes the blast point 0.15 out along the normal, off the surface; a living host takes
        // the blast at the Booger's own position.
        Vec3 at = position().add(normal.scale(0.15));
        if (stuckTo instanceof LivingEntity) {
            at = position();
        }
        BombExplosionService
                .detonate(server, at, normal, s, owner);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (spec != null) {
            tag.put("Spec", spec.save());
        }
        tag.putInt("Fuse", fuse);
        tag.putInt("Life", life);
        tag.putInt("StuckTicks", stuckTicks);
        // Fields for the stuck state are written only once the Booger has stuck.
        if (stuckTicks >= 0) {
            putVec(tag, "Normal", normal);
            if (stuckBlock != null) {
                tag.putLong("StuckBlock", stuckBlock.asLong());
            }
            // Prefers the live host's UUID and falls back to one that was loaded but not yet
            // resolved.
            UUID host = stuckTo != null ? stuckTo.getUUID() : stuckToId;
            if (host != null) {
                tag.putUUID("StuckTo", host);
            }
            putVec(tag, "StuckOffset", stuckOffset);
            tag.putBoolean("OnHull", onHull);
            putVec(tag, "HullLocal", hullLocal);
            putVec(tag, "HullNormal", hullNormal);
        }
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("X", v.x);
        t.putDouble("Y", v.y);
        t.putDouble("Z", v.z);
        tag.put(key, t);
    }

    /**
     * A missing key keeps the caller's current value, which is the field's default.
     */
    private static Vec3 getVec(CompoundTag tag, String key, Vec3 fallback) {
        if (!tag.contains(key)) {
            return fallback;
        }
        CompoundTag t = tag.getCompound(key);
        return new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        spec = tag.contains("Spec") ? ExplosionSpec.load(tag.getCompound("Spec")) : null;
        fuse = tag.getInt("Fuse");
        life = tag.getInt("Life");
        // A missing key means the Booger was saved in flight.
        stuckTicks = tag.contains("StuckTicks") ? tag.getInt("StuckTicks") : -1;
        if (stuckTicks >= 0) {
            normal = getVec(tag, "Normal", normal);
            stuckBlock = tag.contains("StuckBlock") ? BlockPos.of(tag.getLong("StuckBlock")) : null;
            stuckToId = tag.hasUUID("StuckTo") ? tag.getUUID("StuckTo") : null;
            stuckOffset = getVec(tag, "StuckOffset", stuckOffset);
            onHull = tag.getBoolean("OnHull");
            hullLocal = getVec(tag, "HullLocal", hullLocal);
            hullNormal = getVec(tag, "HullNormal", hullNormal);
            // Restores the synced flag so the stuck branch of tick runs again after loading.
            entityData.set(STUCK, true);
        }
    }
}
