// Stand-in for Minecraft's TimeCommand: /time set <ticks|day|noon|night|midnight> sets the day time of every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Registers only /time set, at permission level 2, writing the day time into every level; the
 * game's add and query forms and its time units are absent.
 */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(ctx -> setTime(ctx.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(ctx -> setTime(ctx.getSource(), 6000)))
                        .then(Commands.literal("night").executes(ctx -> setTime(ctx.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(ctx -> setTime(ctx.getSource(), 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(ctx -> setTime(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time"))))));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }
}
