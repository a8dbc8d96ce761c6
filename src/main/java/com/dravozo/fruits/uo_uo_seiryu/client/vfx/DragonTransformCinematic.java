package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Plays in two phases. During windup it follows the caster with a growing power-up. change() then
 * fires the burst once and pins the centre, and the lightning on the shell runs for AFTER more
 * ticks.
 */
public class DragonTransformCinematic extends HybridCinematic {

	private static final int DARK_GRADE = 0x6E6290;

	/** Ticks after the shell appears — the sprinkles of lightning dressing it. */
	private static final int AFTER = 44;

	private final int windup;

	/** Age when the shell swapped in, or -1 while still winding up. */
	private int changed = -1;

	/** Centre of the effect — tracks the caster during windup, then stays put at the burst. */
	private double cx, cy, cz;

	public DragonTransformCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
		super(level, anchor, params);
		// A negative extra is clamped to 0. With no windup the opening arc is skipped and windup
		// progress is full from the first tick.
		this.windup = Math.max(0, params.extra());
		this.cx = x; this.cz = z;
		// Falls back to the caster's own y when no ground height is known (groundY is NaN).
		this.cy = Double.isNaN(groundY) ? y : groundY;

		if (windup > 0) {
			ArcBurst.at(new Vec3(x, y + height * 0.5, z), seed ^ 0xA1L)
					.follow(caster(level), 0.5f).arcs(3).radius(1.2f, 2f)
					.life(Math.min(windup, 50)).spin(0.5f).arc(4.3982296f)
					.look(MeshTex.FLAME_RIBBON, 0, 0.3f, 1.3f, 2.0f)
					.tilt(0.1f, 0.4f).fadeIn(0.3f).spawn();
		}
	}

	/** The live cinematic for {@code e}, if one is still winding up. */
	@Nullable
	public static DragonTransformCinematic of(Entity e) {
		// Only cinematics with changed < 0 match, so once change() has run this returns null for
		// that caster.
		return VfxDirector.find(DragonTransformCinematic.class,
				c -> c.follows(e) && c.changed < 0);
	}

	/**
	 * The burst at the end of windup. Pins the effect to where things stood when
	 * it happened.
	 */
	public void change(ClientLevel level) {
		// Set first: from here tick() takes the after branch and of() stops finding this
		// cinematic.
		changed = age;

		Entity e = caster(level);
		// Uses the centre as last tracked by tickWindup. It is never updated after this, so
		// everything below stays at the burst point.
		Vec3 g = new Vec3(cx, cy, cz);
		Vec3 c = g.add(0, 1.5, 0);

		/* Bolts striking down onto and around the burst point. */
		BoltStrike.between(g.add(spread(2), 34, spread(2)), g, seed ^ 0xA2L)
				.width(1.8f).life(14).forks(6).rough(0.07f).heat(1.35f)
				.endGlow(4).spawn();
		BoltStrike.between(g.add(spread(6), 28, spread(6)),
				g.add(spread(3), 0, spread(3)), seed ^ 0xA3L)
				.width(0.5f).life(9).forks(3).endGlow(1.5f).spawn();
		BoltStrike.between(g.add(spread(8), 24, spread(8)),
				g.add(spread(4), 0, spread(4)), seed ^ 0xA4L)
				.width(0.35f).life(7).forks(3).endGlow(1.0f).spawn();

		/* The burst itself — everything bright, violet, and outward. */
		Impact.at(level, c, seed ^ 0xA5L).caster(e).thunder()
				.flash(3.2f).glow(0xB66CFF).wave(14f, 18, 0xB66CFF)
				.dust(40).sparks(80, 1.0f).embers(50).smoke(18, 0x1A1030, 2.4f)
				.debris(16, 0.34f).decal(9f).trauma(0.8f, 0.06f, 4.0f)
				.hitStop(3).fov(0.10f).lens(0.55f).screenFlash(0.35f).play();
		Impact.at(level, c, seed ^ 0xA6L)
				.flash(2.2f).glow(0xFF7A1A).sparks(40, 0.9f).embers(40).play();

		/* A fireball puff, and rings of flame ribbons climbing up from it. */
		VfxParticles.emit(VfxPresets.FIREBALL, c.x, c.y + 1.0, c.z, 0, 0.06, 0)
				.size(2.2f);
		// Three stacked rings 1.5 apart, each wider (outer radius 9, 11, 13) and spinning faster
		// than the one below.
		for (int i = 0; i < 3; ++i)
			ArcBurst.at(c.add(0, i * 1.5, 0), seed ^ (0xA7 + i)).arcs(3)
					.radius(1.5f, 9f + i * 2).life(14).spin(0.4f + 0.15f * i)
					.arc(3.7699115f).look(MeshTex.FLAME_RIBBON, 0, 0.7f, 1.35f, 2.2f)
					.tilt(0, 0.35f).spawn();
		GroundWave.at(cx, cy, cz, 10f, 16).strength(1.8f).air(cy + 4, 9f).spawn();

		// Post effects scale with exposure; at 0 they are skipped entirely.
		float ex = exposure();
		if (ex > 0) {
			VfxPost.radialBlur(c, 0.30f * ex);
			CameraDirector.fovPunch(0.12f * ex);
		}
	}

	@Override
	public void tick(ClientLevel level) {
		super.tick(level);

		// Still winding up. If change() never comes, the cinematic ends on its own 20 ticks after
		// the windup length.
		if (changed < 0) {
			/* Windup: a power-up — ground cracks spreading,
			 * an aura swelling, lightning reaching down. */
			if (age > windup + 20) { finish(); return; }
			tickWindup(level);
			return;
		}

		// s counts ticks since the burst. The effect ends once s passes AFTER, so the after phase
		// lasts 45 ticks.
		int s = age - changed;
		tickAfter(level, s);
		if (s > AFTER) finish();
	}

	private void tickWindup(ClientLevel level) {
		cx = x; cz = z;
		if (!Double.isNaN(groundY)) cy = groundY;
		// Windup progress 0..1, for example age 10 of a 40-tick windup gives 0.25. A zero windup
		// means full strength at once, with no division by zero.
		float p = windup > 0 ? Math.min(1f, (float) age / windup) : 1f;
		// Dust takes the colour of the block half a block below the centre.
		int dust = shade(VfxWorld.groundColour(level, cx, cy - 0.5, cz));

		/* Dust stirring up off the ground, orbiting the centre. */
		for (int i = 0; i < VfxSettings.count(4 + 6 * p); i++) {
			double a = random.nextDouble() * 6.2831855f;
			// The dust ring widens with progress, from 2–4 blocks at the start to 8–10 at full
			// windup.
			double r = 2 + p * 6 + random.nextDouble() * 2;
			VfxParticles.emit(VfxPresets.DUST, cx + Math.cos(a) * r,
					cy + 0.3 + random.nextDouble() * 1.5, cz + Math.sin(a) * r,
					0, 0.04, 0).orbit(cx, cz, 0.18f).tint(dust).size(1.6f);
		}

		/* Ground bolts and cracks — rare at first, more frequent as the windup builds. */
		if (random.nextFloat() < 0.12f + 0.45f * p) {
			double a = random.nextDouble() * 6.2831855f;
			double r = 3 + random.nextDouble() * 6;
			Vec3 g = new Vec3(cx + Math.cos(a) * r, cy, cz + Math.sin(a) * r);
			// The seed changes with age, so each tick's bolt takes a different shape.
			BoltStrike.between(g.add(spread(3), 22, spread(3)), g, seed + age * 131L)
					.width(0.3f + 0.3f * p).life(6).forks(3).rough(0.1f).endGlow(1.5f).spawn();
			VfxParticles.emit(VfxPresets.CRACKS_VIOLET, g.x, cy + 0.04, g.z, 0, 0, 0)
					.size(2.5f).rotation(random.nextFloat() * 6.2831855f).life(0.6f);
		}

		/* Minor bolts climbing out of the body itself. */
		if (random.nextFloat() < 0.6f * p) {
			Vec3 b = new Vec3(x + spread(0.6), y + random.nextDouble() * height, z + spread(0.6));
			BoltStrike.between(b, b.add(spread(1.4), spread(1.4), spread(1.4)), seed + age * 7L)
					.width(0.07f).life(2).forks(1).rough(0.3f).endGlow(0.4f).spawn();
		}

		// The aura grows from size 3 to 7 and alpha 0.3 to 0.7 as the windup builds.
		VfxParticles.emit(VfxPresets.GLOW, x, y + height * 0.5, z, 0, 0, 0)
				.size(3 + 4 * p).tint(0xB66CFF).alpha(0.3f + 0.4f * p);

		float ex = exposure();
		if (ex > 0) {
			VfxPost.grade(DARK_GRADE, 0.40f * p * ex);
			VfxPost.vignette(0.30f * p * ex);
			// Shake is queued only every 6th tick, and grows from 0.05 to 0.2 times exposure.
			if (age % 6 == 0) CameraDirector.shake((0.05f + 0.15f * p) * ex, 0.15f, 1f, 4);
		}
	}

	private void tickAfter(ClientLevel level, int s) {
		/* Authored lightning dressing the attached shell — anchored to its
		 * actual body, so it follows the movement rather than floating. */
		Entity e = caster(level);
		// There may be no caster or no shell. Then nothing is drawn, but tick() still ends the
		// effect after AFTER ticks.
		SeiryuDragonEntity shell = e == null ? null : DragonRenderer.shellOf(e);
		SerpentBody body = shell == null ? null : shell.body();

		float fade = 1f - (float) s / AFTER;
		if (body == null) return;
		/* Lightning arcing along the hull — a couple of authored branches
		 * per tick instead of free segments. */
		double[] a = new double[3], bpt = new double[3];
		for (int k = 0; k < 2; ++k) {
			if (random.nextFloat() >= 0.8f * fade) continue;
			// Picks a spot in the front half of the body behind the neck. The bolt's far end is
			// taken 3% of the length further along.
			float at = random.nextFloat() * 0.5f;
			body.point(body.neck + body.length * at, 1f, a);
			body.point(body.neck + body.length * (at + 0.03f), 1f, bpt);
			float r = body.radiusAt(at);
			// The start is raised 0.8 of the local radius and the end a full radius plus jitter,
			// so bolts sit on the hull rather than inside it.
			BoltStrike.between(new Vec3(a[0], a[1] + r * 0.8, a[2]),
					new Vec3(bpt[0] + spread(r), bpt[1] + r, bpt[2] + spread(r)),
					seed + s * 59L + k).width(0.25f).life(3).forks(2)
					.rough(0.22f).endGlow(1.0f).spawn();
		}
		for (int i = 0; i < VfxSettings.count(4 * fade); i++) {
			float at = random.nextFloat() * 0.6f;
			body.point(body.neck + body.length * at, 1f, a);
			VfxParticles.emit(VfxPresets.EMBER, a[0] + spread(2), a[1] + spread(2), a[2] + spread(2),
					spread(0.05), -0.05, spread(0.05)).life(1.5f);
		}
	}

	/**
	 * Reports the pinned centre, two blocks above the ground, rather than the caster.
	 */
	@Override public double x() { return cx; }
	@Override public double y() { return cy + 2.0; }
	@Override public double z() { return cz; }
	@Override public double cullDistance() { return 192; }
}
