package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A one-shot bolt from {@code from} to {@code to}: the procedural jagged stroke plus a particle
 * bloom at the end point, under a live-effect cap. Past {@link #MAX_LIVE} concurrent strikes a new
 * one simply declines to spawn.
 */
public class BoltStrike extends Cinematic {
	public static final int GLOW = 0xB66CFF;
	public static final int MAX_LIVE = 24;

	/**
	 * Static count shared by all strikes: raised in spawn, lowered once in removed. counted keeps
	 * strikes that never spawned from lowering it.
	 */
	private static int live;

	private boolean counted;

	private final Bolt bolt = new Bolt();
	private final Vec3 from, to;
	private final long seed;
	private float width = 0.28f;
	private int life = 6;
	private int forks = 3;
	private float rough = 0.13f;
	private int rejitter = 2;
	private float heat = 1.1f;
	private float endGlow = 1.0f;

	private BoltStrike(Vec3 from, Vec3 to, long seed) {
		super(new VfxAnchor(-1, to), VfxParams.NONE);
		this.from = from;
		this.to = to;
		this.seed = seed;
	}

	public static BoltStrike between(Vec3 from, Vec3 to, long seed) {
		return new BoltStrike(from, to, seed);
	}

	public BoltStrike width(float w) {
		this.width = w;
		return this;
	}

	public BoltStrike life(int ticks) {
		this.life = Math.max(1, ticks);
		return this;
	}

	public BoltStrike forks(int n) {
		this.forks = n;
		return this;
	}

	public BoltStrike rough(float r) {
		this.rough = r;
		return this;
	}

	/** Re-roll the displacement every {@code ticks} ticks for the flicker; 0 = fixed shape. */
	public BoltStrike rejitter(int ticks) {
		this.rejitter = ticks;
		return this;
	}

	public BoltStrike heat(float h) {
		this.heat = h;
		return this;
	}

	/** Particle bloom at the end point, sized off the bolt's width; 0 = stroke only. */
	public BoltStrike endGlow(float scale) {
		this.endGlow = scale;
		return this;
	}

	public BoltStrike spawn() {
		if (live >= MAX_LIVE) {
			// Over the cap the strike is returned without reaching VfxDirector, so it never ticks
			// or renders.
			return this;
		}
		live++;
		counted = true;
		bolt.build(from.x, from.y, from.z, to.x, to.y, to.z, rough, forks, seed);
		if (endGlow > 0) {
			VfxParticles.emit(VfxPresets.GLOW, to.x, to.y, to.z, 0, 0, 0)
					.size(width * 14f * endGlow).tint(GLOW).alpha(0.8f).life(life / 5f);
		}
		return VfxDirector.spawn(this);
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);
		if (age >= life) {
			finish();
			return;
		}
		if (rejitter > 0 && age % rejitter == 0) {
			// Each re-roll seeds from the age, so a given seed flickers through the same shapes
			// every time.
			bolt.build(from.x, from.y, from.z, to.x, to.y, to.z, rough, forks, seed + age * 7919L);
		}
	}

	@Override
	public void render(VfxFrame f) {
		float t = (age + f.partial) / life;
		float flicker = (age & 1) == 0 ? 1.0f : 0.7f; // brief dim frames sell the live current
		// Full strength for the first quarter, then a linear fade. Odd ages are dimmed to 70%.
		float alpha = t < 0.25f ? 1.0f : (1 - t) / 0.75f * flicker;
		bolt.render(f, width * (t < 0.25f ? 1.0f : 0.75f + 0.25f * (1 - t)), alpha, heat);
	}

	@Override
	public void removed() {
		if (counted) {
			counted = false;
			live--;
		}
	}

	@Override
	public double x() {
		return (from.x + to.x) * 0.5;
	}

	@Override
	public double y() {
		return (from.y + to.y) * 0.5;
	}

	@Override
	public double z() {
		return (from.z + to.z) * 0.5;
	}

	@Override
	public double cullDistance() {
		// The position is the midpoint, so half the length is added to keep long bolts from being
		// culled early.
		return 96 + bolt.length() * 0.5;
	}
}
