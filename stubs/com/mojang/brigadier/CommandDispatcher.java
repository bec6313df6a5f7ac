// Stand-in for com.mojang.brigadier.CommandDispatcher (brigadier): the command tree; parses input word by word and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(new StringReader(input), source); }
    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        // Takes one child per word: the first one that parses, with literals tried before
        // arguments. Unlike brigadier, it never follows redirects or forks and does not rank
        // competing parses.
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) throw EXPECTED_SEPARATOR.createWithContext(reader);
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            List<CommandNode<S>> candidates = new ArrayList<>();
            for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode && child.canUse(source)) candidates.add(child);
            for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode) && child.canUse(source)) candidates.add(child);
            for (CommandNode<S> child : candidates) {
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) throw EXPECTED_SEPARATOR.createWithContext(reader);
                    if (value != null) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (!(child instanceof LiteralCommandNode) && argumentError == null) argumentError = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                if (argumentError != null) throw argumentError;
                throw (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return node.getCommand().run(new CommandContext<>(source, reader.getString(), arguments, node.getCommand()));
    }
}
