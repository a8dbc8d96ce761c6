/*
 * Registers the operator-only devilfruit command tree, which grants, revokes and lists knowledge,
 * hands out poneglyph items and sets literacy. Tab completion offers the ids PoneglyphData knows.
 * The knowledge and give branches check their id again before acting and fail with a message and
 * result 0 when it is unknown. Items go through a shared helper that drops whatever does not fit,
 * and knowledge and literacy changes are delegated to Knowledge and Literacy.
 */
package com.dravozo.core.poneglyph;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /devilfruit} administration: knowledge grants, poneglyph items and literacy.
 */
public final class PoneglyphCommand {

    /**
     * Suggestions are only hints; a typed id is still validated by grant.
     */
    private static final SuggestionProvider<CommandSourceStack> KNOWLEDGE = (ctx, b) ->
            SharedSuggestionProvider.suggestResource(PoneglyphData.knowledgeBranches().keySet(), b);

    private static final SuggestionProvider<CommandSourceStack> PONEGLYPHS = (ctx, b) ->
            SharedSuggestionProvider.suggestResource(PoneglyphData.poneglyphs().keySet(), b);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 gates the whole tree, and literacy sits under the poneglyph literal
        // rather than beside knowledge.
        dispatcher.register(Commands.literal("devilfruit").requires(s -> s.hasPermission(2))
                .then(Commands.literal("knowledge")
                        .then(Commands.literal("grant").then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(KNOWLEDGE)
                                        .executes(ctx -> grant(ctx, true)))))
                        .then(Commands.literal("revoke").then(Commands.argument("players", EntityArgument.players())
                                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(KNOWLEDGE)
                                        .executes(ctx -> grant(ctx, false)))))
                        .then(Commands.literal("list").then(Commands.argument("player", EntityArgument.player())
                                .executes(PoneglyphCommand::list))))
                .then(Commands.literal("poneglyph")
                        .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                                .then(give("rubbings"))
                                .then(give("encrypted"))
                                .then(give("deciphered"))))
                        .then(Commands.literal("literacy").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, Literacy.MAX_LEVEL))
                                        .executes(ctx -> {
                                            var player = EntityArgument.getPlayer(ctx, "player");
                                            int level = IntegerArgumentType.getInteger(ctx, "level");
                                            // Passing the level's own threshold sets xp to exactly
                                            // that threshold, so level 2 gets xpFor(2); lowering
                                            // the level lowers xp too, and Literacy.set only
                                            // announces a rise.
                                            Literacy.set(player, level, Literacy.xpFor(level));
                                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                                    "commands.dravozo.poneglyph.literacy", player.getDisplayName(), level), true);
                                            // The command result is the level itself, so setting
                                            // level 0 reports 0.
                                            return level;
                                        }))))));
    }

    /**
     * The literal name doubles as the switch key below, where anything other than rubbings or
     * encrypted falls through to a deciphered blueprint.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> give(String kind) {
        return Commands.literal(kind).then(Commands.argument("id", ResourceLocationArgument.id()).suggests(PONEGLYPHS)
                .executes(ctx -> {
                    var player = EntityArgument.getPlayer(ctx, "player");
                    var id = ResourceLocationArgument.getId(ctx, "id");
                    var def = PoneglyphData.poneglyph(id);
                    if (def == null) {
                        ctx.getSource().sendFailure(Component.translatable(
                                "commands.dravozo.poneglyph.unknown", id.toString()));
                        return 0;
                    }
                    switch (kind) {
                        case "rubbings" -> {
                            // One rubbing for each of the cells 0 to 8, each handed over as its
                            // own stack.
                            for (int cell = 0; cell < 9; cell++) {
                                hand(player, RubbingService.rubbing(id, cell));
                            }
                        }
                        case "encrypted" -> {
                            var stack = new ItemStack(Poneglyphs.ENCRYPTED_BLUEPRINT.get());
                            // A fresh random seed and empty progress each time, so two encrypted
                            // blueprints given this way carry different components and will not
                            // stack.
                            stack.set(Poneglyphs.ENCRYPTED.get(), new BlueprintData.Encrypted(
                                    id, ThreadLocalRandom.current().nextLong(),
                                    BlueprintData.Progress.EMPTY));
                            hand(player, stack);
                        }
                        default -> {
                            var stack = new ItemStack(Poneglyphs.DECIPHERED_BLUEPRINT.get());
                            // Stores the knowledge id from the poneglyph's definition together
                            // with the poneglyph id itself.
                            stack.set(Poneglyphs.DECIPHERED.get(),
                                    new BlueprintData.Deciphered(def.knowledge(), id));
                            hand(player, stack);
                        }
                    }
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "commands.dravozo.poneglyph.given", kind, id.toString(), player.getDisplayName()), true);
                    // Reports 1 per command, even when nine rubbings were handed out.
                    return 1;
                }));
    }

    private static void hand(ServerPlayer player, ItemStack stack) {
        // Inventory.add returns false when the stack could not be fully stored, and the remainder
        // is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static int grant(CommandContext<CommandSourceStack> ctx, boolean grant)
            throws CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "players");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "id");
        // The id is validated before any player is touched, so an unknown id changes nothing.
        if (PoneglyphData.knowledge(id) == null) {
            ctx.getSource().sendFailure(Component.translatable(
                    "commands.dravozo.knowledge.unknown", id.toString()));
            return 0;
        }
        int changed = 0;
        for (ServerPlayer player : players) {
            // Counts only players whose state actually changed: a learn counts only when its
            // result is LEARNED, and a revoke only when it returns true.
            boolean did = grant
                    ? Knowledge.learn(player, id).result() == Knowledge.Result.LEARNED
                    : Knowledge.revoke(player, id);
            if (did) {
                changed++;
            }
        }
        // Effectively final copy of the counter for the message lambda.
        int count = changed;
        ctx.getSource().sendSuccess(() -> Component.translatable(grant
                ? "commands.dravozo.knowledge.granted" : "commands.dravozo.knowledge.revoked",
                id.toString(), count), true);
        // Returns 0 when no player changed, for example when every target already had the
        // knowledge on a grant.
        return changed;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        Collection<ResourceLocation> learned = Knowledge.get(player).learned();
        // Ids are sorted by their string form for a stable listing, and a single dash stands in
        // for an empty set.
        Component names = Component.literal(learned.isEmpty() ? "-" : String.join(", ", learned.stream()
                .map(ResourceLocation::toString).sorted().toList()));
        // Sent only to the caller, without broadcasting to other operators, and also shows the
        // player's literacy level and xp.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                        "commands.dravozo.knowledge.list", player.getDisplayName(),
                        learned.size(), names, Literacy.level(player), Literacy.get(player).xp()),
                false);
        // The result is the number of learned entries.
        return learned.size();
    }

    private PoneglyphCommand() {}
}
