package com.dravozo.fruits.supa_supa.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.registry.DFTags;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Spar Claw — a three-step combo ({@link CastType#COMBO}). The first two steps rake a
 * clawed arc in front of the user, left and right.
 *
 * From the configured mastery a rake also cuts through its first target into whatever
 * stands right behind it.
 *
 * The third step crosses the arms into the Atomic Spar: an X cut that hurts what it
 * reaches and, where block damage is allowed, tears the X out of the terrain
 * ({@link #cutX}).
 */
public class SparClawAbility extends Ability {

	/**
	 * Ticks comboStep waits before a rake.
	 */
	public static final int CLAW_BEAT = 3;

	/**
	 * Ticks comboStep waits before the Atomic Spar.
	 */
	public static final int ATOMIC_BEAT = 6;

	/** Blocks between samples along the X. */
	private static final double STEP = 0.5;

	public SparClawAbility() {
		super(SupaSupa.id("spar_claw"), CastType.COMBO, AbilityStats.builder()
				.energy(7).cooldown(14).mastery(1).damage(6).range(3.4).knockback(0.35)
				.blockDamage(true)
				.extra("arcDegrees", 80.0, 20.0, 180.0,
						"Width of a claw rake's arc in front of the user, degrees.")
				.extra("throughMastery", 6.0, 1.0, 10.0,
						"Mastery from which a claw rake also cuts what stands right behind its first target.")
				.extra("throughDepth", 2.5, 0.0, 8.0,
						"How far behind the first target the claw's cut still reaches, blocks.")
				.extra("atomicDamage", 14.0, 0.0, 200.0,
						"Damage of the Atomic Spar X cut (the third step), before mastery.")
				.extra("atomicRange", 6.5, 1.0, 24.0,
						"Reach of the Atomic Spar X cut, blocks.")
				.extra("atomicHalfWidth", 2.2, 0.5, 6.0,
						"Half the width (and height) of the Atomic Spar X, blocks.")
				.extra("atomicMaxBlocks", 70.0, 0.0, 1024.0,
						"Most blocks one Atomic Spar cuts out.")
				.build());
	}

	@Override
	public boolean coatable() {
		return true;
	}

	@Override
	public PhysicsProfile physics() {
		return PhysicsProfile.builder(defaults())
				.impact(PhysicsProfile.Impact.DIRECTIONAL).force(0.25).blockDamage(1).manual().build();
	}

	@Override
	public int comboWindowTicks() {
		return 16;
	}

	@Override
	public float comboStepCost(int step) {
		// Step 2, the third step, costs 2.4 times a rake step.
		return step == 2 ? energyCost(1.0f) * 2.4f : energyCost(1.0f);
	}

	@Override
	public void comboStep(AbilityContext ctx, int step) {
		ServerPlayer player = ctx.player();

		// Steps 0 and 1 are the rakes. Step 1 rakes left and step 0 rakes right.
		if (step < 2) {
			boolean left = step == 1;
			// 26 ticks keeps the claws out past the 16-tick combo window.
			BladeLimbs.arms(player, BladeLimbs.ArmMode.CLAWS, true, true, comboWindowTicks() + 10);
			ServerFx.animate(player, ctx.animation(SupaSupa.id(
					left ? "claw_rake_left" : "claw_rake_right")));

			// The player may be gone or have lost the fruit by the time the delay ends, so both
			// are checked again.
			ServerScheduler.later(ctx.level(), CLAW_BEAT, () -> {
				if (!player.isRemoved() && SupaSupa.active(player)) rake(ctx, left);
			});
			return;
		}

		BladeLimbs.arms(player, BladeLimbs.ArmMode.X_BLADES, true, true, 20);
		ServerFx.animate(player, ctx.animation(SupaSupa.id("atomic_spar")));

		ServerScheduler.later(ctx.level(), ATOMIC_BEAT, () -> {
			if (!player.isRemoved() && SupaSupa.active(player)) atomicSpar(ctx);
		});
	}

	private void rake(AbilityContext ctx, boolean left) {
		ServerPlayer player = ctx.player();
		ServerLevel level = ctx.level();
		Vec3 eye = ctx.eye();
		Vec3 look = ctx.look();
		double reach = ctx.range();
		// 80 degrees gives a 40-degree half angle, converted to radians.
		double half = Math.toRadians(ctx.extra("arcDegrees") * 0.5);

		List<Entity> hit = Targeting.inCone(level, eye, look, reach, half,
				e -> Targeting.canHurt(player, e));
		// Nearest first, so hit.get(0) is the body the through-cut starts from.
		hit.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));

		// struck holds every entity tried, including those whose hurt failed, so no one is tried
		// twice in one rake.
		IntSet struck = new IntOpenHashSet();
		boolean through = false;
		boolean landed = false;
		float damage = ctx.damage();

		for (Entity e : hit) {
			if (struck.add(e.getId()) && ctx.hurt(e, damage)) {
				landed = true;
				Targeting.launch(e, look.scale(ctx.knockback()).add(0, 0.12, 0));
				cutFx(level, e, look, damage);
			}
		}

		// From the configured mastery the claws cut twice — through the nearest body and
		// into whatever stands behind it.
		if (!hit.isEmpty() && ctx.mastery() >= (int) ctx.extra("throughMastery")) {
			Entity first = hit.get(0);
			Vec3 from = first.getBoundingBox().getCenter();
			// The cut reaches past the target's back face. For a 0.6-wide target: 2.5 + 0.3 = 2.8
			// blocks from its centre.
			Vec3 to = from.add(look.scale(ctx.extra("throughDepth") + first.getBbWidth() * 0.5));
			for (Entity e : Targeting.inCapsule(level, player, from, to, 0.6)) {
				if (Targeting.canHurt(player, e) && struck.add(e.getId())
						&& ctx.hurt(e, damage * 0.8f)) {
					through = true;
					landed = true;
					Targeting.launch(e, look.scale(ctx.knockback()).add(0, 0.10, 0));
					cutFx(level, e, look, damage * 0.8f);
				}
			}
		}

		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
				SupaSounds.CLAW_SWING.get(), SoundSource.PLAYERS, 0.9f, left ? 1.1f : 1.0f);
		if (landed) {
			level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
					SupaSounds.CLAW_HIT.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
		}
		ServerFx.sendNear(level, SupaFx.CLAW, player.getId(), eye, look, (float) reach,
				ctx.seed(), (left ? 1 : 0) | (through ? 2 : 0), 64.0);
	}

	private static void cutFx(ServerLevel level, Entity e, Vec3 look, float damage) {
		ServerFx.sendNear(level, SupaFx.CUT_HIT, e.getId(),
				e.getBoundingBox().getCenter(), look, damage, e.getId(), 0, 64.0);
	}

	private void atomicSpar(AbilityContext ctx) {
		ServerPlayer player = ctx.player();
		ServerLevel level = ctx.level();
		Vec3 look = ctx.look();
		Vec3 side = horizontalSide(look);
		// For a level look along +Z, side is -X and up is world +Y.
		Vec3 up = side.cross(look).normalize();
		double range = ctx.extra("atomicRange");
		double halfWidth = ctx.extra("atomicHalfWidth");
		// The strike point sits in front of the body, at chest height.
		Vec3 centre = player.position().add(0, player.getBbHeight() * 0.62, 0)
				.add(look.scale(0.6));
		// Scales atomicDamage by the same ratio that raised the base damage, e.g. 14 × 7.2 / 6 =
		// 16.8. The max guards against a zero configured damage.
		float damage = (float) (ctx.extra("atomicDamage")
				* ctx.damage() / Math.max(0.001, ctx.config().damage()));

		// 1) Entities: sweep a sideways capsule forward along the look.
		IntSet struck = new IntOpenHashSet();
		// With range 6.5, there are 13 samples, from 0.5 to 6.5 blocks ahead. Each is a capsule 2
		// × halfWidth across with radius 0.75 × halfWidth.
		for (int i = 1; i <= Mth.ceil(range / STEP); i++) {
			Vec3 at = centre.add(look.scale(i * STEP));
			for (Entity e : Targeting.inCapsule(level, player,
					at.add(side.scale(-halfWidth)), at.add(side.scale(halfWidth)), halfWidth * 0.75)) {
				if (Targeting.canHurt(player, e) && struck.add(e.getId()) && ctx.hurt(e, damage)) {
					Targeting.launch(e, look.scale(ctx.knockback() * 1.6).add(0, 0.25, 0));
					cutFx(level, e, look, damage);
				}
			}
		}

		// 2) Blocks: tear out the X, damage along its two diagonals and push along the cut.
		if (ctx.blockDamageAllowed()) {
			// One budget caps blocks and debris for cutX and both damage strokes together.
			CastBudget budget = new CastBudget((int) ctx.extra("atomicMaxBlocks"),
					CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get());

			// Cut out what the two diagonal strokes reach.
			cutX(level, player, centre, look, side, up, range, halfWidth, budget);

			// The two diagonal strokes as block damage capsules, halfway along the range.
			for (int d = -1; d <= 1; d += 2) {
				// d = -1 and d = 1 give the two diagonals of the X.
				Vec3 diag = side.scale(halfWidth).add(up.scale(halfWidth * d));
				ImpactShape cut = ImpactShape.capsule(centre.add(diag.scale(-1)).add(look.scale(range * 0.5)),
						centre.add(diag).add(look.scale(range * 0.5)), 0.6);
				BlockImpactService.damage(ctx, cut, look, 1.0, true, budget);
			}

			BlockImpactService.push(ctx, ImpactShape.capsule(centre, centre.add(look.scale(range)), halfWidth),
					look, 0.25);
		}

		level.playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
				SupaSounds.ATOMIC_SPAR.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
		ServerFx.sendNear(level, SupaFx.ATOMIC_SPAR, player.getId(), centre, look, (float) range,
				ctx.seed(), (int) Math.round(halfWidth * 16.0), 96.0);
	}

	/**
	 * Tears out the blocks along the two diagonal strokes of the X, lane by lane. A block
	 * that resists techniques or cannot be affected stops its lane.
	 *
	 * @return the number of blocks torn out
	 */
	public static int cutX(ServerLevel level, ServerPlayer player, Vec3 centre, Vec3 look,
			Vec3 side, Vec3 up, double range, double halfWidth, CastBudget budget) {
		// The two diagonals share their k = 0 lane, so each block position is handled once. cut
		// counts only successful tear-outs.
		LongSet tried = new LongOpenHashSet();
		int cut = 0;
		// Lanes roughly 0.35 blocks apart across the half width.
		int lanes = Math.max(1, (int) Math.round(halfWidth / 0.35));
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int d = -1; d <= 1; d += 2) for (int k = -lanes; k <= lanes; k++) {
			double s = halfWidth * k / lanes;
			Vec3 lane = centre.add(side.scale(s)).add(up.scale(s * d));
			// With range 6.5 the samples sit at t = 0.8, 1.3, up to 6.3, which is 12 per lane.
			for (double t = 0.8; t <= range; t += STEP) {
				Vec3 p = lane.add(look.scale(t));
				pos.set(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
				BlockState state = level.getBlockState(pos);
				if (state.isAir()) continue;
				// A block that cannot be cut stops the lane.
				if (state.is(DFTags.RESISTS_TECHNIQUES)
						|| !TerrainDestruction.canAffect(level, player, pos, state, true)) break;
				if (tried.add(pos.asLong())) {
					// Flung sideways away from the centre, forward and up.
					Vec3 fling = side.scale(Math.signum(s) * 0.12).add(look.scale(0.18)).add(0, 0.25, 0);
					if (TerrainDestruction.tearOut(level, player, pos.immutable(), fling,
							budget, 2 + (int) (t * 2.0), true, false)) cut++;
					// An empty block budget ends every remaining lane.
					if (!budget.hasBlocks()) return cut;
				}
			}
		}
		return cut;
	}

	/**
	 * The horizontal side direction of a look, a quarter turn from its flat facing.
	 *
	 * Looking straight up or down there is no horizontal facing; fall back to +Z there.
	 */
	static Vec3 horizontalSide(Vec3 look) {
		Vec3 flat = new Vec3(look.x, 0, look.z);
		// A horizontal length below 0.01 counts as looking straight up or down.
		if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(0, 0, 1);
		flat = flat.normalize();
		// A quarter turn in the horizontal plane: (0, 0, 1) becomes (-1, 0, 0).
		return new Vec3(-flat.z, 0, flat.x);
	}
}
