/*
 * Builds a Brigadier tree under the literal "mob" with two branches. "pirate" turns a type word
 * into one of three registered entity types, creates and finalizes the entity at the source's
 * position and yaw, optionally overrides its variant and, for captains only, spawns a crew. "anim"
 * resolves a clip name through PirateClips.byName and starts that action on the closest living
 * PirateFighter nearby. Each handler returns 1 on success, or 0 after a failure message.
 */
package com.dravozo.mobs.pirate;

import com.dravozo.mobs.pirate.entity.PirateCaptain;
import com.dravozo.mobs.pirate.entity.PirateFighter;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Debug commands: {@code /mob pirate} spawns a pirate (optionally with a variant and crew),
 * {@code /mob anim} plays a clip on the nearest pirate.
 */
public final class PirateCommand {

    private PirateCommand() {}

    /**
     * These words must match the switch cases in spawn; they only feed suggestions, since the
     * argument accepts any single word.
     */
    private static final List<String> TYPES = List.of("deckhand", "gunner", "captain");

    private static final SuggestionProvider<CommandSourceStack> TYPE_SUGGESTIONS =
        (ctx, b) -> SharedSuggestionProvider.suggest(TYPES, b);

    private static final SuggestionProvider<CommandSourceStack> CLIP_SUGGESTIONS =
        (ctx, b) -> SharedSuggestionProvider.suggest(Arrays.asList(PirateClips.NAMES), b);

    /**
     * The simplest form passes variant -1, which spawn treats as keeping whatever variant spawn
     * setup chose; "crew" is only reachable after an explicit variant.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("mob")
            .then(Commands.literal("pirate")
                .then(Commands.argument("type", StringArgumentType.word()).suggests(TYPE_SUGGESTIONS)
                    .executes(ctx -> spawn(ctx, -1, false))
                    .then(Commands.argument("variant", IntegerArgumentType.integer(0, 7))
                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "variant"), false))
                        .then(Commands.literal("crew")
                            .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "variant"), true))))))
            .then(Commands.literal("anim")
                .then(Commands.argument("clip", StringArgumentType.word()).suggests(CLIP_SUGGESTIONS)
                    .executes(PirateCommand::anim)));
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx, int variant, boolean crew) {
        CommandSourceStack source = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "type");
        // Unmatched words map to null so the failure message can echo the typed word back.
        EntityType<? extends PirateFighter> type = switch (name) {
            case "deckhand" -> Pirates.DECKHAND.get();
            case "gunner" -> Pirates.GUNNER.get();
            case "captain" -> Pirates.CAPTAIN.get();
            default -> null;
        };
        if (type == null) {
            source.sendFailure(Component.translatable("commands.dravozo.pirate.unknown", name));
            return 0;
        }
        ServerLevel level = source.getLevel();
        PirateFighter pirate = type.create(level);
        // If create yields no entity, the command returns 0 without sending any message.
        if (pirate == null) return 0;

        Vec3 at = source.getPosition();
        pirate.moveTo(at.x, at.y, at.z, source.getRotation().y, 0F);
        pirate.finalizeSpawn(level, level.getCurrentDifficultyAt(pirate.blockPosition()),
            MobSpawnType.COMMAND, null);
        // The explicit variant is written after finalizeSpawn, so it is the value that remains if
        // spawn setup also picked one.
        if (variant >= 0) pirate.setVariant(variant);
        level.addFreshEntityWithPassengers(pirate);
        // The crew flag is silently ignored for deckhands and gunners; the captain is added to the
        // level before its crew is spawned.
        if (crew && pirate instanceof PirateCaptain captain) {
            captain.spawnCrew(level, level.getCurrentDifficultyAt(pirate.blockPosition()));
        }

        // Passing true also broadcasts the result to other operators; anim passes false.
        source.sendSuccess(() -> Component.translatable("commands.dravozo.pirate.spawned",
            pirate.getDisplayName(), pirate.variant()), true);
        return 1;
    }

    private static int anim(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String clip = StringArgumentType.getString(ctx, "clip");
        int id = PirateClips.byName(clip);
        if (id < 0) {
            source.sendFailure(Component.translatable("commands.dravozo.pirate.unknown_clip", clip));
            return 0;
        }
        Vec3 at = source.getPosition();
        // The zero-size box inflated by 16 is a cube 32 blocks wide, so the nearest pirate by
        // squared distance may sit in a corner up to about 27.7 blocks away (the square root of 3
        // × 16²).
        PirateFighter nearest = source.getLevel().getEntitiesOfClass(PirateFighter.class,
                new AABB(at, at).inflate(16), LivingEntity::isAlive).stream()
            .min(Comparator.comparingDouble(p -> p.distanceToSqr(at))).orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.translatable("commands.dravozo.pirate.none"));
            return 0;
        }
        // The clip runs for its full table length, e.g. "reload_musket" resolves to id 8 and plays
        // for 160 ticks.
        nearest.playAction(id, PirateClips.LENGTH[id]);
        source.sendSuccess(() -> Component.translatable("commands.dravozo.pirate.anim",
            nearest.getDisplayName(), clip), false);
        return 1;
    }
}
