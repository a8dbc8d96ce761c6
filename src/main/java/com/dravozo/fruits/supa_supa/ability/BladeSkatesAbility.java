package com.dravozo.fruits.supa_supa.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SkateMotion;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Blade Skates — a toggle. The blades deploy on the legs and the player skates while
 * the skates drain energy every tick.
 *
 * ## Anti-cheat
 * The server reads the player's real displacement every skating tick; travel past the
 * configured top speed counts as a strike, and three strikes in a row snap the player
 * back to the last valid position and drop the toggle.
 *
 * A skating lunge cuts along the look and scales with the current speed.
 */
public class BladeSkatesAbility extends Ability {

	/** Movement speed modifier applied while skating. */
	private static final ResourceLocation GLIDE = SupaSupa.id("blade_skates_glide");

	/**
	 * Per-player skating state. last is the raw position from the previous tick, lastValid is the
	 * last position that passed the speed check and is where a rollback lands, strikes counts
	 * failed checks in a row, and nextLunge is a game time.
	 */
	private static final class State {
		Vec3 last;
		Vec3 lastValid;
		double speed;
		int strikes;
		long nextLunge;
	}

	/**
	 * speed() and lunge() treat a missing entry as not skating.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	public BladeSkatesAbility() {
		super(SupaSupa.id("blade_skates"), CastType.TOGGLE, AbilityStats.builder()
				.energy(6).cooldown(20).mastery(3).damage(5).range(3.5).knockback(0.8)
				.extra("maxSpeed", 0.85, 0.2, 3.0,
						"Top skating speed, blocks per tick (checked on the server).")
				.extra("acceleration", 0.045, 0.005, 0.5,
						"Speed gained per tick when pushing forward, blocks per tick.")
				.extra("glide", 0.985, 0.8, 1.0,
						"Share of the speed kept every tick on the blades (momentum).")
				.extra("brake", 0.86, 0.5, 1.0,
						"Share of the speed kept every tick when braking (sneaking).")
				.extra("turnRate", 0.16, 0.02, 1.0,
						"How fast the travel turns towards the look (carving), radians per tick.")
				.extra("drainPerSecond", 3.0, 0.0, 100.0,
						"Energy the skates drain every second.")
				.extra("lungeDamagePerSpeed", 12.0, 0.0, 100.0,
						"Extra lunge damage per block/tick of speed.")
				.extra("lungeCooldownTicks", 14.0, 0.0, 200.0,
						"Ticks between two lunges.")
				.build());
	}

	@Override
	public boolean coatable() {
		return true;
	}

	/** The driving parameters, read from the config. */
	public SkateMotion.Params params() {
		return new SkateMotion.Params(config().extra("maxSpeed"), config().extra("acceleration"),
				config().extra("glide"), config().extra("brake"), config().extra("turnRate"));
	}

	@Override
	public void onToggle(AbilityContext ctx, boolean active) {
		ServerPlayer player = ctx.player();
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);

		if (active) {
			BladeLimbs.legs(player, true);
			if (speed != null) {
				// Removing first keeps a repeated activation from adding a second modifier with
				// the same id.
				speed.removeModifier(GLIDE);
				// ADD_MULTIPLIED_TOTAL with -0.85 leaves 15% of the final walking speed, e.g. 0.1
				// becomes 0.015.
				speed.addTransientModifier(new AttributeModifier(GLIDE, -0.85,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
			State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
			// Measuring from the current position makes the first tick's travel zero, so a stale
			// position cannot cause a strike.
			st.last = player.position();
			st.lastValid = player.position();
			st.speed = 0;
			st.strikes = 0;

			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SupaSounds.SKATES_UNFOLD.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
		} else {
			BladeLimbs.legs(player, false);
			if (speed != null) speed.removeModifier(GLIDE);
			STATES.remove(player.getUUID());
		}
	}

	@Override
	public void toggleTick(AbilityContext ctx) {
		ServerPlayer player = ctx.player();
		PlayerFruitData data = ctx.data();

		// The blades drain whether or not the man presses anything.
		if (!AbilityManager.freeEnergy(player)) {
			// The drain is charged per tick: 3.0 per second is 0.15 per tick, and energy never
			// goes below 0.
			data.setEnergy(Math.max(0, data.energy()
					- (float) config().extra("drainPerSecond") / 20f));
		}
		if ((data.energy() <= 0 && !AbilityManager.freeEnergy(player))
				|| player.isInWater() || player.isInLava() || player.isPassenger()
				|| player.getAbilities().flying) {
			AbilityManager.stopToggle(player, this);
			return;
		}

		State st = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		Vec3 now = player.position();
		// toggleTick can create the state itself, so the first tick's travel is also zero here.
		if (st.last == null) {
			st.last = now;
			st.lastValid = now;
		}

		// Only the player's own horizontal travel is checked; the motion of whatever
		// carries them is subtracted.
		Vec3 deck = PhysicsWorld.carrierVelocity(player);
		double dx = now.x - st.last.x - deck.x;
		double dz = now.z - st.last.z - deck.z;
		double travel = Math.sqrt(dx * dx + dz * dz);
		st.last = now;

		// Falls faster than 1.5 blocks per tick downward never count as a strike.
		if (SkateMotion.tooFast(travel, config().extra("maxSpeed"))
				&& player.getDeltaMovement().y > -1.5) {
			// Three suspicious frames in a row snap the player back and drop the skates.
			if (++st.strikes >= 3) {
				player.connection.teleport(st.lastValid.x, st.lastValid.y, st.lastValid.z,
						player.getYRot(), player.getXRot());
				AbilityManager.stopToggle(player, this);
			}
			// A suspicious frame leaves lastValid and speed at their last clean values.
			return;
		}

		// A clean frame clears the count.
		st.strikes = 0;
		st.lastValid = now;
		// Exponential smoothing. From 0 at a steady travel of 0.5, speed goes 0.2, then 0.32, then
		// 0.392.
		st.speed = st.speed * 0.6 + travel * 0.4;  // smoothed, for lunge scaling
	}

	/** The smoothed skating speed, or 0 when not skating. */
	public static double speed(ServerPlayer player) {
		State st = STATES.get(player.getUUID());
		return st == null ? 0 : st.speed;
	}

	public static void lunge(ServerPlayer player) {
		BladeSkatesAbility skates = SupaAbilities.BLADE_SKATES;
		PlayerFruitData data = DFAttachments.data(player);
		State st = STATES.get(player.getUUID());
		if (st == null || !data.isToggleActive(skates.id()) || !SupaSupa.active(player)
				|| player.level().getGameTime() < st.nextLunge) return;

		AbilityContext ctx = SupaSupa.context(player, skates);
		if (ctx == null) return;

		// The cooldown starts before anything is hit. The cast truncates, so 14.9 becomes 14
		// ticks.
		st.nextLunge = player.level().getGameTime() + (long) skates.config().extra("lungeCooldownTicks");
		double speed = st.speed;

		BladeLimbs.arms(player, BladeLimbs.ArmMode.FOREARM, true, true, 16);
		ServerFx.animate(player, ctx.animation(SupaSupa.id("skate_lunge")));

		Vec3 eye = ctx.eye();
		Vec3 look = ctx.look();
		// For example, base 5 plus 12 × 0.5 speed gives 11 damage.
		float damage = ctx.damage() + (float) (skates.config().extra("lungeDamagePerSpeed") * speed);
		// For example, 3.5 plus 0.5 × 2 gives a reach of 4.5 blocks.
		double reach = ctx.range() + speed * 2;

		for (Entity e : Targeting.inCapsule(ctx.level(), player,
				eye.add(0, -0.4, 0), eye.add(look.scale(reach)).add(0, -0.4, 0), 1.0)) {
			if (Targeting.canHurt(player, e) && ctx.hurt(e, damage)) {
				// For example, knockback 0.8 × (1 + 0.5) gives 1.2 along the look, plus 0.25
				// upward.
				Targeting.launch(e, look.scale(ctx.knockback() * (1.0 + speed)).add(0, 0.25, 0));
				ServerFx.sendNear(ctx.level(), SupaFx.CUT_HIT, e.getId(),
						e.getBoundingBox().getCenter(), look, damage, e.getId(), 0, 64.0);
			}
		}

		player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
				SupaSounds.SKATES_LUNGE.get(), SoundSource.PLAYERS, 1.0f, 0.9f + (float) speed * 0.3f);
		ServerFx.sendNear(ctx.level(), SupaFx.LUNGE, player.getId(), eye, look, (float) reach,
				ctx.seed(), (int) (speed * 100), 64.0);
	}

	/**
	 * Drops only the state map entry. The movement modifier is left on the player.
	 */
	public static void forget(UUID player) {
		STATES.remove(player);
	}
}
