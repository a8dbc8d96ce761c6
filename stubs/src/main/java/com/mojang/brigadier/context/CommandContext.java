// Stand-in for Brigadier's CommandContext: the source and parsed arguments a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;
    private final RedirectModifier<S> modifier;
    private final boolean forks;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command,
                          CommandContext<S> child, RedirectModifier<S> modifier, boolean forks, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
        this.modifier = modifier;
        this.forks = forks;
        this.range = range;
    }

    public CommandContext<S> copyFor(S source) {
        return this.source == source ? this : new CommandContext<>(source, input, arguments, command, child, modifier, forks, range);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> getChild() {
        return child;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> arg = arguments.get(name);
        if (arg == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = arg.getResult();
        // Brigadier maps a primitive class such as int.class to its wrapper before this test, so
        // asking for int.class works there, but this stub's isInstance check throws for any
        // primitive class.
        if (!clazz.isInstance(result))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
        return (V) result;
    }
}
