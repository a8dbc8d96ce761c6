// Stand-in for Minecraft's DifficultyCommand: /difficulty <peaceful|easy|normal|hard> sets the difficulty of every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;

public class DifficultyCommand {
    private static final DynamicCommandExceptionType ERROR_ALREADY_DIFFICULT = new DynamicCommandExceptionType(
            d -> new LiteralMessage("The difficulty did not change; it is already set to " + d));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("difficulty").requires(s -> s.hasPermission(2));
        for (Difficulty d : Difficulty.values()) root.then(Commands.literal(d.getKey()).executes(ctx -> setDifficulty(ctx.getSource(), d)));
        // Without a difficulty, the command fails to parse here. Minecraft's /difficulty with no
        // argument reports the current difficulty instead.
        dispatcher.register(root);
    }

    private static int setDifficulty(CommandSourceStack source, Difficulty difficulty) throws CommandSyntaxException {
        if (source.getServer().overworld().getDifficulty() == difficulty) throw ERROR_ALREADY_DIFFICULT.create(difficulty.getKey());
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDifficulty(difficulty);
        source.sendSuccess(() -> Component.literal("The difficulty has been set to " + difficulty.getKey()), true);
        return 0;
    }
}
