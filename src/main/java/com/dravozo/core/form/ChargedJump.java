package com.dravozo.core.form;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.network.JumpInputPayload;
import com.dravozo.core.util.Targeting;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Devil Fruit jump charging. A fruit that enables this gives a held charge: hold the jump
 * key on the ground, aim with the movement keys, and the release launches a leap whose
 * height and forward speed scale with the charge. After landing comes a short cooldown.
 *
 * <p>The take-off speed is solved rather than computed from {@code sqrt(2*g*h)}: the arc is
 * simulated with gravity and 0.98 drag per tick, and a bisection finds the speed whose peak
 * matches the requested height in the player's current gravity.
 */
public final class ChargedJump {

	/** Ticks to reach full charge. */
	public static final int CHARGE_TICKS = 30;
	/** Below this charge a release is cancelled instead of launching. */
	public static final float MIN_CHARGE = 0.2f;
	/** Jump height at minimum charge. */
	private static final double MIN_HEIGHT = 3.0;
	/** Ticks after landing before the next charge may begin. */
	private static final int COOLDOWN = 10;

	// Phase codes sent with the effect to the client.
	public static final int CHARGE = 0;
	public static final int LAUNCH = 1;
	public static final int LAND = 2;
	public static final int CANCEL = 3;

	private static final class State {
		long start = -1;     // game time the charge began; -1 when not charging
		long launched = -1;  // game time of the launch; -1 when grounded
		long readyAt;        // game time the next charge may begin
		double peakY;        // highest point reached in the current flight
		@Nullable
		ResourceLocation fx; // the form's jump effect, kept so the landing can name it
	}

	/**
	 * One entry per player, made on the first jump input and kept until forget, which also drops
	 * any running cooldown.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	/** The player's active form if it has a charged jump, else null. */
	@Nullable
	private static FruitForm formOf(ServerPlayer player) {
		PlayerFruitData d = DFAttachments.data(player);
		FruitForm form = d.hasFruit() && !d.suppressed() ? d.form() : null;
		return form != null && form.chargedJumpHeight() > 0f && form.chargedJumpFx() != null ? form : null;
	}

	/** Whether the player is in a position to charge or launch. */
	private static boolean standing(ServerPlayer player) {
		return player.onGround() && !player.isInWater() && !player.isInLava()
				&& !player.isPassenger() && !player.isSleeping()
				&& !player.isFallFlying() && !player.getAbilities().flying
				&& !player.isSpectator();
	}

	/** Handles a jump input packet. */
	public static void handle(ServerPlayer player, JumpInputPayload payload) {
		long now = player.level().getGameTime();
		// The entry is created even for a release or cancel, so tick will track this player from
		// now on.
		State st = STATES.computeIfAbsent(player.getUUID(), u -> new State());
		switch (payload.action()) {
			case START -> {
				FruitForm form = formOf(player);
				// A new charge is refused while one is held, during a flight, before the cooldown
				// ends, or when not standing.
				if (form == null || st.start >= 0 || st.launched >= 0
						|| now < st.readyAt || !standing(player)) return;
				st.start = now;
				st.fx = form.chargedJumpFx();
				ServerFx.send(player, st.fx, player.position(), Vec3.ZERO,
						CHARGE_TICKS, player.getRandom().nextLong(), CHARGE);
			}
			case RELEASE -> release(player, st, now, payload.dx(), payload.dz());
			case CANCEL -> cancel(player, st);
		}
	}

	/**
	 * Abandon the charge. Nothing is spent, the cooldown is not started, and the charge
	 * visual is told to end.
	 */
	private static void cancel(ServerPlayer player, State st) {
		if (st.start >= 0 && st.fx != null) {
			ServerFx.send(player, st.fx, player.position(), Vec3.ZERO, 0f,
					0L, CANCEL);
		}
		// Only the charge is cleared; a flight in progress and the cooldown time are left as they
		// are.
		st.start = -1;
	}

	private static void release(ServerPlayer player, State st, long now,
								float dx, float dz) {
		FruitForm form = formOf(player);
		// With no charge held the release does nothing and no cancel effect is sent.
		if (st.start < 0) return;
		// Charge grows by one thirtieth per held tick: 15 ticks give 0.5, and 6 ticks give exactly
		// MIN_CHARGE.
		float charge = Math.min(1f, (now - st.start) / (float) CHARGE_TICKS);
		if (form == null || charge < MIN_CHARGE || !standing(player)) {
			cancel(player, st);
			return;
		}
		// Cleared before launching so a repeated release finds no charge and is ignored.
		st.start = -1;
		// Charge picks the height, from MIN_HEIGHT up to the form's full jump height.
		double height = MIN_HEIGHT + (form.chargedJumpHeight() - MIN_HEIGHT)
				* (charge - MIN_CHARGE) / (1f - MIN_CHARGE);
		// Example: full height 11 at charge 0.6 gives 3 + 8 * 0.4 / 0.8 = 7 blocks.
		double vy = takeoffSpeed(height, player.getGravity());
		// Horizontal direction follows the movement keys; speed grows with the charge.
		double len = Math.sqrt(dx * dx + dz * dz);
		Vec3 v = new Vec3(0, vy, 0);
		// Shorter input counts as no direction, giving a straight-up leap and avoiding division by
		// a near-zero length.
		if (len > 0.1) {
			// Since charge is at least 0.2 here, this ranges from 1.1 to 3.1 blocks per tick.
			double speed = 0.6 + 2.5 * charge;
			v = new Vec3(dx / len * speed, vy, dz / len * speed);
		}
		Targeting.moveSelf(player, v);
		// Fall distance gathered before the launch is not carried into the landing.
		player.resetFallDistance();
		st.launched = now;
		// The peak starts at the take-off height; tick raises it while airborne.
		st.peakY = player.getY();
		ServerFx.send(player, st.fx, player.position(), v, charge,
				player.getRandom().nextLong(), LAUNCH);
	}

	/** Cancels charges that can no longer continue and detects the end of a flight. */
	public static void tick(ServerPlayer player) {
		State st = STATES.get(player.getUUID());
		if (st == null) return;
		long now = player.level().getGameTime();
		if (st.start >= 0) {
			// Lost the form, left the ground, or held far too long.
			if (formOf(player) == null
					|| (!player.onGround() && now - st.start > 3)
					|| now - st.start > 600) {
				cancel(player, st);
			}
		}
		if (st.launched >= 0) {
			st.peakY = Math.max(st.peakY, player.getY());
			// Landing on ground, in water, or by mounting ends the flight; so does a timeout or spectator mode.
			boolean down = now - st.launched > 3
					&& (player.onGround() || player.isInWater() || player.isPassenger());
			// A timeout or spectator mode ends the flight and starts the cooldown, but sends no
			// landing effect.
			if (down || now - st.launched > 200 || player.isSpectator()) {
				st.launched = -1;
				st.readyAt = now + COOLDOWN;
				if (down && st.fx != null) {
					ServerFx.send(player, st.fx, player.position(), player.getDeltaMovement(),
							(float) (st.peakY - player.getY()), player.getRandom().nextLong(),
							LAND);
				}
			}
		}
	}

	/** The take-off speed whose simulated arc peaks at {@code height}, in this gravity. */
	public static double takeoffSpeed(double height, double gravity) {
		// Bisection over 0..5: 32 halvings leave a gap of about 5 / 2^32. Returning hi gives a
		// peak at or just above height; heights above peak(5) get 5.
		double lo = 0, hi = 5;
		for (int i = 0; i < 32; i++) {
			double mid = (lo + hi) * 0.5;
			if (peak(mid, gravity) < height) lo = mid; else hi = mid;
		}
		return hi;
	}

	/** The peak height a jump of this take-off speed reaches, simulated tick by tick with gravity and drag. */
	public static double peak(double v, double gravity) {
		double y = 0;
		// Each tick adds the speed, then subtracts gravity and applies drag. With zero or negative
		// gravity the speed never reaches zero, so the 400-tick cap ends the loop.
		for (int i = 0; i < 400 && v > 0; i++) { y += v; v = (v - gravity) * 0.98; }
		return y;
	}

	public static boolean charging(ServerPlayer player) {
		State st = STATES.get(player.getUUID());
		return st != null && st.start >= 0;
	}

	public static void forget(ServerPlayer player) {
		STATES.remove(player.getUUID());
	}

	/** 0..1 charge for a number of held ticks. */
	public static float charge(float heldTicks) {
		// Float division, so partial ticks give fractional charge; zero or negative input gives 0.
		return Mth.clamp(heldTicks / CHARGE_TICKS, 0f, 1f);
	}

	private ChargedJump() {
	}
}
