// Stand-in for Minecraft's TickCommand: /tick rate <rate> sets the server's target tick rate, /tick sprint <ticks> runs that many ticks at once.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers /tick at permission level 3 with only rate and sprint, sprint taking a plain tick
 * count; the game's freeze, step and query forms and its time units are absent.
 */
public class TickCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(3))
                .then(Commands.literal("rate").then(Commands.argument("rate", FloatArgumentType.floatArg(1.0F, 10000.0F))
                        .executes(ctx -> setRate(ctx.getSource(), FloatArgumentType.getFloat(ctx, "rate")))))
                .then(Commands.literal("sprint").then(Commands.argument("time", IntegerArgumentType.integer(1))
                        .executes(ctx -> sprint(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time"))))));
    }

    private static int setRate(CommandSourceStack source, float rate) {
        source.getServer().tickRateManager().setTickRate(rate);
        source.sendSuccess(() -> Component.literal("Set the target tick rate to " + rate), true);
        return (int) rate;
    }

    private static int sprint(CommandSourceStack source, int ticks) {
        if (source.getServer().tickRateManager().requestGameToSprint(ticks)) source.sendSuccess(() -> Component.literal("Interrupted the current tick sprint"), true);
        source.sendSuccess(() -> Component.literal("Sprinting " + ticks + " ticks"), true);
        return 1;
    }
}
