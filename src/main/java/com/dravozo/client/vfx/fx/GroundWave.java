package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The landing impact.
 *
 * <p>
 * Ground variant: a DISTORTION shock ring, optionally with a short-lived
 * {@link VfxPresets#RING_WAVE} for crisp contact and an outward {@link VfxPresets#DUST} fling.
 *
 * <p>
 * Air variant ({@link #air}): an additional camera-facing distortion quad at {@code airY}.
 */
public class GroundWave extends Cinematic {
	private final double x, y, z;
	private final float radius;
	private final int ticks;
	private float strength = 1.2f;
	/**
	 * NaN means no air disc; air() sets it.
	 */
	private double airY = Double.NaN;
	private float airRadius;

	private GroundWave(double x, double y, double z, float radius, int ticks) {
		super(new VfxAnchor(-1, new Vec3(x, y, z)), VfxParams.NONE);
		this.x = x;
		this.y = y;
		this.z = z;
		this.radius = radius;
		// At least 2 ticks, so the progress division in render is never by zero.
		this.ticks = Math.max(2, ticks);
	}

	/** @param groundY the landing spot's feet y; the wave sits just above it. */
	public static GroundWave at(double x, double groundY, double z, float radius, int ticks) {
		return new GroundWave(x, groundY + 0.04, z, radius, ticks); // whisker above the surface
	}

	public GroundWave strength(float s) {
		this.strength = s;
		return this;
	}

	/** Also draw a camera-facing shock disc at {@code atY}. */
	public GroundWave air(double atY, float r) {
		this.airY = atY;
		this.airRadius = r;
		return this;
	}

	public GroundWave ring(int rgb, float alpha) {
		// Emits immediately when called, independent of spawn() and of this effect's age.
		VfxParticles.emit(VfxPresets.RING_WAVE, x, y + 0.01, z, 0, 0, 0)
				.size(radius / 2.73f).tint(rgb).alpha(alpha).life(ticks / 10f);
		return this;
	}

	/** Radial debris fling from the impact point. */
	public GroundWave dust(int count, int rgb, float inner, float speed, long seed) {
		return dust(count, rgb, inner, speed, 1f, seed);
	}

	public GroundWave dust(int count, int rgb, float inner, float speed, float size, long seed) {
		RandomSource r = RandomSource.create(seed);
		// The count is scaled by the settings. Angles are evenly spaced plus up to 0.3 rad of
		// jitter, and distance is inner ±20%.
		int n = VfxSettings.count(count);
		for (int i = 0; i < n; i++) {
			double a = 6.2831855f * i / Math.max(1, n) + r.nextDouble() * 0.3;
			double d = inner * (0.8 + r.nextDouble() * 0.4);
			// Velocity points radially outward with a small random upward lift.
			VfxParticles.emit(VfxPresets.DUST, x + Math.cos(a) * d, y + 0.25, z + Math.sin(a) * d,
					Math.cos(a) * speed, 0.015 + r.nextDouble() * 0.03, Math.sin(a) * speed)
					.tint(rgb).size(size);
		}
		return this;
	}

	public GroundWave spawn() {
		return VfxDirector.spawn(this);
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);
		if (age >= ticks) {
			finish();
		}
	}

	@Override
	public void render(VfxFrame f) {
		BufferBuilder d = f.distortion();
		if (d == null) {
			return; // no distortion target this frame
		}
		float p = Mth.clamp((age + f.partial) / ticks, 0, 1);
		// Size eases out while strength fades linearly to 0 at the end.
		float e = 1 - (1 - p) * (1 - p);
		VfxSprites.Sprite ring = VfxSprites.RING_NORMAL;

		// A flat ground quad; with radius 4 its size goes from 0.75 to (0.60 + 4) / 0.8 = 5.75.
		MeshWriter.distortQuad(d, f.rx(x), f.ry(y), f.rz(z), (0.60f + e * radius) / 0.8f,
				strength * (1 - p), 0, true, 0, 0, 0, 0, 0, 0,
				ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);

		if (!Double.isNaN(airY)) {
			// Built on the camera's left and up axes, so this disc always faces the viewer.
			MeshWriter.distortQuad(d, f.rx(x), f.ry(airY), f.rz(z),
					(0.5f + e * airRadius) / 0.8f, strength * (1 - p), 0, false,
					f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
					ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
		}
	}

	@Override
	public double x() {
		return x;
	}

	@Override
	public double y() {
		return y;
	}

	@Override
	public double z() {
		return z;
	}
}
