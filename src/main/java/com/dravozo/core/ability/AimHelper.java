package com.dravozo.core.ability;

import com.dravozo.DravoZo;
import com.dravozo.core.network.AimPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves a player's crosshair into the direction abilities fire in.
 *
 * <p>The client reports the point under its crosshair ({@link AimPayload}); the server keeps
 * the latest one per player and honours it only while it is recent, within range and close to
 * the player's look.
 */
public final class AimHelper {

    /** The furthest an aim point may be from the player's eye, in blocks. */
    public static final double MAX_RANGE = 160.0;

    /** How far from the player's look an aim point may be, in degrees. */
    public static final double MAX_ANGLE = 35.0;
    /**
     * Comparing the dot product of two unit vectors against this cosine gives the angle test
     * without calling acos each time.
     */
    private static final double COS_MAX = Math.cos(Math.toRadians(MAX_ANGLE));

    /** An aim point older than this many ticks is ignored. */
    public static final int STALE_TICKS = 25;

    /** An aim point closer than this to the eye (or origin) is treated as no aim at all. */
    private static final double MIN_DISTANCE = 1.0;

    /**
     * Set from {@code -Ddravozo.aimdebug=true} to log every honoured aim: look direction,
     * aimed direction and the angle between them.
     */
    public static volatile boolean debug = Boolean.getBoolean("dravozo.aimdebug");

    private record Aim(Vec3 point, int tick) {}

    private static final Map<UUID, Aim> AIMS = new ConcurrentHashMap<>();

    /**
     * Records what a client last reported from its crosshair. An invalid or non-finite point
     * clears the stored aim.
     */
    public static void receive(ServerPlayer player, AimPayload payload) {
        Vec3 p = payload.point();
        // NaN would pass both range comparisons below, so non-finite points are dropped here
        // instead.
        if (!payload.valid() || !Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) {
            AIMS.remove(player.getUUID());
            return;
        }
        // The point is stamped with the server's tick on arrival, never a client-supplied time.
        AIMS.put(player.getUUID(), new Aim(p, player.server.getTickCount()));
    }

    public static void forget(UUID id) {
        AIMS.remove(id);
    }

    /**
     * Where the client reports pointing, or {@code null} if there is no current, in-range aim
     * point within {@link #MAX_ANGLE} of the player's look.
     */
    @Nullable
    public static Vec3 point(Player player) {
        if (!(player instanceof ServerPlayer sp)) {
            return null;
        }
        Aim aim = AIMS.get(sp.getUUID());
        if (aim == null) {
            return null;
        }
        // A stale aim must not steer a move.
        int age = sp.server.getTickCount() - aim.tick;
        // A negative age means the tick counter went backwards. Ages from 0 through 25 inclusive
        // are honoured.
        if (age < 0 || age > STALE_TICKS) {
            return null;
        }
        // Range and angle are always measured from the eye, even when lookFrom uses another
        // origin.
        Vec3 to = aim.point.subtract(sp.getEyePosition());
        double distance = to.length();
        if (distance < MIN_DISTANCE || distance > MAX_RANGE) {
            return null;
        }
        // Reject points too far off the player's look direction.
        Vec3 look = to.scale(1.0 / distance);
        if (look.dot(sp.getLookAngle()) < COS_MAX) {
            return null;
        }
        return aim.point;
    }

    /**
     * The direction an ability fires in: toward the aim point when there is a current one
     * (see {@link #point(Player)}), otherwise the player's look.
     */
    public static Vec3 look(Player player) {
        return lookFrom(player, player.getEyePosition());
    }

    /**
     * The direction toward the aim point from {@code origin}, which need not be the player's
     * eyes; the player's look when there is no usable aim point.
     */
    public static Vec3 lookFrom(Player player, Vec3 origin) {
        Vec3 look = player.getLookAngle();
        Vec3 point = point(player);
        if (point == null) {
            return look;
        }
        Vec3 to = point.subtract(origin);
        // The origin may sit on the point even when the eye does not. Normalising a near-zero
        // vector would give a meaningless direction.
        if (to.lengthSqr() < MIN_DISTANCE * MIN_DISTANCE) {
            return look;
        }
        Vec3 dir = to.normalize();
        if (debug) {
            DravoZo.LOGGER.info("[dravozo aim] {}: look {} -> crosshair {} ({} deg apart), point {}",
                    player.getGameProfile().getName(), fmt(look), fmt(dir),
                    String.format("%.2f", Math.toDegrees(Math.acos(Math.min(1.0, look.dot(dir))))),
                    fmt(point));
        }
        return dir;
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

    private AimHelper() {}
}
