// Stand-in for Minecraft's Commands: the server's command dispatcher and the node builders the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.ClearCommand;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.DataCommand;
import net.minecraft.server.commands.DifficultyCommand;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.EffectCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.ItemCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.LocateCommand;
import net.minecraft.server.commands.LootCommand;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.RideCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TickCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The host's own commands; the mods add theirs through RegisterCommandsEvent. */
    public Commands() {
        ClearCommand.register(dispatcher);
        DamageCommand.register(dispatcher);
        DataCommand.register(dispatcher);
        DifficultyCommand.register(dispatcher);
        FillCommand.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        EffectCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        GameRuleCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        ItemCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        LocateCommand.register(dispatcher);
        LootCommand.register(dispatcher);
        PlaceCommand.register(dispatcher);
        ReloadCommand.register(dispatcher);
        RideCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        TickCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            // This stub runs the line straight through the dispatcher, so no NeoForge CommandEvent
            // is posted first and listeners can't change or cancel the command, unlike the real
            // game.
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()).withStyle(ChatFormatting.GRAY));
            return 0;
        } catch (RuntimeException e) {
            // This stub puts the exception's text into the message itself, while Minecraft shows a
            // fixed message and keeps the exception detail in its hover text.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}
