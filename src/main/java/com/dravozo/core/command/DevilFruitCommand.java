/*
 * Builds the admin /devilfruit command tree for Brigadier, requiring permission level 2, and sends
 * each subcommand to a private handler that edits per-player fruit data, logia state, forms or the
 * world's fruit record. Each handler reads its arguments from the CommandContext, loops over the
 * selected players and delegates the real work to FruitRules, Mastery, FormManager, LogiaManager
 * or AbilityManager. It then reports through sendSuccess or sendFailure and returns a count that
 * becomes the command's result. The suggestion providers rebuild their lists from FruitRegistry or
 * LogiaState each time suggestions are requested. Three subtrees come from other modules and are
 * attached under the same permission gate.
 */
package com.dravozo.core.command;

import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFAttachments;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /devilfruit} — the admin command tree. Powers are granted through
 * {@link FruitRules#grantPower}.
 */
public final class DevilFruitCommand {

    /**
     * Thrown by fruit(ctx) when an id is not registered, so Brigadier reports a command error and
     * no player is touched; the id is passed to the translation as a string.
     */
    private static final DynamicCommandExceptionType UNKNOWN_FRUIT =
            new DynamicCommandExceptionType(id -> Component.translatable("commands.dravozo.unknown_fruit", String.valueOf(id)));

    /**
     * Suggests every registered fruit id as a resource location, used by the give and worldfruit
     * release nodes.
     */
    private static final SuggestionProvider<CommandSourceStack> FRUITS =
            (ctx, builder) -> SharedSuggestionProvider.suggestResource(FruitRegistry.ids(), builder);

    /**
     * Gathers the ability ids of all fruits into a fresh list on each suggestion request, feeding
     * the cast node.
     */
    private static final SuggestionProvider<CommandSourceStack> ABILITIES =
            (ctx, builder) -> {
                List<ResourceLocation> ids = new ArrayList<>();
                for (DevilFruit fruit : FruitRegistry.all()) {
                    fruit.abilities().forEach(a -> ids.add(a.id()));
                }
                return SharedSuggestionProvider.suggestResource(ids, builder);
            };

    /**
     * Collects form names across every fruit; the LinkedHashSet drops names that several fruits
     * share while keeping registry order. Suggestions are not filtered by the targets' fruit, so a
     * suggested name can still fail for a given player in form().
     */
    private static final SuggestionProvider<CommandSourceStack> FORMS =
            (ctx, builder) -> {
                Set<String> names = new LinkedHashSet<>();
                for (DevilFruit fruit : FruitRegistry.all()) {
                    for (com.dravozo.core.form.FruitForm form : fruit.forms()) {
                        names.add(form.name());
                    }
                }
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /**
     * The requires check sits on the root literal, so it gates every branch, including the
     * imported subtrees. Defaults when optional arguments are left out: cast releases after 40
     * ticks and logia state lasts 200 ticks. Argument ranges are enforced by Brigadier before any
     * handler runs: setmastery 1 to 10, cast ticks 0 to 1200, logia state ticks 1 to 72000,
     * counter ticks 0 to 72000. The cast and argument-less info nodes use getPlayerOrException, so
     * they fail when run from a non-player source such as the console.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("devilfruit")
                .requires(source -> source.hasPermission(2))
                // Subcommand trees owned by other modules
                .then(com.dravozo.core.physics.PhysicsCommand.node())
                .then(com.dravozo.mobs.pirate.PirateCommand.node())
                .then(com.dravozo.core.gacha.CasketCommand.node())
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("fruit", ResourceLocationArgument.id())
                                        .suggests(FRUITS)
                                        .executes(ctx -> give(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                fruit(ctx))))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> remove(ctx, EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("form")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("form", StringArgumentType.word())
                                        .suggests(FORMS)
                                        .executes(ctx -> form(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "form"))))))
                .then(Commands.literal("setmastery")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 10))
                                        .executes(ctx -> setMastery(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                IntegerArgumentType.getInteger(ctx, "level"))))))
                .then(Commands.literal("reset")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> reset(ctx, EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("list")
                        .executes(DevilFruitCommand::list))
                .then(Commands.literal("cast")
                        .then(Commands.argument("ability", ResourceLocationArgument.id())
                                .suggests(ABILITIES)
                                .executes(ctx -> cast(ctx, ctx.getSource().getPlayerOrException(),
                                        ResourceLocationArgument.getId(ctx, "ability"), 40))
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(0, 1200))
                                        .executes(ctx -> cast(ctx, ctx.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(ctx, "ability"),
                                                IntegerArgumentType.getInteger(ctx, "ticks"))))))
                .then(Commands.literal("info")
                        .executes(ctx -> info(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> info(ctx, EntityArgument.getPlayer(ctx, "target")))))
                .then(Commands.literal("worldfruit")
                        .then(Commands.literal("release")
                                .then(Commands.argument("fruit", ResourceLocationArgument.id())
                                        .suggests(FRUITS)
                                        .executes(ctx -> releaseWorldFruit(ctx, fruit(ctx))))))
                .then(Commands.literal("logia")
                        .then(Commands.literal("state")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("state", StringArgumentType.word())
                                                .suggests(LOGIA_STATES)
                                                .executes(ctx -> logiaState(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                        StringArgumentType.getString(ctx, "state"), 200))
                                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72000))
                                                        .executes(ctx -> logiaState(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                                StringArgumentType.getString(ctx, "state"),
                                                                IntegerArgumentType.getInteger(ctx, "ticks")))))))
                        .then(Commands.literal("counter")
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .then(Commands.argument("counter", StringArgumentType.word())
                                                .suggests(LOGIA_COUNTERS)
                                                .then(Commands.argument("ticks", IntegerArgumentType.integer(0, 72000))
                                                        .executes(ctx -> logiaCounter(ctx, EntityArgument.getPlayers(ctx, "targets"),
                                                                StringArgumentType.getString(ctx, "counter"),
                                                                IntegerArgumentType.getInteger(ctx, "ticks")))))))));
    }

    /**
     * Reads the "fruit" argument, so it is only valid inside nodes that declare it (give and
     * worldfruit release). Throwing here aborts the command before any handler logic runs.
     */
    private static DevilFruit fruit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "fruit");
        DevilFruit fruit = FruitRegistry.get(id);
        if (fruit == null) throw UNKNOWN_FRUIT.create(id);
        return fruit;
    }

    /**
     * Grants the fruit to each target with the third argument true, unlike cast, which passes
     * false. The reported and returned number is the size of the selection, not a count of grants
     * that took effect.
     */
    private static int give(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets, DevilFruit fruit) {
        for (ServerPlayer player : targets) {
            FruitRules.grantPower(player, fruit, true);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.give", fruit.displayName(), targets.size()), true);
        return targets.size();
    }

    /**
     * Offers the serialized name of every LogiaState. These are the exact strings logiaState
     * compares against, so any suggestion resolves there.
     */
    private static final SuggestionProvider<CommandSourceStack> LOGIA_STATES =
            (ctx, builder) -> {
                Set<String> names = new LinkedHashSet<>();
                for (com.dravozo.core.logia.LogiaState state : com.dravozo.core.logia.LogiaState.values()) {
                    names.add(state.serializedName());
                }
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /**
     * Only fruits with a non-null logia contribute, and the set merges counter ids that several
     * fruits share.
     */
    private static final SuggestionProvider<CommandSourceStack> LOGIA_COUNTERS =
            (ctx, builder) -> {
                Set<String> names = new LinkedHashSet<>();
                for (DevilFruit fruit : FruitRegistry.all()) {
                    if (fruit.logia() != null) {
                        for (com.dravozo.core.logia.LogiaCounter counter : fruit.logia().counters()) {
                            names.add(counter.id());
                        }
                    }
                }
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /** Forces logia users into a state for a number of ticks. */
    private static int logiaState(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets,
                                  String name, int ticks) {
        // Linear, case-sensitive scan over all states with no early break. If two states shared a
        // serialized name, the later one would win.
        com.dravozo.core.logia.LogiaState state = null;
        for (com.dravozo.core.logia.LogiaState s : com.dravozo.core.logia.LogiaState.values()) {
            if (s.serializedName().equals(name)) state = s;
        }
        // An unknown name fails the whole command with result 0 before any player is changed.
        if (state == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.dravozo.logia.unknown_state", name));
            return 0;
        }
        // Targets that are not logia users each get a failure line but do not stop the others. For
        // example, with 3 targets of which 2 are logia, one failure is sent, the success message
        // says 2 and the command returns 2. The success message is sent even when the count is 0.
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (com.dravozo.core.logia.LogiaManager.isLogia(player)) {
                com.dravozo.core.logia.LogiaManager.forceState(player, state, ticks);
                changed++;
            } else {
                ctx.getSource().sendFailure(Component.translatable(
                        "commands.dravozo.logia.not_logia", player.getDisplayName()));
            }
        }
        // Copied into final locals because the message lambda can capture only effectively final
        // variables, and both changed and state are reassigned above.
        final int count = changed;
        final com.dravozo.core.logia.LogiaState shown = state;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.logia.state", count, Component.translatable(shown.translationKey())), true);
        return changed;
    }

    /** Forces a counter window on logia users for a number of ticks. */
    private static int logiaCounter(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets,
                                    String counter, int ticks) {
        // The counter name is not checked up front. Whether it applies is decided per player by
        // forceCounter's boolean, and each refusal names the player and the counter.
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (com.dravozo.core.logia.LogiaManager.forceCounter(player, counter, ticks)) {
                changed++;
            } else {
                ctx.getSource().sendFailure(Component.translatable(
                        "commands.dravozo.logia.no_counter", player.getDisplayName(), counter));
            }
        }
        // Final copy of the mutated counter so the supplier lambda can capture it.
        final int count = changed;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.logia.counter", count, counter, ticks), true);
        return changed;
    }

    /**
     * Removes the power from every target and returns the size of the selection, without checking
     * what each removal did.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            FruitRules.removePower(player);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.remove", targets.size()), true);
        return targets.size();
    }

    /** Switches forms through {@link FormManager} with the {@code COMMAND} reason. */
    private static int form(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets, String form) {
        // Players holding no fruit are skipped silently: they get no failure message and are not
        // counted.
        int changed = 0;
        for (ServerPlayer player : targets) {
            PlayerFruitData d = DFAttachments.data(player);
            DevilFruit fruit = d.fruit();
            if (fruit == null) continue;
            // The base form is requested by the empty name.
            String target = form.equals(fruit.baseForm().name()) ? "" : form;
            // Every result other than SWITCHED or ALREADY is reported per player with the enum
            // name, so the admin sees why that player did not switch.
            FormManager.Result result = FormManager.request(player, target,
                    FormManager.Reason.COMMAND);
            // ALREADY counts as a success.
            if (result == FormManager.Result.SWITCHED || result == FormManager.Result.ALREADY) {
                changed++;
            } else {
                ctx.getSource().sendFailure(Component.translatable(
                        "commands.dravozo.form.failed", player.getDisplayName(), form, result.name()));
            }
        }
        final int count = changed;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.form", count, form), true);
        return changed;
    }

    /** Grants the owning fruit, the required mastery and a form holding the ability, refills
     * energy and presses the ability. Charged and held casts are released after the given ticks. */
    private static int cast(CommandContext<CommandSourceStack> ctx, ServerPlayer player,
                            ResourceLocation abilityId, int ticks) {
        // A null ability short-circuits the owner lookup. A registered ability whose owner lookup
        // returns null fails the same way, with result 0.
        com.dravozo.core.ability.Ability ability = AbilityRegistry.get(abilityId);
        DevilFruit fruit = ability == null ? null : AbilityRegistry.owner(ability);
        if (fruit == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.dravozo.cast.unknown", abilityId.toString()));
            return 0;
        }
        // Grants the owning fruit only when the player's current fruit id differs, which includes
        // a player with no fruit. The data is fetched again after the grant so the later steps
        // read it as it stands after the grant.
        PlayerFruitData d = DFAttachments.data(player);
        if (!fruit.id().equals(d.fruitId())) {
            FruitRules.grantPower(player, fruit, false);
            d = DFAttachments.data(player);
        }
        // Only raises mastery and never lowers it. With mastery 2 and a requirement of 5, the
        // level becomes 5; with mastery 7 it stays 7.
        if (d.mastery() < ability.config().requiredMastery()) {
            Mastery.setLevel(player, d, ability.config().requiredMastery(), false);
        }
        // Switches forms only when the current form lacks the ability. The first form in fruit
        // order that holds it is requested, with the base form addressed by the empty name as in
        // form(), and the request's result is ignored.
        if (d.form() == null || d.form().find(abilityId) == null) {
            for (com.dravozo.core.form.FruitForm form : fruit.forms()) {
                if (form.find(abilityId) != null) {
                    FormManager.request(player,
                            form.isBase() ? "" : form.name(), FormManager.Reason.COMMAND);
                    break;
                }
            }
        }
        // Cooldowns are cleared and energy refilled before syncing and pressing, so the press
        // starts from a fresh cooldown and energy state.
        d.clearCooldowns();
        d.setEnergy(Mastery.maxEnergy(d));
        com.dravozo.core.CoreEvents.syncNow(player);
        com.dravozo.core.ability.CastResult result =
                com.dravozo.core.ability.AbilityManager.press(player, ability);
        // Only CHARGED and HELD casts get a scheduled release. Math.max turns a ticks value of 0
        // into 1, so with 0 the release is still scheduled one step later; with the default, 40 is
        // passed as the delay.
        com.dravozo.core.ability.CastType type = ability.castType();
        if (type == com.dravozo.core.ability.CastType.CHARGED
                || type == com.dravozo.core.ability.CastType.HELD) {
            com.dravozo.core.util.ServerScheduler.later(player.serverLevel(), Math.max(1, ticks),
                    () -> com.dravozo.core.ability.AbilityManager.release(player, ability));
        }
        // Reports the press result's enum name and returns 1 whenever the press was reached,
        // whatever that result was.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.cast", ability.displayName(), result.name()), true);
        return 1;
    }

    /**
     * Mastery XP is zeroed before the level is set, so the player starts the new level with no
     * progress. The last argument to setLevel follows whether the player currently has a fruit.
     */
    private static int setMastery(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets, int level) {
        for (ServerPlayer player : targets) {
            PlayerFruitData d = DFAttachments.data(player);
            d.setMasteryXp(0);
            Mastery.setLevel(player, d, level, d.hasFruit());
            com.dravozo.core.CoreEvents.syncNow(player);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.setmastery", targets.size(), level), true);
        return targets.size();
    }

    /**
     * Active abilities are cancelled before cooldowns and energy are restored, then the state is
     * synced. Fruit, form and mastery are left unchanged.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            com.dravozo.core.ability.AbilityManager.cancelAll(player);
            PlayerFruitData d = DFAttachments.data(player);
            d.clearCooldowns();
            d.setEnergy(Mastery.maxEnergy(d));
            com.dravozo.core.CoreEvents.syncNow(player);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.reset", targets.size()), true);
        return targets.size();
    }

    /** Lists every fruit with its type, form/ability counts and world state. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        // Loaded once and reused for every fruit line below. The header and the lines pass false
        // to sendSuccess, so the listing is not broadcast to other operators.
        WorldFruitData world = WorldFruitData.get(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.list.header", FruitRegistry.all().size()), false);
        for (DevilFruit fruit : FruitRegistry.all()) {
            WorldFruitData.State state = world.state(fruit);
            // Only EATEN names the owner. Other states build the key from the lower-cased enum
            // name, so each such state needs a matching commands.dravozo.list.<name>
            // translation.
            MutableComponent where = state == WorldFruitData.State.EATEN
                    ? Component.translatable("commands.dravozo.list.eaten", world.ownerName(fruit))
                    : Component.translatable("commands.dravozo.list." + state.name().toLowerCase(Locale.ROOT));
            MutableComponent line = Component.literal(" - ")
                    .append(fruit.displayName().withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(" [" + fruit.id() + "] ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(fruit.type().translationKey()).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(" \u00b7 " + fruit.forms().size() + "F/" + fruit.abilities().size() + "A \u00b7 ")
                            .withStyle(ChatFormatting.DARK_GRAY))
                    .append(where);
            // Dev-only fruits are still listed, marked with a purple suffix.
            if (fruit.isDevOnly()) line.append(Component.literal(" (dev)").withStyle(ChatFormatting.DARK_PURPLE));
            ctx.getSource().sendSuccess(() -> line, false);
        }
        // Returns the registry size, which equals the number of lines sent after the header.
        return FruitRegistry.all().size();
    }

    /**
     * A missing fruit shows the "none" translation and a missing form shows "-". XP and energy are
     * rounded with Math.round for display, and the message is not broadcast.
     */
    private static int info(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        PlayerFruitData d = DFAttachments.data(player);
        DevilFruit fruit = d.fruit();
        Component fruitName = fruit == null ? Component.translatable("commands.dravozo.none") : fruit.displayName();
        Component formName = d.form() == null ? Component.literal("-") : d.form().displayName();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.info", player.getDisplayName(), fruitName, formName,
                d.mastery(), Math.round(d.masteryXp()), Math.round(d.energy()), Mastery.maxEnergy(d)), false);
        // Returns 1 or 0 depending on whether the player holds a fruit, so the result can be
        // tested by other commands.
        return d.hasFruit() ? 1 : 0;
    }

    /** Marks a fruit as free in the world again. */
    private static int releaseWorldFruit(CommandContext<CommandSourceStack> ctx, DevilFruit fruit) {
        // Changes only the world record through setFree, reports with broadcast enabled and always
        // returns 1.
        WorldFruitData.get(ctx.getSource().getServer()).setFree(fruit);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.dravozo.worldfruit.release", fruit.displayName()), true);
        return 1;
    }

    /**
     * Private constructor, since the class is used only through its static members.
     */
    private DevilFruitCommand() {}
}
