package com.dravozo.client.dev;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Cinematic capture stages. Holds the shared engine so per-fruit classes only
 * write WHAT they shoot, never HOW: the arena deck, the armed pirate dummy, the
 * per-take reset, tick-rate pacing, camera placement and quality switches.
 *
 * <h3>Extending for another fruit</h3>
 * Subclass, supply {@link #fruit()} and {@link #takes}, and optionally override
 * {@link #setup} and {@link #onReset} for extra terrain, placed with the
 * {@link #command} bridge.
 */
public abstract class CaptureStage implements AutoTest.Script {

	/** Player start Z for every take. */
	protected static final double START_Z = -2.5;
	/** Z the dummy is placed at on every reset. */
	protected static final double DUMMY_Z = -10.5;

	protected final String prefix;

	protected CaptureStage(String prefix) {
		this.prefix = prefix;
	}

	/** Lay the arena deck and fix weather, daylight and mob griefing. */
	private static void arena(AutoTest s, ServerPlayer p) {
		final net.minecraft.server.level.ServerLevel level = p.serverLevel();
		final int y = s.origin().getY();
		// One continuous 15x19 deck with an andesite rim.
		for (int x = -7; x <= 7; x += 1) {
			for (int z = -16; z <= 2; z += 1) {
				final boolean edge = x == -7 || x == 7 || z == -16 || z == 2;
				level.setBlockAndUpdate(new BlockPos(x, y - 1, z), edge
						? net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState()
						: net.minecraft.world.level.block.Blocks.STONE_BRICKS.defaultBlockState());
			}
		}
		command(p, "weather clear");			command(p, "gamerule doDaylightCycle false");
		command(p, "gamerule mobGriefing false");
	}

	/**
	 * Builds (or, with {@code enclosed} false, clears) a deepslate shell: a roof at
	 * 13 blocks above the origin and walls on the rim of the area.
	 */
	protected static void cave(AutoTest s, ServerPlayer p, boolean enclosed) {
		final var level = p.serverLevel();
		final int y = s.origin().getY();
		final var wall = enclosed
				? net.minecraft.world.level.block.Blocks.DEEPSLATE_BRICKS.defaultBlockState()
				: net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
		// The roof at y+13 covers the whole 41x45 area; walls fill y..y+12 on the rim only. Flag 2
		// sends the change to clients without neighbour updates. Air clears the shell.
		for (int x = -20; x <= 20; x++) {
			for (int z = -30; z <= 14; z++) {
				final boolean shell = x == -20 || x == 20 || z == -30 || z == 14;
				level.setBlock(new BlockPos(x, y + 13, z), wall, 2);
				if (shell) {
					for (int h = 0; h < 13; h++) {
						level.setBlock(new BlockPos(x, y + h, z), wall, 2);
					}
				}
			}
		}
	}

	/** Clear old dummies, place a fresh armed dummy and return the player to the start. */
	protected static void reset(AutoTest s, ServerPlayer p) {
		final var level = p.serverLevel();
		final double y = s.origin().getY();
		final net.minecraft.world.phys.AABB area =
				new net.minecraft.world.phys.AABB(-30, y - 10, -40, 30, y + 30, 20);
		// Every PirateFighter and Husk inside the box is removed, including the husks AutoTest
		// placed; entities outside the box stay.
		level.getEntitiesOfClass(com.dravozo.mobs.pirate.entity.PirateFighter.class, area)
				.forEach(e -> e.discard());
		level.getEntitiesOfClass(net.minecraft.world.entity.monster.Husk.class, area)
				.forEach(e -> e.discard());
		final com.dravozo.mobs.pirate.entity.PirateFighter dummy =
				com.dravozo.mobs.pirate.Pirates.DECKHAND.get().create(level);
		// If create returns null there is no dummy, but the player is still moved to the start.
		if (dummy != null) {
			dummy.moveTo(0.5, y, DUMMY_Z, 0f, 0f);
			// frozen head AND body, not just no-AI
			dummy.setYHeadRot(0f);
			dummy.setYBodyRot(0f);
			dummy.setNoAi(true);
			dummy.setPersistenceRequired();
			dummy.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
					new net.minecraft.world.item.ItemStack(com.dravozo.mobs.pirate.Pirates.CUTLASS.get()));
			// high health and full knockback resistance so the dummy survives and stays put
			dummy.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(4000);
			dummy.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE)
					.setBaseValue(1.0);
			dummy.setHealth(4000f);
			level.addFreshEntity(dummy);
		}
		// Yaw 180 faces -Z toward the dummy. Momentum is zeroed so the previous take's motion does
		// not carry over.
		p.teleportTo(level, 0.5, y, START_Z, 180f, 8f);
		p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
	}

	/** Move the dummy to another Z on the arena's center line. */
	protected static void dummyTo(AutoTest s, ServerPlayer p, double z) {
		final double y = s.origin().getY();
		p.serverLevel().getEntitiesOfClass(com.dravozo.mobs.pirate.entity.PirateFighter.class,
						new net.minecraft.world.phys.AABB(-30, y - 10, -40, 30, y + 30, 20))
				.forEach(e -> e.moveTo(0.5, y, z, 0f, 0f));
	}

	/** Set the cinematic quality for the following takes. */
	protected static void quality(
			com.dravozo.core.config.CoreClientConfig.CinematicQuality q) {
		com.dravozo.core.config.CoreClientConfig.CINEMATIC_QUALITY.set(q);
	}

	/* ---- the server bridge ---- */

	/** Run a console command as the player at permission level 4, output suppressed. */
	public static void command(ServerPlayer p, String cmd) {
		// Permission 4 lets tick, gamerule, time and weather run whatever the player's op level.
		p.getServer().getCommands().performPrefixedCommand(
				p.createCommandSourceStack().withPermission(4).withSuppressedOutput(), cmd);
	}

	/** Cast an ability by path through the {@code devilfruit cast} command. */
	public static void castAbility(ServerPlayer p, String ability, int hold) {
		command(p, "devilfruit cast " + ability + " " + hold);
	}

	/* ---- the public verbs the fruit classes compose ---- */

	protected static java.util.function.Consumer<ServerPlayer> none() { return p -> {}; }

	/** Third-person camera orbiting the player at the given distance, angles and lift. */
	protected static java.util.function.Consumer<net.minecraft.client.Minecraft> rig(double dist, float yaw, float pitch,
			double lift) {
		return mc -> {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// Without a player, the camera type still changes but nothing is followed.
			if (mc.player != null) CaptureRig.follow(mc.player, dist, yaw, pitch, lift);
		};
	}

	/** First person replaces the orbit: the rig stops repositioning. */
	protected static java.util.function.Consumer<net.minecraft.client.Minecraft> firstPerson() {
		return mc -> { CaptureRig.off(); mc.options.setCameraType(CameraType.FIRST_PERSON); };
	}

	/** Screenshot with the stage prefix. */
	protected void shot(AutoTest s, int tick, String name) {
		s.add(tick, mc -> s.shot(mc, prefix + name));
	}

	/** Clip with the stage prefix at 2/3 speed. */
	protected void clip(AutoTest s, int tick, int frames) {
		s.add(tick, mc -> VfxCapture.clip(prefix + "clip", frames, 40d / 60d));
	}

	/** Receives the cast tick of a take so stills and markers can be scheduled around it. */
	@FunctionalInterface
	public interface Beats {
		void add(int tick);
	}

	/**
	 * One take: reset the stage, run the prep, lower the tick rate, place the camera,
	 * then cast and hand the cast tick to {@code beats}.
	 *
	 * @param rate tick rate for the take itself
	 * @return the first tick after the take
	 */
	protected int take(AutoTest s, int t, int rate,
			java.util.function.Consumer<ServerPlayer> prep, int prepTicks,
			java.util.function.Consumer<ServerPlayer> cast, java.util.function.Consumer<net.minecraft.client.Minecraft> camera,
			int length, Beats beats) {
		// Example: with t=100 and prepTicks 0, the reset runs at 100, the rate changes at 105, the
		// camera at 107 and the cast at 110; the method returns 110 + length.
		s.add(t, mc -> s.server(mc, p -> {
			// This lambda runs on the server thread, so clearing particles is posted to the client
			// thread.
			mc.execute(com.dravozo.client.vfx.particle.VfxParticles::clear);
			reset(s, p);
			onReset(p);
			// The rate goes back to 20 for the reset and prep and is lowered again 5 ticks before
			// the cast.
			command(p, "tick rate 20");
			prep.accept(p);
		}));
		final int c = t + 10 + prepTicks;
		// Lower the tick rate before the camera settles and the cast fires.
		s.add(c - 5, mc -> s.server(mc, p -> command(p, "tick rate " + rate)));
		s.add(c - 3, camera); // camera settles before the cast
		s.add(c, mc -> s.server(mc, cast));
		// beats runs now, while the timeline is being built, and schedules steps relative to the
		// cast tick.
		beats.add(c);
		return c + length;
	}

	/** Per-take server hook, run right after {@code reset} and once at the end. */
	protected void onReset(ServerPlayer p) {}

	/** One-time per-fruit server setup after the arena is built. */
	protected void setup(ServerPlayer p) {}

	/** The fruit this stage captures, and its takes on the timeline. */
	protected abstract ResourceLocation fruit();
	protected abstract int takes(AutoTest s, int t);

	@Override
	public int write(AutoTest s, int start) {
		int t = start;

		s.add(t, mc -> {
			// Window size, hidden GUI and ULTRA quality are set up before the arena goes down on
			// start + 4; the takes begin at start + 70.
			com.dravozo.client.dev.VfxCapture.exactWindow(1920, 1080);
			mc.options.hideGui = true;
			mc.options.pauseOnLostFocus = false;
			quality(com.dravozo.core.config.CoreClientConfig.CinematicQuality.ULTRA);
			// flash cues are captured at full strength
			com.dravozo.core.config.CoreClientConfig.REDUCE_FLASHING.set(false);
			s.refresh(mc, fruit());
		});
		s.add(t + 4, mc -> s.server(mc, p -> {
			arena(s, p);
			command(p, "time set 15000");
			setup(p); // per-fruit setup hook
		}));
		t = takes(s, t + 70);
		s.add(t, mc -> {
			quality(com.dravozo.core.config.CoreClientConfig.CinematicQuality.ULTRA);
			CaptureRig.off();
			mc.options.hideGui = false;
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		});
		// Restore the normal tick rate after the last take.
		s.add(t + 1, mc -> s.server(mc, p -> { onReset(p); command(p, "tick rate 20"); }));
		return t + 5;
	}
}
