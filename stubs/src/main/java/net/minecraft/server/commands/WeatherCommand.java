// Stand-in for Minecraft's WeatherCommand: /weather clear|rain|thunder sets the overworld's weather.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers /weather at permission level 2 without the game's optional duration, always drawing
 * 12000 to 24000 ticks for each kind.
 */
public class WeatherCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(ctx -> set(ctx.getSource(), false, false, "clear")))
                .then(Commands.literal("rain").executes(ctx -> set(ctx.getSource(), true, false, "rain")))
                .then(Commands.literal("thunder").executes(ctx -> set(ctx.getSource(), true, true, "rain & thunder"))));
    }

    private static int set(CommandSourceStack source, boolean rain, boolean thunder, String name) {
        int duration = 12000 + source.getLevel().getRandom().nextInt(12001);
        source.getServer().overworld().setWeatherParameters(rain ? 0 : duration, rain ? duration : 0, rain, thunder);
        source.sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return duration;
    }
}
