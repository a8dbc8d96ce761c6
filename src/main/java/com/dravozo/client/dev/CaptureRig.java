package com.dravozo.client.dev;

import net.minecraft.client.Minecraft;

/**
 * Orbital capture camera. The tick driver writes smoothed target samples, the
 * camera reads an interpolated position at a fixed yaw and pitch around the
 * followed entity.
 */
public final class CaptureRig {

	/**
	 * All state is static, so there is only one rig, and a new follow replaces the previous
	 * target.
	 */
	private static boolean active;
	private static int targetId = -1;
	private static double distance, lift;
	private static float yaw, pitch;

	private static double sx, sy, sz;
	private static double ox, oy, oz;
	private static boolean primed;
	private static net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.ZERO;

	/** @param target the entity to orbit; tracked by id, so it stays live. */
	public static void follow(net.minecraft.world.entity.Entity target, double dist, float yawDeg, float pitchDeg,
			double liftBlocks) {
		active = true;
		// The entity is looked up by id every tick; if it is gone, tick keeps the last sample and
		// the camera holds still.
		targetId = target.getId();
		distance = dist;
		yaw = yawDeg;
		pitch = pitchDeg;
		lift = liftBlocks;
		primed = false; // snap to the target on the next tick instead of swinging over
	}

	public static void off() {
		active = false;
		targetId = -1;
	}

	public static boolean active() {
		return active;
	}

	/** Called from the tick driver: write the next position sample. */
	public static void tick() {
		final Minecraft mc = Minecraft.getInstance();
		if (!active || mc.level == null) return;
		final var e = mc.level.getEntity(targetId);
		if (e == null) {
			ox = sx; oy = sy; oz = sz;
			return;
		}
		final double tx = e.getX();
		// The aim point is the middle of the entity's hitbox, raised by lift.
		final double ty = e.getY() + e.getBbHeight() * 0.5 + lift;
		final double tz = e.getZ();
		// The previous sample is saved first so that position() can interpolate between last tick
		// and this tick.
		ox = sx; oy = sy; oz = sz;
		if (!primed) {
			ox = sx = tx; oy = sy = ty; oz = sz = tz;
			primed = true;
		} else {
			// ease toward the target to soften its motion
			sx += (tx - sx) * 0.3;
			sy += (ty - sy) * 0.3;
			sz += (tz - sz) * 0.3;
		}
	}

	/**
	 * The camera position for this frame: {@code yaw} and {@code pitch} are Minecraft's
	 * own conventions (degrees, yaw 0 = looking south/+Z, pitch positive = looking
	 * down), and the camera is pushed back from the target along that view direction.
	 * The result is also cached.
	 */
	public static net.minecraft.world.phys.Vec3 position(float partialTick) {
		final double cx = net.minecraft.util.Mth.lerp(partialTick, ox, sx);
		final double cy = net.minecraft.util.Mth.lerp(partialTick, oy, sy);
		final double cz = net.minecraft.util.Mth.lerp(partialTick, oz, sz);
		final float yr = yaw * ((float) Math.PI / 180f);
		final float xr = pitch * ((float) Math.PI / 180f);
		// This is a unit forward vector. At yaw 0 and pitch 0 it is (0, 0, 1), which puts the
		// camera distance blocks toward -Z from the target.
		final double fx = -net.minecraft.util.Mth.sin(yr) * net.minecraft.util.Mth.cos(xr);
		final double fy = -net.minecraft.util.Mth.sin(xr);
		final double fz = net.minecraft.util.Mth.cos(yr) * net.minecraft.util.Mth.cos(xr);
		position = new net.minecraft.world.phys.Vec3(
				cx - fx * distance, cy - fy * distance, cz - fz * distance);
		return position;
	}

	/** Camera look angles, held constant while following. */
	public static float yaw() { return yaw; }

	public static float pitch() { return pitch; }

	private CaptureRig() {}
}
