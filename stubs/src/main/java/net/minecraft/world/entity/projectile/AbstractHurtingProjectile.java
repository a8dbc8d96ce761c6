// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile flying straight with an acceleration.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = findHit();
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflectSelf(hit);
        }
        if (isRemoved()) {
            return;
        }
        Vec3 d = getDeltaMovement();
        setPos(getX() + d.x, getY() + d.y, getZ() + d.z);
        if (d.lengthSqr() > 0) {
            d = d.add(d.normalize().scale(accelerationPower));
        }
        // Inertia is always 0.95 here; Minecraft uses a lower liquid inertia while the projectile
        // is in water.
        setDeltaMovement(d.scale(0.95));
    }
}
