package com.dravozo.fruits.supa_supa;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Horizontal motion integration for Blade Skates. */
public final class SkateMotion {

    public record Params(double maxSpeed, double acceleration, double glide,
                         double brake, double turnRate) {}

    /**
     * Steps horizontal velocity {@code v} for one tick given movement input relative
     * to the look direction, ice-like glide when grounded (drift + slow turn) and a
     * capped airborne carry.
     *
     * @param forward forward input, negative for backward
     * @param strafe  strafe input, positive for right
     * @param yaw     facing degrees (Minecraft convention)
     */
    public static Vec3 step(Vec3 v, double forward, double strafe, float yaw,
                            boolean onGround, boolean braking, Params p) {
        double rad = Math.toRadians(yaw);
        // At yaw 0 this gives (0, 1), facing +Z.
        double fx = -Math.sin(rad), fz = Math.cos(rad);     // look forward (horizontal)
        double sx = fz, sz = -fx;                           // strafe right
        double vx = v.x, vz = v.z;
        double speed = Math.sqrt(vx * vx + vz * vz);

        if (!onGround) {
            // mid-air committal carry: barely steerable
            vx = vx * 0.99 + fx * p.acceleration() * 0.1 * Math.max(0, forward);
            vz = vz * 0.99 + fz * p.acceleration() * 0.1 * Math.max(0, forward);
            return cap(vx, vz, p.maxSpeed());
        }

        // 1) veering: turn the travel direction toward the wished direction
        double wx = fx * Math.max(0.35, forward) + sx * strafe * 0.8;
        double wz = fz * Math.max(0.35, forward) + sz * strafe * 0.8;
        double wl = Math.sqrt(wx * wx + wz * wz);
        // Skips steering when velocity or the wish is near zero, where atan2 has no meaningful
        // angle.
        if (speed > 1.0E-4 && wl > 1.0E-4) {
            double cur = Math.atan2(vz, vx);
            double want = Math.atan2(wz / wl, wx / wl);
            // Wrapping picks the shorter way round, within ±180 degrees.
            double delta = Mth.wrapDegrees(Math.toDegrees(want - cur));
            // turnRate is in radians per tick and caps how far travel can swing each tick.
            double maxTurn = Math.toDegrees(p.turnRate());
            double turn = Math.toRadians(Mth.clamp(delta, -maxTurn, maxTurn));
            double ang = cur + turn;
            // veering costs a little speed (brakes into the corner)
            double keep = 1.0 - 0.06 * Math.abs(turn);
            vx = Math.cos(ang) * speed * keep;
            vz = Math.sin(ang) * speed * keep;
        }

        // 2) acceleration along facing / strafe
        if (forward > 0) {
            vx += fx * p.acceleration() * forward;
            vz += fz * p.acceleration() * forward;
        }
        if (strafe != 0) {
            vx += sx * p.acceleration() * 0.3 * strafe;
            vz += sz * p.acceleration() * 0.3 * strafe;
        }

        // 3) glide / brake
        double f = braking || forward < 0 ? p.brake() : p.glide();
        vx *= f;
        vz *= f;
        return cap(vx, vz, p.maxSpeed());
    }

    /**
     * Scales only the horizontal length down to max and keeps the direction. Y is always returned
     * as 0.
     */
    private static Vec3 cap(double vx, double vz, double max) {
        double s = Math.sqrt(vx * vx + vz * vz);
        if (s > max) {
            vx *= max / s;
            vz *= max / s;
        }
        return new Vec3(vx, 0, vz);
    }

    /**
     * True if the horizontal distance travelled this tick exceeds the maximum speed
     * plus a tolerance.
     */
    public static boolean tooFast(double horizontalBlocks, double maxSpeed) {
        // For example, maxSpeed 1.0 allows up to 1.4 blocks per tick.
        return horizontalBlocks > maxSpeed * 1.25 + 0.15;
    }

    private SkateMotion() {}
}
