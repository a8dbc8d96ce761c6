// Stand-in for Minecraft's TeleportCommand: /teleport (or /tp) [targets] <location>|<destination>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Registers /teleport at permission level 2, with /tp redirected to it, and moves the source or
 * given targets to a position or an entity, returning the target count.
 */
public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(Commands.literal("teleport").requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(ctx -> teleportToPos(ctx.getSource(), List.of(ctx.getSource().getEntityOrException()), ctx.getSource().getLevel(), Vec3Argument.getVec3(ctx, "location"))))
                .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(ctx -> teleportToEntity(ctx.getSource(), List.of(ctx.getSource().getEntityOrException()), EntityArgument.getEntity(ctx, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(ctx -> teleportToPos(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ctx.getSource().getLevel(), Vec3Argument.getVec3(ctx, "location"))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(ctx -> teleportToEntity(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), EntityArgument.getEntity(ctx, "destination"))))));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2)).redirect(node));
    }

    private static int teleportToEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        for (Entity target : targets) performTeleport(target, (ServerLevel) destination.level(), destination.position());
        source.sendSuccess(() -> targets.size() == 1
                ? Component.literal("Teleported ").append(targets.iterator().next().getDisplayName()).append(" to ").append(destination.getDisplayName())
                : Component.literal("Teleported " + targets.size() + " entities to ").append(destination.getDisplayName()), true);
        return targets.size();
    }

    private static int teleportToPos(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos) {
        for (Entity target : targets) performTeleport(target, level, pos);
        String at = String.format(java.util.Locale.ROOT, " to %f, %f, %f", pos.x, pos.y, pos.z);
        source.sendSuccess(() -> targets.size() == 1
                ? Component.literal("Teleported ").append(targets.iterator().next().getDisplayName()).append(at)
                : Component.literal("Teleported " + targets.size() + " entities" + at), true);
        return targets.size();
    }

    private static void performTeleport(Entity target, ServerLevel level, Vec3 pos) {
        if (target instanceof ServerPlayer player) {
            player.teleportTo(level, pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
        } else {
            // Non-players stay in their own level here, while the game moves them into the
            // destination level.
            target.teleportTo(pos.x, pos.y, pos.z);
        }
        // Vertical speed is cleared even for gliding entities, which the game exempts.
        target.setDeltaMovement(target.getDeltaMovement().multiply(1.0, 0.0, 1.0));
        target.setOnGround(true);
    }
}
