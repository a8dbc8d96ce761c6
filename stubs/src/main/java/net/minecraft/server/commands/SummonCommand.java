// Stand-in for Minecraft's SummonCommand: /summon <entity> [pos] [nbt]; without NBT a mob is finalized as spawned by a command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Registers /summon at permission level 2; every form creates the entity, loads any NBT, moves it
 * to the position, finalizes a mob as a command spawn only when no NBT was given, and adds it to
 * the level.
 */
public class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity due to duplicate UUIDs"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(new LiteralMessage("Invalid position for summon"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceArgument.resource(BuiltInRegistries.ENTITY_TYPE))
                        .executes(ctx -> spawnEntity(ctx.getSource(), ResourceArgument.getSummonableEntityType(ctx, "entity"), ctx.getSource().getPosition(), new CompoundTag(), true))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> spawnEntity(ctx.getSource(), ResourceArgument.getSummonableEntityType(ctx, "entity"), Vec3Argument.getVec3(ctx, "pos"), new CompoundTag(), true))
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(ctx -> spawnEntity(ctx.getSource(), ResourceArgument.getSummonableEntityType(ctx, "entity"), Vec3Argument.getVec3(ctx, "pos"),
                                                CompoundTagArgument.getCompoundTag(ctx, "nbt"), false))))));
    }

    public static Entity createEntity(CommandSourceStack source, EntityType<?> type, Vec3 pos, CompoundTag tag, boolean randomizeProperties) throws CommandSyntaxException {
        BlockPos blockPos = BlockPos.containing(pos);
        ServerLevel level = source.getLevel();
        if (!level.isInWorldBounds(blockPos)) throw INVALID_POSITION.create();
        Entity entity = type.create(level);
        if (entity == null) throw ERROR_FAILED.create();
        // Only the entity itself is read from the tag, unlike the game, which also spawns the
        // riders listed under its Passengers key.
        if (!tag.isEmpty()) entity.load(tag);
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (randomizeProperties && entity instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(blockPos), MobSpawnType.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) throw ERROR_DUPLICATE_UUID.create();
        return entity;
    }

    private static int spawnEntity(CommandSourceStack source, EntityType<?> type, Vec3 pos, CompoundTag tag, boolean randomizeProperties) throws CommandSyntaxException {
        Entity entity = createEntity(source, type, pos, tag, randomizeProperties);
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.getDisplayName()), true);
        return 1;
    }
}
