/*
 * Builds a spinning-arcs effect through chained setters, then spawn() rolls each arc's tilt,
 * azimuth, phase and speed from the seed and hands the effect to VfxDirector. Each tick copies a
 * followed entity's position into the stored centre and finishes once age reaches life. Render
 * interpolates that centre for the frame, eases the radius outward, shapes alpha, and draws one
 * ArcStrip per arc through the shared axes buffer. Arc count and tilt range feed the rolls in
 * spawn, so set them before it.
 */
package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.render.MeshTex;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Concentric spinning arcs. Not particles: a few polyline strips ({@link ArcStrip}), each tilted to
 * its own plane, all orbiting at their own speeds about a (possibly entity-followed) centre.
 */
public class ArcBurst extends Cinematic {
	/**
	 * Sizes the per-arc arrays; arcs() clamps into 1..MAX_ARCS so every loop index stays in
	 * bounds.
	 */
	private static final int MAX_ARCS = 6;

	private double cx, cy, cz;
	/**
	 * -1 keeps the centre fixed; any id of zero or more makes tick and render look the entity up.
	 */
	private int followId = -1;
	private float followLift = 0.5f;

	private int arcs = 3;
	private float radius0 = 1.0f, radius1 = 1.0f;
	private int life = 12;
	private float spin = 0.6f, arc = 4.08407f;
	private float width = 0.30f, heat = 1.1f, alpha = 1.0f;
	private int palette = 0;
	private float emissive = 1.6f;
	private int rgb = 0xFFFFFF;
	private MeshTex texture = MeshTex.FLAME_RIBBON;
	private float tiltMin = 0.30f, tiltMax = 1.30f;
	private float fadeIn = 0.15f;
	private int points = 36;
	private final long seed;

	// Per-arc orientation, decided once at spawn.
	private final float[] tilt = new float[MAX_ARCS];
	private final float[] azim = new float[MAX_ARCS];
	private final float[] phase = new float[MAX_ARCS];
	private final float[] speed = new float[MAX_ARCS];
	/**
	 * Scratch buffer reused for each arc: ArcStrip.plane writes u into slots 0-2 and v into slots
	 * 3-5.
	 */
	private final float[] axes = new float[6];

	private ArcBurst(double x, double y, double z, long seed) {
		super(new VfxAnchor(-1, new Vec3(x, y, z)), VfxParams.NONE);
		this.cx = x;
		this.cy = y;
		this.cz = z;
		this.seed = seed;
	}

	public static ArcBurst at(Vec3 c, long seed) {
		return new ArcBurst(c.x, c.y, c.z, seed);
	}

	/** Anchor to a moving entity, riding at {@code lift} x its height. */
	public ArcBurst follow(@Nullable Entity e, float lift) {
		// A null entity resets to -1, so the burst stays at its current centre.
		this.followId = e != null ? e.getId() : -1;
		this.followLift = lift;
		return this;
	}

	public ArcBurst arcs(int n) {
		this.arcs = Mth.clamp(n, 1, MAX_ARCS);
		return this;
	}

	public ArcBurst radius(float start, float end) {
		this.radius0 = start;
		this.radius1 = end;
		return this;
	}

	public ArcBurst life(int ticks) {
		this.life = Math.max(2, ticks);
		return this;
	}

	/** Spin speed in radians/tick; negative reverses every arc. */
	public ArcBurst spin(float radPerTick) {
		this.spin = radPerTick;
		return this;
	}

	/** Angular sweep of each arc in radians. */
	public ArcBurst arc(float radians) {
		this.arc = radians;
		return this;
	}

	public ArcBurst look(MeshTex tex, int palette, float width, float heat, float emissive) {
		this.texture = tex;
		this.palette = palette;
		this.width = width;
		this.heat = heat;
		this.emissive = emissive;
		return this;
	}

	public ArcBurst colour(MeshTex tex, int rgb, float width) {
		this.texture = tex;
		this.rgb = rgb;
		this.width = width;
		// A negative heat makes ArcStrip draw untinted, coloured by rgb alone.
		this.heat = -1;
		this.emissive = 0.4f;
		return this;
	}

	public ArcBurst alpha(float a) {
		this.alpha = a;
		return this;
	}

	/** Each arc's plane tilt (0 = equatorial, pi/2 = vertical) sampled per arc. */
	public ArcBurst tilt(float min, float max) {
		this.tiltMin = min;
		this.tiltMax = max;
		return this;
	}

	public ArcBurst fadeIn(float fraction) {
		this.fadeIn = fraction;
		return this;
	}

	public ArcBurst points(int n) {
		this.points = n;
		return this;
	}

	public ArcBurst spawn() {
		// Seeded, so the same seed always yields the same arc layout.
		RandomSource r = RandomSource.create(seed);
		for (int i = 0; i < arcs; i++) {
			tilt[i] = tiltMin + (tiltMax - tiltMin) * r.nextFloat();
			// Spreads arcs evenly around the up axis with up to 0.9 rad of jitter; with 3 arcs the
			// bases are 0, 2.09 and 4.19 rad.
			azim[i] = i * 6.2831855f / arcs + r.nextFloat() * 0.9f;
			phase[i] = r.nextFloat() * 6.2831855f;
			// Per-arc spin multiplier in [0.8, 1.2), so arcs drift apart over time.
			speed[i] = 0.8f + 0.4f * r.nextFloat();
		}
		return VfxDirector.spawn(this);
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);
		if (followId >= 0) {
			Entity e = level.getEntity(followId);
			if (e != null) {
				cx = e.getX();
				// lift 0.5 on a 1.8-high entity puts the centre 0.9 above its feet.
				cy = e.getY() + e.getBbHeight() * followLift;
				cz = e.getZ();
			}
		}
		if (age >= life) {
			finish();
		}
	}

	@Override
	public void render(VfxFrame f) {
		float t = Mth.clamp((age + f.partial) / life, 0, 1);
		// Ease-out: at t = 0.5 the radius is already 75% of the way from radius0 to radius1.
		float ease = 1 - (1 - t) * (1 - t); // expansion eases out
		float r = radius0 + (radius1 - radius0) * ease;
		// Linear ramp up to fadeIn, then quadratic fall to 0 at t = 1; with fadeIn 0.15 and t =
		// 0.575 the fall term is 0.5 squared, giving 0.75 x alpha.
		float a = alpha * (t < fadeIn ? t / fadeIn : 1 - (t - fadeIn) / (1 - fadeIn) * (t - fadeIn) / (1 - fadeIn));

		// Resolve the centre once per frame for an entity-follow burst.
		double x = cx, y = cy, z = cz;
		// Uses entityPartial between the entity's old and current position for smooth motion; if
		// the entity is gone the tick-stored centre is used.
		if (followId >= 0) {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level != null) {
				Entity e = mc.level.getEntity(followId);
				if (e != null) {
					x = Mth.lerp(f.entityPartial, e.xOld, e.getX());
					y = Mth.lerp(f.entityPartial, e.yOld, e.getY()) + e.getBbHeight() * followLift;
					z = Mth.lerp(f.entityPartial, e.zOld, e.getZ());
				}
			}
		}

		float time = age + f.partial;
		for (int i = 0; i < arcs; i++) {
			ArcStrip.plane(tilt[i], azim[i], axes);
			// The head angle advances linearly with time, scaled by this arc's own speed.
			float head = phase[i] + spin * speed[i] * time;
			// Multiplying the sweep by signum(spin) trails the arc behind its head; a spin of 0
			// gives a zero sweep. The scroll offset by i keeps arcs' textures out of step.
			ArcStrip.draw(f, texture, f.rx(x), f.ry(y), f.rz(z),
					axes[0], axes[1], axes[2], axes[3], axes[4], axes[5],
					r, head, Math.signum(spin) * arc, width, heat, a, palette, emissive, rgb,
					-time * 0.12f + i * 0.37f, points);
		}
	}

	@Override
	public double x() {
		// Returns the tick-updated centre, not the per-frame interpolated one.
		return cx;
	}

	@Override
	public double y() {
		return cy;
	}

	@Override
	public double z() {
		return cz;
	}
}
