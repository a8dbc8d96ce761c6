package com.dravozo.core.util;

import com.dravozo.core.body.BodyShell;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.world.AbilityEntity;
import com.dravozo.core.world.DebrisEntity;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Shared helpers for finding, damaging and moving entities from abilities.
 */
public final class Targeting {

    /** Whether an ability may damage the target. */
    public static boolean canHurt(ServerPlayer caster, Entity target) {
        // Only live, non-spectator living entities other than the caster can be hurt.
        if (!(target instanceof LivingEntity living) || target == caster || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        // Marker armor stands are skipped.
        if (target instanceof ArmorStand stand && stand.isMarker()) {
            return false;
        }
        if (target instanceof Player other) {
            // Players also need the config switch, survival or adventure mode, and the caster's
            // PvP permission.
            if (!CoreConfig.AFFECT_PLAYERS.get() || other.isCreative() || !caster.canHarmPlayer(other)) {
                return false;
            }
        }
        if (caster.isAlliedTo(living)) {
            return false;
        }
        // Never hit entities owned by the caster.
        if (target instanceof OwnableEntity ownable && caster.getUUID().equals(ownable.getOwnerUUID())) {
            return false;
        }
        return true;
    }

    /** Whether an ability may push the target. Living targets must also pass {@link #canHurt}. */
    public static boolean canPush(ServerPlayer caster, Entity target) {
        if (target == caster || target.isSpectator() || !target.isAlive()) {
            return false;
        }
        if (target instanceof DebrisEntity || target instanceof AbilityEntity || target instanceof Projectile) {
            return false;
        }
        // Shells and parts are never pushed themselves; resolve maps them to the entity they stand
        // for.
        if (target instanceof BodyShell || target instanceof PartEntity<?>) {
            return false;
        }
        // A living target may be pushed only if it may also be hurt.
        if (target instanceof LivingEntity) {
            return canHurt(caster, target);
        }
        return target.isPushable() || target instanceof ItemEntity || target instanceof PrimedTnt;
    }

    /** Maps entity parts to their parent (or a body shell's owner); bare body shells resolve to null. */
    @Nullable
    public static Entity resolve(Entity entity) {
        if (entity instanceof PartEntity<?> part) {
            Entity parent = part.getParent();
            // A part of a body shell resolves to the shell's owner, not the shell.
            return parent instanceof BodyShell shell ? shell.bodyOwnerEntity() : parent;
        }
        return entity instanceof BodyShell ? null : entity;
    }

    public static void addResolved(List<Entity> out, Entity entity, Predicate<Entity> filter) {
        Entity resolved = resolve(entity);
        // The filter sees the resolved entity. Duplicates are skipped, so a multi-part entity is
        // counted once.
        if (resolved != null && !out.contains(resolved) && filter.test(resolved)) {
            out.add(resolved);
        }
    }

    public static List<Entity> inBox(ServerLevel level, @Nullable Entity except, AABB box, Predicate<Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : level.getEntities(except, box)) {
            addResolved(out, entity, filter);
        }
        return out;
    }

    public static List<Entity> inRadius(ServerLevel level, Vec3 center, double radius, Predicate<Entity> filter) {
        double r2 = radius * radius;
        List<Entity> out = new ArrayList<>();
        // The box is only a coarse query. The sphere test uses bounding-box centres, so a large
        // entity overlapping the sphere may still be left out.
        for (Entity entity : level.getEntities((Entity) null, new AABB(center, center).inflate(radius),
                f -> f.getBoundingBox().getCenter().distanceToSqr(center) <= r2)) {
            addResolved(out, entity, filter);
        }
        return out;
    }

    /** Entities the caster can hurt within {@code radius} of the segment from {@code a} to {@code b}. */
    public static List<Entity> inCapsule(ServerLevel level, ServerPlayer caster, Vec3 a, Vec3 b, double radius) {
        List<Entity> out = new ArrayList<>();
        // The extra block leaves room for the half-width added in capsuleHits.
        capsuleHits(level.getEntities((Entity) null, new AABB(a, b).inflate(radius + 1.0)), caster, a, b, radius, out);
        return out;
    }

    public static void capsuleHits(List<Entity> candidates, ServerPlayer caster, Vec3 a, Vec3 b, double radius, List<Entity> out) {
        Vec3 ab = b.subtract(a);
        // The floor avoids dividing by zero when a equals b; the capsule then acts as a sphere
        // around a.
        double len2 = Math.max(1.0e-6, ab.lengthSqr());
        for (Entity entity : candidates) {
            Vec3 c = entity.getBoundingBox().getCenter();
            // Projection of the centre onto the segment, clamped to its ends. Example: a=(0,0,0),
            // b=(10,0,0), centre (4,3,0) gives t=0.4, closest (4,0,0), distance 3.
            double t = Math.max(0.0, Math.min(1.0, c.subtract(a).dot(ab) / len2));
            Vec3 closest = a.add(ab.scale(t));
            // Continuing the example: radius 2 and width 0.6 give reach 2.3, which is a miss at
            // distance 3.
            double reach = radius + entity.getBbWidth() * 0.5;
            if (closest.distanceToSqr(c) <= reach * reach) {
                addResolved(out, entity, f -> canHurt(caster, f));
            }
        }
    }

    /** Narrow frontal search. {@code halfAngleRadians} is measured from the centre axis. */
    public static List<Entity> inCone(ServerLevel level, Vec3 apex, Vec3 dir, double length, double halfAngleRadians, Predicate<Entity> filter) {
        Vec3 d = dir.normalize();
        double cos = Math.cos(halfAngleRadians);
        // Only the box uses the 1.5-radian cap, because tan grows without bound toward 90 degrees.
        // The exact angle test is below.
        AABB box = new AABB(apex, apex.add(d.scale(length))).inflate(length * Math.tan(Math.min(halfAngleRadians, 1.5)) + 1.0);
        // Entities very close to the apex always count, whatever their direction.
        List<Entity> out = new ArrayList<>();
        for (Entity entity : level.getEntities((Entity) null, box, f -> {
            Vec3 to = f.getBoundingBox().getCenter().subtract(apex);
            double dist = to.length();
            if (dist < 1.2) {
                return true;
            }
            double along = to.dot(d);
            // along/dist is the cosine of the angle to the axis; 30 degrees gives about 0.866. The
            // width allowance admits entities slightly past the tip.
            return along > 0.0 && along <= length + f.getBbWidth() && along / dist >= cos;
        })) {
            addResolved(out, entity, filter);
        }
        return out;
    }

    /**
     * Damages the target with the caster as source. On a hit, records the caster's combat tick and
     * grants Mastery experience.
     */
    public static boolean hurt(ServerPlayer caster, Entity target, float amount, ResourceKey<DamageType> type) {
        // Zero or negative amounts never call hurt.
        if (!canHurt(caster, target) || amount <= 0.0F) {
            return false;
        }
        // hurt can refuse the hit, e.g. through invulnerability. Combat tick and XP are recorded
        // only when it lands.
        boolean hit = target.hurt(DFDamageTypes.source(caster.level(), type, caster), amount);
        if (hit) {
            PlayerFruitData data = DFAttachments.data(caster);
            data.setLastCombatTick(caster.level().getGameTime());
            Mastery.addXp(caster, data, CoreConfig.XP_PER_HIT.get().floatValue());
        }
        return hit;
    }

    /**
     * Sets the target's velocity, reduced by its knockback resistance, and syncs it to the client.
     */
    public static void launch(Entity target, Vec3 velocity) {
        Vec3 v = velocity;
        if (target instanceof LivingEntity living) {
            double resist = living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            // Resistance of 1 or more gives zero velocity. Resistance 0.4 keeps 60%.
            v = v.scale(Math.max(0.0, 1.0 - resist));
        }
        target.setDeltaMovement(v);
        target.hasImpulse = true;
        if (target instanceof ServerPlayer player) {
            // Player motion is client-driven, so the packet goes to that player at once. Other
            // entities are flagged for the normal tracker sync.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        } else {
            target.hurtMarked = true;
        }
    }

    /**
     * Sets an entity's own velocity, ignoring knockback resistance, after passing it to
     * {@link StructureForces#takeoff}.
     */
    public static void moveSelf(Entity self, Vec3 velocity) {
        // takeoff gets the new velocity before it is applied.
        StructureForces.takeoff(self, velocity);
        self.setDeltaMovement(velocity);
        self.hasImpulse = true;
        if (self instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        } else {
            self.hurtMarked = true;
        }
    }

    /** Adds the impulse to the target's current velocity. */
    public static void push(Entity target, Vec3 impulse) {
        // Resistance scales the whole sum, not just the impulse. Current (0,0.2,0) plus impulse
        // (1,0,0) at resistance 0.5 gives (0.5,0.1,0).
        launch(target, target.getDeltaMovement().add(impulse));
    }

    private Targeting() {}
}
