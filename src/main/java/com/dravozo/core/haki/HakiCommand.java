/*
 * Builds a /haki command tree gated on permission level 2. Each branch parses a player selector,
 * calls one HakiManager operation per matched player, sends a translated success message (the true
 * flag also broadcasts it to other operators) and returns a count as the command result. unlock
 * and xp count only the players they changed, while level and reset count every target.
 */
package com.dravozo.core.haki;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /haki unlock|level|xp|reset} — the admin commands over {@link HakiManager}.
 */
public final class HakiCommand {

	/**
	 * The class holds only static members and is never instantiated.
	 */
	private HakiCommand() {
	}

	/** Every subcommand needs permission level 2. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Each executes sits under its last argument, so a handler runs only once every argument
		// has parsed. The level is bounded to 1..HakiTier.MAX_LEVEL and the xp amount to
		// non-negative floats, so handlers never see values outside those ranges.
		dispatcher.register(Commands.literal("haki")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("unlock")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(ctx -> unlock(ctx, EntityArgument.getPlayers(ctx, "targets")))))
				.then(Commands.literal("level")
						.then(Commands.argument("targets", EntityArgument.players())
								.then(Commands.argument("level", IntegerArgumentType.integer(1, HakiTier.MAX_LEVEL))
										.executes(ctx -> level(ctx, EntityArgument.getPlayers(ctx, "targets"),
												IntegerArgumentType.getInteger(ctx, "level"))))))
				.then(Commands.literal("xp")
						.then(Commands.argument("targets", EntityArgument.players())
								.then(Commands.argument("amount", FloatArgumentType.floatArg(0))
										.executes(ctx -> xp(ctx, EntityArgument.getPlayers(ctx, "targets"),
												FloatArgumentType.getFloat(ctx, "amount"))))))
				.then(Commands.literal("reset")
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(ctx -> reset(ctx, EntityArgument.getPlayers(ctx, "targets"))))));
	}

	/** Counts only the players who were still locked. */
	private static int unlock(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			// unlock returns true only when the player's state changes, so running this on three
			// already unlocked players reports 0.
			if (HakiManager.unlock(player)) changed++;
		}
		// The message lambda needs an effectively final copy of the counter.
		final int count = changed;
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.dravozo.haki.unlock", count), true);
		return changed;
	}

	/** Locked players are unlocked first by {@link HakiManager#setLevel}. */
	private static int level(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets, int level) {
		for (ServerPlayer player : targets) {
			HakiManager.setLevel(player, level);
		}
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.dravozo.haki.level",
				targets.size(), level), true);
		// Counts every target, even one already at that level.
		return targets.size();
	}

	/** Locked players gain nothing; addXp itself refuses them. */
	private static int xp(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets, float amount) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			// Skipping locked players here keeps them out of the count and avoids an unneeded
			// sync.
			if (!HakiManager.unlocked(player)) continue;
			HakiManager.addXp(player, amount);
			// addXp syncs only on a level-up; the bar shows the new xp straight away.
			HakiManager.sync(player);
			changed++;
		}
		final int count = changed;
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.dravozo.haki.xp", amount, count), true);
		return changed;
	}

	private static int reset(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
		for (ServerPlayer player : targets) {
			HakiManager.reset(player);
		}
		ctx.getSource().sendSuccess(() -> Component.translatable("commands.dravozo.haki.reset", targets.size()), true);
		// Counts every target, whatever state it was in.
		return targets.size();
	}
}
