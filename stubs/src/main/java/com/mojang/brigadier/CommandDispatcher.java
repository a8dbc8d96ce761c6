// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses lines against it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.*;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.exceptions().size() == 1) throw parse.exceptions().values().iterator().next();
            if (parse.context().getRange().isEmpty())
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        CommandContext<S> context = parse.context().build(reader.getString());
        List<S> sources = List.of(context.getSource());
        while (context.getChild() != null) {
            List<S> next = new ArrayList<>();
            for (S s : sources) {
                CommandContext<S> c = context.copyFor(s);
                // Fork status is not consulted: an exception from a modifier always propagates
                // here, whereas Brigadier drops it for a forked node and goes on with the other
                // sources.
                if (c.getRedirectModifier() == null) next.add(s);
                else next.addAll(c.getRedirectModifier().apply(c));
            }
            sources = next;
            context = context.getChild();
        }
        if (context.getCommand() == null)
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        // Sums every source's result and lets any command exception through; Brigadier does so
        // only when nothing forked, and after a fork returns the count of sources that succeeded
        // instead.
        int result = 0;
        for (S s : sources) result += context.copyFor(s).getCommand().run(context.copyFor(s));
        return result;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new CommandContextBuilder<>(source, reader.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(source, reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.context());
                    return new ParseResults<>(context, parse.reader(), parse.exceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.reader().canRead())
                    .thenComparing(p -> !p.exceptions().isEmpty()));
            return potentials.get(0);
        }
        return new ParseResults<>(soFar, original, errors);
    }
}
