// Stand-in for Brigadier's CommandContextBuilder: the context being filled in while a line is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private RedirectModifier<S> modifier;
    private boolean forks;
    private StringRange range;

    public CommandContextBuilder(S source, int start) {
        this.source = source;
        this.range = StringRange.at(start);
    }

    public S getSource() {
        return source;
    }

    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public StringRange getRange() {
        return range;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Brigadier also adds the node and its range to a list of parsed nodes, but this stub keeps no
     * such list and only widens the range and takes the node's modifier and fork flag.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange r) {
        this.range = new StringRange(Math.min(range.start(), r.start()), Math.max(range.end(), r.end()));
        this.modifier = node.getRedirectModifier();
        this.forks = node.isFork();
        return this;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source, range.start());
        c.arguments.putAll(arguments);
        c.command = command;
        c.child = child;
        c.modifier = modifier;
        c.forks = forks;
        c.range = range;
        return c;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, child == null ? null : child.build(input),
                modifier, forks, range);
    }
}
