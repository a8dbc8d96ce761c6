package com.dravozo.client.dev;

import com.dravozo.core.fx.ServerFx;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Awakening capture script built on the {@link CaptureStage} engine. For every
 * {@link Take} it shoots a third-person still sequence and first-person stills;
 * unless {@code look} is set it also records clips, a second fx variant, a
 * LOW-quality comparison and an FPS probe.
 */
public final class AwakeningCapture extends CaptureStage {

	/** Tick rate for still sequences. */
	private static final int STILL_RATE = 8;
	/** Tick rate for clip recordings. */
	private static final int CLIP_RATE = 5;
	/** Fixed fx seed so repeated takes are comparable. */
	private static final long SEED = 24301L;

	/**
	 * One capture angle: {@code pre} is the filename prefix, {@code label} names the FPS
	 * probe, {@code fx} the effect to replay, {@code dist}/{@code yaw}/{@code pitch} the
	 * camera rig, {@code length} the take length in ticks and {@code firstPerson} the
	 * tick offsets of the first-person stills.
	 */
	public record Take(String pre, String label, ResourceLocation fx, double dist, float yaw, float pitch,
					   int length, int[] firstPerson) {}

	private final ResourceLocation fruit;
	private final java.util.List<Take> takes;
	/** true = only the sequence and first-person stills are shot. */
	private final boolean look;

	public AwakeningCapture(ResourceLocation fruit, boolean look, Take... takes) {
		// The prefix only reaches CaptureStage.shot and clip; the stills in this class are saved
		// without it.
		super("vfx_a_");
		this.fruit = fruit;
		// List.of copies the varargs and rejects null takes, but each Take's firstPerson array
		// stays shared.
		this.takes = java.util.List.of(takes);
		this.look = look;
	}

	@Override
	protected ResourceLocation fruit() {
		return fruit;
	}

	@Override
	protected void setup(ServerPlayer p) {
		command(p, "time set 6000");
	}

	/** Sends the fx at the player's position; {@code extra == 1} doubles its scale. */
	private static java.util.function.Consumer<ServerPlayer> eat(
			ResourceLocation fx, int extra) {
		return p -> {
			// Any extra other than 1 keeps scale 1 but is still passed on to the fx.
			ServerFx.send(p, fx, p.position(), net.minecraft.world.phys.Vec3.ZERO,
					extra == 1 ? 2f : 1f, SEED, extra);
		};
	}

	/** One still, saved without the stage prefix. */
	private void still(AutoTest s, int tick, String name) {
		s.add(tick, mc -> s.shot(mc, name));
	}

	/** Shoot every pass of one take back to back; returns the first free tick. */
	private int take(AutoTest s, int t, Take x) {
				final String pre = x.pre();
		// Every take uses zero prep ticks and moves the dummy to z -16 after the reset.
		final java.util.function.Consumer<ServerPlayer> away = p -> dummyTo(s, p, -16);
		final java.util.function.Consumer<net.minecraft.client.Minecraft> rig = rig(x.dist(), x.yaw(), x.pitch(), 0.5);

		// 1. third-person sequence, a still every 2 ticks
		t = take(s, t, STILL_RATE, away, 0, eat(x.fx(), 0), rig, x.length(),
				c -> {
					// The loop includes length itself: a length of 30 gives 16 stills, seq_000 to
					// seq_030.
					for (int k = 0; k <= x.length(); k += 2) {
						still(s, c + k, pre + String.format("seq_%03d", k));
					}
				});
		// 2. first person, stills at the take's listed offsets
		t = take(s, t, STILL_RATE, away, 0, eat(x.fx(), 0),
				firstPerson(), x.length(),
				c -> {
					for (int k : x.firstPerson()) {
						still(s, c + k, pre + String.format("fp_%03d", k));
					}
				});
		// Look mode stops after passes 1 and 2.
		if (look) return t;

		// 3. clips at 2/3 and 1/3 speed
		t = take(s, t, CLIP_RATE, away, 0, eat(x.fx(), 0), rig, x.length() + 30,
				c -> s.add(c - 2, mc -> VfxCapture.clip(
						pre + "clip", Math.min(180, (x.length() + 10) * 3 / 2), 40d / 60d)));
		t = take(s, t, CLIP_RATE, away, 0, eat(x.fx(), 0), rig, x.length() + 30,
				c -> s.add(c - 2, mc -> VfxCapture.clip(
						pre + "slow", 150, 20d / 60d)));

		// 4. fx variant 1 (double scale), a still every 4 ticks
		t = take(s, t, STILL_RATE, away, 0,
				eat(x.fx(), 1),
				rig, x.length() + 10,
				c -> {
					for (int k = 0; k <= x.length(); k += 4) {
						still(s, c + k, pre + String.format("death_%03d", k));
					}
				});

		// 5. comparison stills at LOW quality, then back to ULTRA
		s.add(t, mc -> quality(com.dravozo.core.config.CoreClientConfig.CinematicQuality.LOW));
		t = take(s, t + 2, STILL_RATE, away, 0,
				eat(x.fx(), 0), rig, x.length(),
				c -> {
					for (int k = 0; k <= x.length(); k += 6) {
						still(s, c + k, pre + String.format("cmp_low_%03d", k));
					}
				});
		s.add(t, mc -> quality(com.dravozo.core.config.CoreClientConfig.CinematicQuality.ULTRA));

		// 6. FPS probe at tick rate 20 over the take's length
		t = take(s, t + 2, 20, away, 0, eat(x.fx(), 0),
				rig, x.length() + 20,
				c -> {
					s.add(c, mc -> com.dravozo.client.dev.VfxCapture.fps(
							"ULTRA " + x.label()));
					s.add(c + x.length(), mc -> com.dravozo.client.dev.VfxCapture.fpsEnd());
				});
		return t;
	}

	@Override
	protected int takes(AutoTest s, int t) {
		// A 40-tick gap comes before the first take.
		t += 40;
		for (final Take x : takes) t = take(s, t, x);
		return t;
	}
}
