// Stand-in for Minecraft's GameModeArgument: survival, creative, adventure or spectator.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.world.level.GameType;

public class GameModeArgument implements ArgumentType<GameType> {
    private static final DynamicCommandExceptionType ERROR_INVALID = new DynamicCommandExceptionType(m -> new LiteralMessage("Unknown game mode: " + m));

    public static GameModeArgument gameMode() {
        return new GameModeArgument();
    }

    public static GameType getGameMode(CommandContext<?> context, String name) {
        return context.getArgument(name, GameType.class);
    }

    public GameType parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        for (GameType type : GameType.values()) if (type.getName().equals(name)) return type;
        // Rewinds before throwing, so the error points at the start of the word; Minecraft throws
        // with the cursor after the word.
        reader.setCursor(start);
        throw ERROR_INVALID.createWithContext(reader, name);
    }
}
