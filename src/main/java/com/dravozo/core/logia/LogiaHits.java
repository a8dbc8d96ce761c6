package com.dravozo.core.logia;

import com.dravozo.core.network.LogiaHitPayload;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds the ring-particle payloads.
 *
 * <p>The ring is centred on the entry point of the hit vector into the body's bounding box
 * (ray vs AABB).
 */
public final class LogiaHits {

    /** Hits per victim, sent to its trackers at end of tick. */
    private static final Map<ServerPlayer, List<LogiaHitPayload.Hit>> PENDING =
            new IdentityHashMap<>();

    private LogiaHits() {}

    /** Queues one hit toward every tracker of the player, sent en masse at end of tick. */
    public static void add(ServerPlayer victim, DamageSource source, LogiaDamage.Decision decision) {
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();
        Vec3 from;
        Vec3 vector = null;
        float size;
        // The direct entity differs from the attacker for projectiles: the ring follows the
        // projectile's motion and width.
        if (direct != null && direct != attacker) {
            from = direct.position();
            vector = direct.getDeltaMovement();
            size = direct.getBbWidth();
        } else if (attacker instanceof LivingEntity living) {
            // Melee: look vector; a held item makes the ring larger.
            from = living.getEyePosition();
            vector = living.getLookAngle();
            // Ring width is 0.75 for an empty hand and 1.15 when an item is held.
            size = living.getMainHandItem().isEmpty() ? 0.75f : 1.15f;
        } else {
            if (source.getSourcePosition() != null) {
                from = source.getSourcePosition();
                size = 2.0f; // positional damage: a wide front
            } else {
                from = null; // no origin: shown from above at the body's centre
                size = 0.5f;
            }
        }
        // The id prefers the direct entity, then the attacker, and is -1 when neither exists.
        add(victim, from, vector, decision, direct != null ? direct.getId()
                : attacker != null ? attacker.getId() : -1, size);
    }

    /** Queues one hit toward every tracker of the player, sent en masse at end of tick. */
    public static void add(ServerPlayer victim, @Nullable Vec3 from, @Nullable Vec3 vector,
                           LogiaDamage.Decision decision, int attackerId) {
        add(victim, from, vector, decision, attackerId, 0.5f);
    }

    /** Queues one hit toward every tracker of the player, sent en masse at end of tick. */
    public static void add(ServerPlayer victim, @Nullable Vec3 from, @Nullable Vec3 vector,
                           LogiaDamage.Decision decision, int attackerId, float size) {
        AABB box = victim.getBoundingBox();
        Vec3 center = box.getCenter();
        Vec3 dir;
        Vec3 origin;
        if (from == null) {
            // No origin: the ring points straight down onto the centre.
            dir = new Vec3(0, -1, 0);
            origin = center;
        } else {
            // Motion with a squared length of 1e-4 or less (speed up to 0.01) counts as none, and
            // the ray aims at the centre instead.
            dir = vector != null && vector.lengthSqr() > 1e-4
                    ? vector.normalize() : center.subtract(from).normalize();
            // The ray runs 2 blocks past the centre's distance so it crosses the whole box, e.g.
            // 10 blocks away gives a 12-block ray.
            Vec3 far = from.add(dir.scale(from.distanceTo(center) + 2));
            origin = box.clip(from, far).orElse(null);
            if (origin == null) { // the vector misses the box: aim at the centre instead
                dir = center.subtract(from).normalize();
                origin = box.clip(from, from.add(dir.scale(from.distanceTo(center) + 2)))
                        .orElse(clamp(box, from));
            }
        }
        List<LogiaHitPayload.Hit> batch = PENDING.computeIfAbsent(victim, k -> new ArrayList<>(2));
        // At most 4 hits per victim per tick; extra hits are dropped.
        if (batch.size() < 4)
            batch.add(new LogiaHitPayload.Hit(origin, dir, decision.category().ordinal(),
                    decision.bypass() == LogiaBypassSource.HAKI ? 2
                            : decision.rule() == HitRule.PARTIAL ? 1 : 0, attackerId, size));
    }

    /**
     * Clamps each axis to the box, giving the nearest point on or inside it; a point already
     * inside comes back unchanged.
     */
    private static Vec3 clamp(AABB box, Vec3 p) {
        return new Vec3(Math.max(box.minX, Math.min(box.maxX, p.x)),
                Math.max(box.minY, Math.min(box.maxY, p.y)),
                Math.max(box.minZ, Math.min(box.maxZ, p.z)));
    }

    /** End-of-tick flush: one payload per victim to every tracker + self. */
    public static void flush() {
        if (PENDING.isEmpty()) return;
        for (var e : PENDING.entrySet()) {
            ServerPlayer victim = e.getKey();
            // Hits of removed victims are not sent but are still discarded by the clear below.
            if (victim.isRemoved()) continue;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim,
                    new LogiaHitPayload(victim.getId(), List.copyOf(e.getValue())));
        }
        PENDING.clear();
    }
}
