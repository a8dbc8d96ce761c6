/*
 * Provides an operator command with four branches: give casket items, give key items, simulate
 * many gacha rolls, and preview a casket reveal. Brigadier parses the arguments, and each executes
 * lambda forwards to one of three private handlers; the two item branches share one handler and
 * differ only in the item passed. The roll handler draws from GachaRoll's candidate list using the
 * configured tier weights and prints counts per tier and per fruit. The preview handler resolves a
 * tier and a fruit, then sends a CasketRevealPayload to the calling player alone. Each handler's
 * return value becomes the command's result.
 */
package com.dravozo.core.gacha;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.registry.DFItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** {@code /casket give|key|roll|preview} — operator tooling for the gacha module. */
public final class CasketCommand {

    private CasketCommand() {
    }

    /**
     * The forms without a count default to 1. The argument types bound count to 1..64 and rolls to
     * 1..1,000,000, so the handlers never see zero or negative values. The tier is parsed as a
     * free word: suggestions are the lowercased GachaTier names, but any word gets through to
     * preview, which validates it. Leaving out the fruit passes null, which means a random fruit.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("casket")
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                        DFItems.CASKET.get(), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                DFItems.CASKET.get(), IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(Commands.literal("key")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                        DFItems.GOLD_KEY.get(), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                DFItems.GOLD_KEY.get(), IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(Commands.literal("roll")
                        .then(Commands.argument("rolls", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(ctx -> roll(ctx, IntegerArgumentType.getInteger(ctx, "rolls")))))
                .then(Commands.literal("preview")
                        .then(Commands.argument("tier", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(GachaTier.values())
                                                .map(t -> t.name().toLowerCase(Locale.ROOT)), b))
                                .executes(ctx -> preview(ctx, StringArgumentType.getString(ctx, "tier"), null))
                                .then(Commands.argument("fruit", ResourceLocationArgument.id())
                                        .suggests((ctx, b) -> SharedSuggestionProvider
                                                .suggestResource(FruitRegistry.ids(), b))
                                        .executes(ctx -> preview(ctx, StringArgumentType.getString(ctx, "tier"),
                                                ResourceLocationArgument.getId(ctx, "fruit"))))));
    }

    /**
     * Gives count items to every target, splitting the amount into stacks no larger than the
     * item's default max stack size. For example, 40 of an item that stacks to 16 becomes 16, 16
     * and 8. The true flag on the feedback also broadcasts it to other operators. The return value
     * is the number of targets, not the number of items.
     */
    private static int give(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets,
                            Item item, int count) {
        for (ServerPlayer player : targets) {
            for (int remaining = count; remaining > 0; ) {
                var stack = new ItemStack(item, Math.min(remaining, item.getDefaultMaxStackSize()));
                // The stack's count is subtracted before calling add, because add may change the
                // stack's count. The loop ends because each stack holds at least one item while
                // remaining is positive.
                remaining -= stack.getCount();
                if (!player.getInventory().add(stack)) {
                    player.drop(stack, false); // inventory full: drop it instead
                }
            }
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.casket.give", count,
                new ItemStack(item).getHoverName(), targets.size()), true);
        return targets.size();
    }

    /** Empirical check of the configured weights — should converge to the advertised odds. */
    private static int roll(CommandContext<CommandSourceStack> ctx, int rolls) {
        // The candidate list is gathered once and reused for every roll. The rollable check must
        // come first, since the orElseThrow inside the loop depends on it.
        var candidates = GachaRoll.candidates(ctx.getSource().getServer());
        if (!GachaRoll.rollable(candidates, CoreConfig::gachaTierWeight)) {
            ctx.getSource().sendFailure(Component.translatable("message.dravozo.casket.no_fruit"));
            return 0;
        }
        // A fresh RandomSource is used, separate from any player or level random.
        var random = RandomSource.create();
        var byTier = new EnumMap<GachaTier, Integer>(GachaTier.class);
        // The per-tier and per-fruit tallies are filled together: each roll adds one to its tier
        // and one to its fruit.
        var byFruit = new LinkedHashMap<DevilFruit, Integer>();
        for (int i = 0; i < rolls; i++) {
            var rolled = GachaRoll.roll(candidates, CoreConfig::gachaTierWeight, random).orElseThrow();
            byTier.merge(rolled.tier(), 1, Integer::sum);
            byFruit.merge(rolled.value(), 1, Integer::sum);
        }

        var result = ctx.getSource();
        // The report has a header line, then each tier in enum order, then that tier's candidates.
        // Percentages are always taken out of the total rolls. For example, 37 hits in 1000 rolls
        // prints "37 (3.7 %)".
        result.sendSuccess(() -> Component.translatable(
                "commands.dravozo.casket.roll", rolls, candidates.size()), false);
        for (GachaTier tier : GachaTier.values()) {
            // Tiers that never came up print 0 rather than being left out.
            int onTier = byTier.getOrDefault(tier, 0);
            result.sendSuccess(() -> Component.literal("  ")
                    .append(Component.translatable(tier.translationKey()).withStyle(tier.color()))
                    .append(Component.literal(String.format(Locale.ROOT, "  %d  (%.1f %%)", onTier,
                            100d * onTier / rolls)).withStyle(ChatFormatting.GRAY)), false);
            for (var candidate : candidates) {
                if (candidate.tier() != tier) {
                    continue;
                }
                // Candidates that were never rolled are still listed, with 0. The count is copied
                // into a local because the feedback lambda can only capture effectively final
                // values.
                int count = byFruit.getOrDefault(candidate.value(), 0);
                result.sendSuccess(() -> Component.literal("    - ").append(candidate.value().displayName())
                        .append(Component.literal(String.format(Locale.ROOT, "  %d  (%.1f %%)", count,
                                100d * count / rolls)).withStyle(ChatFormatting.DARK_GRAY)), false);
            }
        }
        return rolls;
    }

    /** Play the casket reveal for yourself with the given tier and the given or a random fruit. */
    private static int preview(CommandContext<CommandSourceStack> ctx, String tierName,
                               ResourceLocation fruitId) throws CommandSyntaxException {
        // When the command comes from a non-player source such as the console, this throws a
        // CommandSyntaxException, so preview is player-only.
        var player = ctx.getSource().getPlayerOrException();
        GachaTier tier;
        try {
            // The name is uppercased first, so the lowercase suggestions resolve to their
            // constants. An unknown name sends a failure and returns 0.
            tier = GachaTier.valueOf(tierName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(
                    Component.translatable("commands.dravozo.casket.unknown_tier", tierName));
            return 0;
        }
        // An unknown fruit id is not an error; it falls through to the random pick just like an
        // omitted one.
        DevilFruit fruit = fruitId != null ? FruitRegistry.get(fruitId) : null;
        if (fruit == null) {
            // No known fruit given: pick a random fruit of the tier, or of any tier if the tier has none.
            var ofTier = FruitRegistry.playable().stream()
                    .filter(f -> f.hasItem() && f.config().gachaTier() == tier).toList();
            // Fruits without an item are excluded from both pools. If the tier has no fruits, any
            // playable fruit with an item qualifies.
            var pool = ofTier.isEmpty()
                    ? FruitRegistry.playable().stream().filter(DevilFruit::hasItem).toList()
                    : ofTier;
            var random = player.getRandom();
            Optional<DevilFruit> any = pool.isEmpty()
                    ? Optional.empty()
                    : Optional.of(pool.get(random.nextInt(pool.size())));
            // This failure only happens when no playable fruit has an item at all.
            if (any.isEmpty()) {
                ctx.getSource().sendFailure(Component.translatable("message.dravozo.casket.no_fruit"));
                return 0;
            }
            fruit = any.get();
        }
        // The reveal goes only to the caller, with a new seed and the configured reveal length and
        // cinematic setting.
        DFNetwork.sendTo(player, new CasketRevealPayload(player.getId(), tier, fruit.id(),
                player.getRandom().nextLong(), CasketOpening.revealTicks(),
                CoreConfig.CASKET_CINEMATIC.get(), true));
        // A final copy is made because fruit is reassigned above, so the lambda cannot capture it
        // directly.
        var shown = fruit;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.casket.preview", Component.translatable(tier.translationKey()),
                shown.displayName()), false);
        return 1;
    }
}
