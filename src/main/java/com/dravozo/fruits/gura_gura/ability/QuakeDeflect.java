package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Deflects projectiles caught inside an {@link ImpactShape}: each one is turned away, sped up and
 * handed to the deflecting entity, and ability projectiles in the shape are shattered.
 */
public final class QuakeDeflect {

    /**
     * Turns every projectile inside {@code shape} that is not owned by {@code owner} away from it
     * and makes {@code owner} its new owner. Returns the number of projectiles deflected or
     * shattered; 0 when there is no owner or not on the server.
     */
    public static int sweep(@Nullable Entity owner, ImpactShape shape, @Nullable Vec3 out) {
        // A null owner, or a non-server level, fails the check below and returns 0.
        Level level = owner == null ? null : owner.level();
        if (!(level instanceof ServerLevel sl)) {
            return 0;
        }
        int caught = 0;
        for (Projectile p :
                sl.getEntitiesOfClass(
                        Projectile.class,
                        shape.bounds(),
                        x -> x.isAlive() && x.getOwner() != owner && !(x instanceof QuakeSlashEntity) && shape.power(x.position()) > 0.0)) {
            Vec3 vel = p.getDeltaMovement();
            Vec3 away = away(shape, p.position(), out);
            // At least 1.2 blocks per tick, and 15% faster than it came in.
            double speed = Math.max(1.2D, vel.length() * 1.15D);
            p.setDeltaMovement(away.scale(speed));
            // Once re-owned, the projectile fails the owner filter on later sweeps by the same
            // owner, so it is deflected only once.
            p.setOwner(owner);
            p.hasImpulse = true;
            p.hurtMarked = true;
            if (p instanceof AbstractHurtingProjectile h) {
                h.accelerationPower = 0.1;
            }
            if (p instanceof AbstractArrow arrow) {
                // A deflected arrow always returns as a critical arrow.
                arrow.setCritArrow(true);
            }
            ServerFx.send(p, GuraFx.AURA_DEFLECT, p.position(), vel, 1.0f, 0L, 0);
            caught++;
        }
        // Shattered ability projectiles use the push direction if one is given, else straight up.
        Vec3 fallback = out != null && out.lengthSqr() > 1.0E-6 ? out.normalize() : new Vec3(0.0, 1.0, 0.0);
        return caught + AbilityProjectiles.shatter(sl, owner, p -> shape.power(p) > 0.0, fallback);
    }

    /** Sweep over a plain sphere, pushing radially outwards. */
    public static int sweep(@Nullable Entity owner, Vec3 centre, double radius) {
        return sweep(owner, ImpactShape.sphere(centre, radius), null);
    }

    private static Vec3 away(ImpactShape shape, Vec3 from, @Nullable Vec3 out) {
        if (out != null && out.lengthSqr() > 1.0E-6) {
            // A given push direction wins, tilted slightly upwards.
            return out.normalize().add(0.0, 0.08, 0.0).normalize();
        }
        // Otherwise radially out of the shape's centre with an upward tilt; straight up at the centre.
        Vec3 a = from.subtract(shape.center());
        // Radial pushes tilt up by 0.25 before normalising, a stronger tilt than the 0.08 used for
        // a given direction.
        return a.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 1.0, 0.0) : a.normalize().add(0.0, 0.25, 0.0).normalize();
    }

    private QuakeDeflect() {}
}
