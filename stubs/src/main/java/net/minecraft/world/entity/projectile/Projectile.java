// Stand-in for Minecraft's Projectile: an Entity with an owner that hits things.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            cachedOwner = sl.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize().add(random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, h)));
        yRotO = getYRot();
        xRotO = getXRot();
    }


    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity owner = getOwner();
        // Never hits the owner; Minecraft can, once the projectile has left the owner.
        return owner == null || !owner.isPassengerOfSameVehicle(target) && target != owner;
    }

    /** The first block or entity hit by moving along the current delta movement. */
    protected HitResult findHit() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        AABB sweep = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0);
        EntityHitResult e = ProjectileUtil.getEntityHitResult(level(), this, from, to, sweep, this::canHitEntity);
        return e != null ? e : hit;
    }

    /** Posts ProjectileImpactEvent, then runs onHit unless it was cancelled. */
    protected void hitTargetOrDeflectSelf(HitResult hit) {
        if (hit.getType() == HitResult.Type.MISS) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            return;
        }
        // Always runs onHit; Minecraft may deflect the projectile instead.
        onHit(hit);
    }

    protected void onHit(HitResult hit) {
        if (hit.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) hit);
        } else if (hit.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) hit);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {
    }

    /**
     * Empty; Minecraft's tells the hit block via its onProjectileHit.
     */
    protected void onHitBlock(BlockHitResult hit) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only Owner is saved; Minecraft also saves LeftOwner and HasBeenShot.
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
    }
}
