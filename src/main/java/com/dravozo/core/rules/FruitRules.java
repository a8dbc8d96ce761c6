package com.dravozo.core.rules;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.network.AbilityTablePayload;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFTriggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * The lifecycle of a fruit item and a player's power: creating the fruit item, eating it,
 * the "second fruit" penalty, granting, removing, and what happens to the power on death.
 *
 * <p>Granting and removal update, in order: the player's attachment, the one-per-world ledger,
 * the triggers, form attributes, the Logia state, the ability table sync and the form effects.</p>
 */
public final class FruitRules {

	private FruitRules() {
	}

	// ------------------------------------------------------------------ world side

	/**
	 * Creates a fruit item for {@code fruit}, or {@link ItemStack#EMPTY} if the fruit has no item or,
	 * under {@link CoreConfig#ONE_PER_WORLD}, the fruit is not currently free.
	 */
	public static ItemStack createWorldFruit(MinecraftServer server, DevilFruit fruit) {
		// A fruit without an item always yields EMPTY, so callers must check isEmpty before using
		// the result.
		if (!fruit.hasItem()) return ItemStack.EMPTY;
		// Under one-per-world only a FREE fruit spawns a new item; ITEM and EATEN both return
		// EMPTY, so at most one tracked copy exists.
		if (CoreConfig.ONE_PER_WORLD.get()
				&& WorldFruitData.get(server).state(fruit) != WorldFruitData.State.FREE) {
			return ItemStack.EMPTY; // already out there somewhere
		}
		return forceCreateWorldFruit(server, fruit);
	}

	/**
	 * Creates the fruit item unconditionally with a new instance id and, under
	 * {@link CoreConfig#ONE_PER_WORLD}, records that instance as the fruit's item.
	 */
	public static ItemStack forceCreateWorldFruit(MinecraftServer server, DevilFruit fruit) {
		// Each stack gets a fresh random id, and only the id recorded in the ledger can later free
		// the fruit when its item is destroyed.
		UUID id = UUID.randomUUID();
		// Throws for a fruit without an item, so every caller checks hasItem first.
		ItemStack stack = new ItemStack(fruit.item().orElseThrow());
		stack.set(DFDataComponents.FRUIT_INSTANCE.get(), id);
		if (CoreConfig.ONE_PER_WORLD.get()) {
			// Overwrites any previously recorded instance, so older stacks of this fruit no longer
			// match and destroying them frees nothing.
			WorldFruitData.get(server).setItem(fruit, id);
		}
		return stack;
	}

	// ------------------------------------------------------------------ eating

	public enum EatOutcome { GRANTED, KILLED, ALREADY_HAS_POWER, POWER_TAKEN, DISABLED }

	/**
	 * Decides what happens when the player eats {@code fruit}.
	 */
	public static EatOutcome eat(ServerPlayer player, DevilFruit fruit, ItemStack stack) {
		PlayerFruitData data = DFAttachments.data(player);
		// This check comes before the enabled and ownership checks, so a user eating any second
		// fruit, even a disabled one, gets the penalty.
		if (data.hasFruit()) {
			return secondFruit(player);
		}
		if (!fruit.config().enabled()) {
			player.displayClientMessage(Component.translatable("message.dravozo.fruit_disabled",
					fruit.displayName()).withStyle(ChatFormatting.GRAY), true);
			return EatOutcome.DISABLED;
		}
		if (CoreConfig.ONE_PER_WORLD.get()) {
			WorldFruitData world = WorldFruitData.get(player.server);
			// Only an EATEN fruit with a different owner blocks eating; the recorded owner may eat
			// it again, and FREE or ITEM states never block.
			if (world.state(fruit) == WorldFruitData.State.EATEN
					&& world.owner(fruit).filter(o -> !o.equals(player.getUUID())).isPresent()) {
				player.displayClientMessage(
						fruit.message("power_taken", world.ownerName(fruit))
								.withStyle(ChatFormatting.GRAY),
						false);
				return EatOutcome.POWER_TAKEN;
			}
		}
		grantPower(player, fruit, true);
		return EatOutcome.GRANTED;
	}

	/**
	 * The penalty for a second Devil Fruit: death, unless {@link CoreConfig#SECOND_FRUIT_KILLS} is
	 * turned off, in which case the player only gets a message.
	 */
	public static EatOutcome secondFruit(ServerPlayer player) {
		if (!CoreConfig.SECOND_FRUIT_KILLS.get()) {
			player.displayClientMessage(
					Component.translatable("message.dravozo.second_fruit_safe")
							.withStyle(ChatFormatting.GRAY),
					true);
			return EatOutcome.ALREADY_HAS_POWER;
		}
		DevilFruit current = DFAttachments.data(player).fruit();
		// Falls back to the default effects when the stored fruit does not resolve.
		FruitFx fx = current != null ? current.fx() : FruitFx.DEFAULT;
		ServerFx.send(player, fx.awaken(), player.position(), Vec3.ZERO, 2, player.getRandom().nextLong(), 1);
		// The SECOND_FRUIT damage type is what keepsFruit checks, so this death never keeps the
		// power.
		player.hurt(DFDamageTypes.secondFruit(player.level()), Float.MAX_VALUE);
		return EatOutcome.KILLED;
	}

	// ------------------------------------------------------------------ grant / removal

	/**
	 * Gives the player the fruit, replacing any different fruit they had, and syncs the result.
	 * Body changes are applied through {@link FormManager}.
	 */
	public static void grantPower(ServerPlayer player, DevilFruit fruit, boolean dramatic) {
		PlayerFruitData data = DFAttachments.data(player);

		// A different fruit is fully removed first, so the ledger and form attributes are cleared
		// before the new ones apply; the same fruit keeps its mastery and XP.
		if (data.hasFruit() && !fruit.id().equals(data.fruitId())) {
			removePower(player);
		}

		// Mastery is kept only when the config allows it and it was earned on this same fruit.
		boolean keep = CoreConfig.KEEP_MASTERY_ON_LOSS.get() && fruit.id().equals(data.masteryFruit());
		// Example: with KEEP_MASTERY_ON_LOSS on, losing a fruit at level 6 and eating it again
		// keeps level 6, while a different fruit restarts at level 1.
		if (!data.hasFruit() && !keep) {
			data.setMastery(1);
			data.setMasteryXp(0);
		}

		data.setFruit(fruit.id());
		data.setMastery(data.mastery());
		// Energy is refilled to the cap for the mastery left after the reset step.
		data.setEnergy(Mastery.maxEnergy(fruit, data.mastery()));
		data.clearCooldowns();

		if (CoreConfig.ONE_PER_WORLD.get()) {
			// Marks the fruit eaten whatever its prior state, and stores the name shown in the
			// "power_taken" message.
			WorldFruitData.get(player.server).setEaten(fruit, player.getUUID(), player.getGameProfile().getName());
		}

		DFTriggers.ATE_FRUIT.get().trigger(player, fruit.id());
		// Kept mastery can already be at the maximum, so this trigger can fire on a grant, not
		// only on leveling.
		if (data.mastery() >= 10) {
			DFTriggers.MAX_MASTERY.get().trigger(player, fruit.id());
		}

		FormManager.applyAttributes(player, fruit.baseForm());
		player.refreshDimensions();

		if (dramatic) {
			ServerFx.send(player, fruit.fx().awaken(), player.position(), Vec3.ZERO, 1, player.getRandom().nextLong(), 0);
			player.displayClientMessage(fruit.message("awakened")
					.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
			player.sendSystemMessage(fruit.message("awakened_chat")
					.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
		}
		// Logia awakening runs only on dramatic grants.
		if (dramatic && fruit.isLogia()) {
			LogiaManager.awaken(player);
		}

		// The syncs run last, once all server state is final: the ability table, then form
		// effects, then the full data sync.
		DFNetwork.sendTo(player, AbilityTablePayload.of(fruit));
		ServerFx.formState(player);
		CoreEvents.syncNow(player);
	}

	/**
	 * Removes the player's power. Active abilities are cancelled first, before the data is reset.
	 */
	public static void removePower(ServerPlayer player) {
		PlayerFruitData data = DFAttachments.data(player);
		DevilFruit fruit = data.fruit();

		// Abilities are cancelled while the data still holds the fruit, before the reset.
		AbilityManager.cancelAll(player);
		LogiaManager.onPowerRemoved(player);
		data.reset(CoreConfig.KEEP_MASTERY_ON_LOSS.get());
		FormManager.clearAttributes(player);
		player.refreshDimensions();

		// Uses the fruit read before the reset.
		if (fruit != null && CoreConfig.ONE_PER_WORLD.get()) {
			WorldFruitData world = WorldFruitData.get(player.server);
			// Only release the fruit if this player is its recorded owner.
			if (world.owner(fruit).filter(player.getUUID()::equals).isPresent()) {
				world.setFree(fruit);
			}
		}

		DFNetwork.sendTo(player, AbilityTablePayload.of(null));
		ServerFx.formState(player);
		CoreEvents.syncNow(player);
	}

	// ------------------------------------------------------------------ death

	/**
	 * Whether the player keeps the fruit through this death: decided by {@link DFGameRules}, except
	 * that a second-fruit death never keeps it.
	 */
	public static boolean keepsFruit(ServerPlayer player, DamageSource source) {
		// Both conditions must hold, so no game rule can keep the power through a second-fruit
		// death.
		return DFGameRules.keepFruit(player) && !source.is(DFDamageTypes.SECOND_FRUIT);
	}

	/**
	 * For a player who keeps the fruit: refills energy and clears cooldowns.
	 */
	public static void keepOnDeath(ServerPlayer player) {
		PlayerFruitData data = DFAttachments.data(player);
		DevilFruit fruit = data.fruit();
		if (fruit != null) {
			data.setEnergy(Mastery.maxEnergy(fruit, data.mastery()));
			data.clearCooldowns();
		}
	}

	/**
	 * Under {@link CoreConfig#LOSE_ON_DEATH}, removes the dead user's power and, if the fruit
	 * reincarnates, brings it back near the death position.
	 */
	public static void onUserDeath(ServerPlayer player) {
		DevilFruit fruit = DFAttachments.data(player).fruit();
		if (CoreConfig.LOSE_ON_DEATH.get() && fruit != null) {
			// Position and level are captured before removePower changes the player.
			BlockPos deathPos = player.blockPosition();
			ServerLevel level = player.serverLevel();
			removePower(player);
			player.sendSystemMessage(fruit.message("power_lost")
					.withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
			if (fruit.reincarnates()) {
				reincarnate(level, deathPos, fruit);
			}
		}
	}

	/**
	 * Brings back the fruit that died with its user: into a nearby chest or barrel, or dropped at
	 * the origin. In loot-pool mode, or for fruits without an item, the fruit is only marked free.
	 */
	public static void reincarnate(ServerLevel level, BlockPos origin, DevilFruit fruit) {
		CoreConfig.ReincarnationMode mode = CoreConfig.REINCARNATION_MODE.get();
		// Nothing is spawned here, so no instance id is recorded for the fruit.
		if (mode == CoreConfig.ReincarnationMode.LOOT_POOL || !fruit.hasItem()) {
			// No item is created here; the fruit becomes available again.
			if (CoreConfig.ONE_PER_WORLD.get()) {
				WorldFruitData.get(level.getServer()).setFree(fruit);
			}
			return;
		}

		// This skips the FREE check in createWorldFruit and records the new instance as the
		// fruit's item.
		ItemStack item = forceCreateWorldFruit(level.getServer(), fruit);
		if (mode == CoreConfig.ReincarnationMode.NEARBY_CHEST) {
			// If no container has room, this same stack falls through and is dropped at the
			// origin.
			BlockPos chest = insertIntoNearbyContainer(level, origin, CoreConfig.REINCARNATION_RADIUS.get(), item);
			if (chest != null) {
				ServerFx.sendNear(level, fruit.fx().reincarnate(), -1, Vec3.atCenterOf(chest), Vec3.ZERO, 1, 0, 0, 48);
				DravoZo.LOGGER.debug("{} reincarnated into container at {}", fruit.id(), chest);
				return;
			}
		}
		// No container with room: drop the fruit at the origin.
		Vec3 at = Vec3.atCenterOf(origin);
		ItemEntity entity = new ItemEntity(level, at.x, at.y + 0.5, at.z, item, 0, 0.25, 0);
		// A 40-tick (2-second) pickup delay, and unlimited lifetime so the fruit never despawns.
		entity.setPickUpDelay(40);
		entity.setUnlimitedLifetime();
		level.addFreshEntity(entity);
		ServerFx.sendNear(level, fruit.fx().reincarnate(), -1, at, Vec3.ZERO, 1, 0, 0, 48);
	}

	/** Chests and barrels only, shuffled so the same container is not always chosen. */
	@Nullable
	private static BlockPos insertIntoNearbyContainer(ServerLevel level, BlockPos origin, int radius, ItemStack fruit) {
		List<BlockEntity> candidates = new ArrayList<>();
		ChunkPos center = new ChunkPos(origin);
		// The search covers whole chunks and is then cut to a sphere; example: radius 20 gives
		// ceil(1.25) = 2, so 5×5 chunks are searched.
		int chunkRadius = Mth.ceil(radius / 16.0);
		double r2 = (double) radius * radius;

		for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
			for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
				// getChunkNow returns only loaded chunks; unloaded ones are skipped rather than
				// loaded.
				LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) continue;
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					if ((be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity)
							&& be.getBlockPos().distSqr(origin) <= r2) {
						candidates.add(be);
					}
				}
			}
		}
		Collections.shuffle(candidates, new Random(level.getRandom().nextLong()));
		for (BlockEntity be : candidates) {
			// The cast holds because only chests and barrels were collected.
			Container container = (Container) be;
			List<Integer> free = new ArrayList<>();
			for (int i = 0; i < container.getContainerSize(); i++) {
				// Only empty slots count, and the fruit never stacks onto existing items.
				if (container.getItem(i).isEmpty()) free.add(i);
			}
			if (!free.isEmpty()) {
				// A random empty slot within the chosen container.
				container.setItem(free.get(level.getRandom().nextInt(free.size())), fruit);
				be.setChanged();
				return be.getBlockPos();
			}
		}
		// null means no chest or barrel with an empty slot lies within the radius.
		return null;
	}

	// ------------------------------------------------------------------ item lifecycle

	/**
	 * A destroyed fruit item frees its fruit, if it is the instance the ledger records.
	 */
	public static void onFruitItemDestroyed(MinecraftServer server, ItemStack stack) {
		UUID id = stack.get(DFDataComponents.FRUIT_INSTANCE.get());
		DevilFruit fruit = FruitRegistry.byItem(stack.getItem());
		// Stacks without an instance id, non-fruit items, or a disabled ledger are ignored.
		if (id == null || fruit == null || !CoreConfig.ONE_PER_WORLD.get()) return;
		WorldFruitData data = WorldFruitData.get(server);
		// Frees the fruit only while the ledger still says ITEM and the ids match; stale copies or
		// an eaten fruit leave it unchanged.
		if (data.state(fruit) == WorldFruitData.State.ITEM
				&& data.instance(fruit).filter(id::equals).isPresent()) {
			data.setFree(fruit);
		}
	}
}
