// Stand-in for Minecraft's RideCommand: /ride <target> mount <vehicle> and /ride <target> dismount through Entity.startRiding and stopRiding.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RideCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ride").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.literal("mount").then(Commands.argument("vehicle", EntityArgument.entity())
                                .executes(ctx -> mount(ctx.getSource(), EntityArgument.getEntity(ctx, "target"), EntityArgument.getEntity(ctx, "vehicle")))))
                        .then(Commands.literal("dismount")
                                .executes(ctx -> dismount(ctx.getSource(), EntityArgument.getEntity(ctx, "target"))))));
    }

    private static int mount(CommandSourceStack source, Entity target, Entity vehicle) throws CommandSyntaxException {
        Entity ridden = target.getVehicle();
        if (ridden != null) throw fail(name(target) + " is already riding " + name(ridden));
        if (vehicle instanceof Player) throw fail("Can't mount a player");
        if (vehicle.level() != target.level()) throw fail("Can't mount entity in a different dimension");
        if (!target.startRiding(vehicle, true)) throw fail("Couldn't mount " + name(target) + " on " + name(vehicle));
        source.sendSuccess(() -> Component.empty().append(target.getDisplayName()).append(" started riding ").append(vehicle.getDisplayName()), true);
        return 1;
    }

    private static int dismount(CommandSourceStack source, Entity target) throws CommandSyntaxException {
        Entity vehicle = target.getVehicle();
        if (vehicle == null) throw fail(name(target) + " is not riding any vehicle");
        target.stopRiding();
        if (target.getVehicle() == vehicle) throw fail("Couldn't dismount " + name(target) + " from " + name(vehicle));
        source.sendSuccess(() -> Component.empty().append(target.getDisplayName()).append(" stopped riding ").append(vehicle.getDisplayName()), true);
        return 1;
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    private static String name(Entity entity) {
        return entity.getDisplayName().getString();
    }
}
