package com.dravozo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.ClientFruitState;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.network.AbilityInputPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Automated in-game test driver (dev/test builds only). Enabled with
 * {@code -Ddravozo.autotest=true}. It exercises the mod in a real
 * client+server without a human at the keyboard.
 *
 * <h3>Anatomy of a run</h3>
 * Each fruit is a {@link Script}: a method that takes a start tick and writes steps
 * onto the shared timeline (camera, ability casts, captures). On the title screen a
 * fresh flat creative world is created; once the player is in, the timeline is built
 * and driven off client ticks, and the client stops after the last step.
 *
 * <p>{@code -Ddravozo.autotest.fruits=magma,ice} limits a run to those fruits
 * (matched by registry path).
 */
public final class AutoTest {

	/**
	 * Boolean.getBoolean is true only when the property is exactly "true", ignoring case; any
	 * other value leaves every hook below inert.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("dravozo.autotest");

	/**
	 * Comma-separated fruit paths to capture, eg
	 * {@code -Ddravozo.autotest.fruits=magma,ice}. Empty runs every fruit that
	 * registered a script.
	 */
	private static final String ONLY = System.getProperty("dravozo.autotest.fruits", "");

	/**
	 * A fruit's script against the shared timeline: writes its steps starting at
	 * {@code start} and returns the first free tick.
	 */
	@FunctionalInterface
	public interface Script {
		/**
		 * The returned tick must not be earlier than the script's last step, because the next
		 * script is placed 20 ticks after it.
		 */
		int write(AutoTest s, int start);
	}

	private record Step(int at, Consumer<Minecraft> action) {}

	/**
	 * LinkedHashMap keeps registration order, so fruits run in the order they registered;
	 * registering a fruit again swaps its script but keeps its slot.
	 */
	private static final java.util.Map<net.minecraft.resources.ResourceLocation, Script> SCRIPTS = new java.util.LinkedHashMap<>();
	private static final List<Step> STEPS = new ArrayList<>();

	private static final AutoTest INSTANCE = new AutoTest();
	private static boolean built;
	private static boolean worldRequested;
	/**
	 * Starts at -1 so the first in-world tick is tick 0; cursor is the index of the next step that
	 * has not run.
	 */
	private static int tick = -1;
	private static int cursor;

	/** Feet Y of the arena; set in {@link #setup} so every position stays relative. */
	private static BlockPos origin = BlockPos.ZERO;

	/** Register this fruit's script (ignored unless the autotest is enabled). */
	public static void addScript(net.minecraft.resources.ResourceLocation fruit, Script script) {
		if (ENABLED) {
			SCRIPTS.put(fruit, script);
		}
	}

	private static void build() {
		built = true;
		// Setup runs at tick 60 and the first script's log line at tick 90.
		int t = 60;

		INSTANCE.add(t, mc -> INSTANCE.server(mc, AutoTest::setup));
		t += 30;

		for (java.util.Map.Entry<net.minecraft.resources.ResourceLocation, Script> e : SCRIPTS.entrySet()) {
			// Entries are matched exactly against the registry path, with no trimming, so "magma,
			// ice" does not select ice.
			if (!ONLY.isEmpty() && !java.util.List.of(ONLY.split(",")).contains(e.getKey().getPath())) {
				continue;
			}
			final int fruitStart = t;
			INSTANCE.add(t, mc -> DravoZo.LOGGER.info("[dravozo autotest] script {}", e.getKey()));
			// The log step sits on fruitStart and the script begins one tick later; a script
			// returning 400 puts the next fruit at 420.
			t = e.getValue().write(INSTANCE, fruitStart + 1) + 20;
		}

		INSTANCE.add(t, mc -> {
			DravoZo.LOGGER.info("[dravozo autotest] complete");
			mc.stop();
		});

		// Steps are added out of order across scripts, and onTick needs them sorted. List.sort is
		// stable, so steps on the same tick keep the order they were added in.
		STEPS.sort((a, b) -> Integer.compare(a.at, b.at));
	}

	// ---- timeline + verbs (used by the fruit scripts) ----

	/** Schedule an action on the shared timeline. */
	public void add(int at, Consumer<Minecraft> action) {
		// Only steps added before the sort in build are ordered; a step added later lands at the
		// end of the list, whatever its tick.
		STEPS.add(new Step(at, action));
	}

	/** Run a server-side action against the player on the integrated server. */
	public void server(Minecraft mc, Consumer<ServerPlayer> action) {
		// Returns without effect in a remote session or before the player exists.
		final IntegratedServer server = mc.getSingleplayerServer();
		if (server == null || mc.player == null) {
			return;
		}
		// The server player is looked up by UUID on the server thread. If it is gone by then, the
		// action is dropped without a log line.
		final UUID id = mc.player.getUUID();
		((net.minecraft.server.MinecraftServer) server).execute(() -> {
			final ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				action.accept(sp);
			}
		});
	}

	/** Feet Y of the arena, for fruits that place their own set pieces. */
	public BlockPos origin() {
		return origin;
	}

	/** Grant the fruit if needed, max mastery, clear cooldowns, top up energy and return to the origin. */
	public void refresh(Minecraft mc, net.minecraft.resources.ResourceLocation fruitId) {
		server(mc, p -> {
			final com.dravozo.core.fruit.DevilFruit fruit = com.dravozo.core.fruit.FruitRegistry.get(fruitId);
			if (fruit == null) {
				return;
			}
			final com.dravozo.core.data.PlayerFruitData data = com.dravozo.registry.DFAttachments.data(p);
			if (!fruitId.equals(data.fruitId())) {
				com.dravozo.core.rules.FruitRules.grantPower(p, fruit, false);
			}
			com.dravozo.core.rules.Mastery.setLevel(p, data, 10, false);
			data.clearCooldowns();
			data.setEnergy(com.dravozo.core.rules.Mastery.maxEnergy(data));
			p.teleportTo(p.serverLevel(), 0.5, origin.getY(), 0.5, 0f, 12f);
			com.dravozo.core.CoreEvents.syncNow(p);
		});
	}

	/** Press an ability exactly as the client does (updates carousel + server). */
	public void press(Ability ability) {
		final FruitForm form = ClientFruitState.form();
		// The carousel only moves when the ability is in the current form, but the press packet is
		// sent either way.
		if (form != null && form.indexOf(ability.id()) >= 0) {
			ClientFruitState.select(form.indexOf(ability.id()));
		}
		PacketDistributor.sendToServer(AbilityInputPayload.press(ability.id()));
	}

	/** Release a held ability. */
	public void release(Ability ability) {
		PacketDistributor.sendToServer(AbilityInputPayload.release(ability.id()));
	}

	/** Tap an ability: press then release immediately. */
	public void tap(Ability ability) {
		press(ability);
		// Press and release both go out on the same tick, so a hold lasts zero client ticks.
		release(ability);
	}

	/** Set the player camera; {@link CameraType#THIRD_PERSON_BACK} frames the combat. */
	public void camera(Minecraft mc, CameraType type) {
		mc.options.setCameraType(type);
	}

	/** Save the next frame as {@code <name>.png} and log it. */
	public void shot(Minecraft mc, String name) {
		Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
				msg -> DravoZo.LOGGER.info("[dravozo autotest] screenshot {}", name));
	}

	// ---- event wiring ----

	/** On the first title screen, create a fresh flat creative world for the run. */
	@SubscribeEvent
	public static void onScreen(net.neoforged.neoforge.client.event.ScreenEvent.Init.Post event) {
		// worldRequested limits this to one world per launch, even when the title screen opens
		// again later.
		if (worldRequested || !(event.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen)) {
			return;
		}
		worldRequested = true;
		final Minecraft mc = Minecraft.getInstance();

		final net.minecraft.world.level.GameRules rules = new net.minecraft.world.level.GameRules();
		rules.getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT).set(false, null);
		rules.getRule(net.minecraft.world.level.GameRules.RULE_WEATHER_CYCLE).set(false, null);
		rules.getRule(net.minecraft.world.level.GameRules.RULE_DOMOBSPAWNING).set(false, null);
		// The millisecond timestamp keeps each run's save folder name distinct.
		final net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
				"dravozo_autotest_" + System.currentTimeMillis(),
				net.minecraft.world.level.GameType.CREATIVE,
				false,
				net.minecraft.world.Difficulty.EASY,
				true,
				rules,
				net.minecraft.world.level.WorldDataConfiguration.DEFAULT);

		mc.createWorldOpenFlows().createFreshLevel(
				settings.levelName(),
				settings,
				new net.minecraft.world.level.levelgen.WorldOptions(42L, false, false),
				registries -> registries.registryOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
						.getHolderOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.FLAT)
						.value()
						.createWorldDimensions(),
				event.getScreen());
	}

	/** Drive the timeline off client ticks once the player is in the integrated world. */
	@SubscribeEvent
	public static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		final Minecraft mc = Minecraft.getInstance();
		// Nothing advances until the player is in an integrated world, so tick 0 is the first tick
		// in the world.
		if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
			return;
		}
		// Building lazily means every addScript call made before this first in-world tick is
		// included.
		if (!built) {
			build();
		}
		tick++;
		// Every step due by now runs in this tick, so several steps on one tick all fire together.
		while (cursor < STEPS.size() && STEPS.get(cursor).at <= tick) {
			try {
				STEPS.get(cursor).action.accept(mc);
			} catch (RuntimeException e) {
				DravoZo.LOGGER.error("[dravozo autotest] step {} failed", cursor, e);
			}
			cursor++;
		}
	}

	// ---- arena ----

	/** Pinned daytime, water pool, husk dummies, third-person back. One-time, run server-side. */
	private static void setup(ServerPlayer player) {
		final net.minecraft.server.level.ServerLevel level = player.serverLevel();
		level.setDayTime(6000L);

		// Read the ground height at the origin rather than assuming a constant.
		final int y = level.getHeight(
				net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0);
		origin = new BlockPos(0, y, 0);
		player.teleportTo(level, 0.5, y, 0.5, 0f, 12f);

		// Two-deep water pool in front of the player.
		for (int x = -6; x <= 6; x++) {
			for (int z = 3; z <= 16; z++) {
				level.setBlockAndUpdate(new BlockPos(x, y - 1, z), Blocks.WATER.defaultBlockState());
				level.setBlockAndUpdate(new BlockPos(x, y - 2, z), Blocks.WATER.defaultBlockState());
			}
		}

		// A row of five frozen husks facing the player.
		for (int i = -2; i <= 2; i++) {
			final net.minecraft.world.entity.Mob husk =
					net.minecraft.world.entity.EntityType.HUSK.create(level);
			// create may return null; that husk is then skipped.
			if (husk != null) {
				// x runs -2.7, -1.1, 0.5, 2.1, 3.7 at z 4.5, over the pool; yaw 180 faces -Z, back
				// toward the player.
				husk.moveTo(i * 1.6 + 0.5, y, 4.5, 180f, 0f);
				husk.setNoAi(true);
				husk.setPersistenceRequired();
				level.addFreshEntity(husk);
			}
		}

		// setup runs on the server thread, so the camera change is posted to the client thread.
		net.minecraft.client.Minecraft.getInstance().execute(() ->
				net.minecraft.client.Minecraft.getInstance().options.setCameraType(
						net.minecraft.client.CameraType.THIRD_PERSON_BACK));
	}

	private AutoTest() {}
}
