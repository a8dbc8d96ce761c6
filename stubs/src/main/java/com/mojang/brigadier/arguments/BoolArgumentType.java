// Stand-in for Brigadier's BoolArgumentType: true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid bool, expected true or false but found '" + v + "'"));

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads only an unquoted word, unlike Brigadier, which also accepts a quoted true or
        // false.
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) return word.equals("true");
        reader.setCursor(start);
        throw INVALID.createWithContext(reader, word);
    }
}
