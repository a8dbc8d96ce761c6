// Stand-in for Minecraft's GameModeCommand: /gamemode <mode> [targets].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameModeArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.argument("gamemode", GameModeArgument.gameMode())
                        .executes(ctx -> setMode(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), GameModeArgument.getGameMode(ctx, "gamemode")))
                        .then(Commands.argument("target", EntityArgument.players())
                                .executes(ctx -> setMode(ctx.getSource(), EntityArgument.getPlayers(ctx, "target"), GameModeArgument.getGameMode(ctx, "gamemode"))))));
    }

    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode) {
        int changed = 0;
        String name = mode.getName().substring(0, 1).toUpperCase(java.util.Locale.ROOT) + mode.getName().substring(1) + " Mode";
        for (ServerPlayer player : targets) {
            if (!player.setGameMode(mode)) continue;
            changed++;
            if (source.getEntity() == player) source.sendSuccess(() -> Component.literal("Set own game mode to " + name), true);
            else source.sendSuccess(() -> Component.literal("Set ").append(player.getDisplayName()).append("'s game mode to " + name), true);
        }
        return changed;
    }
}
