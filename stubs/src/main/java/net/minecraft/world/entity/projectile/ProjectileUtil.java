// Stand-in for Minecraft's ProjectileUtil: ray tests against entities.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity in the box (other than the shooter) whose inflated box the segment from..to crosses within maxDistanceSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = eb.clip(from, to);
            if (eb.contains(from)) {
                if (best >= 0) {
                    hit = e;
                    at = clip.orElse(from);
                    best = 0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                // Minecraft treats an entity sharing the shooter's root vehicle specially here;
                // this stub does not.
                if (d < best || best == 0 && hit == null) {
                    hit = e;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    hit = e;
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }
}
