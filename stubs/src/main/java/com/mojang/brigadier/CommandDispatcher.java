// Stand-in for Brigadier's CommandDispatcher (com.mojang.brigadier.CommandDispatcher): holds the command
// tree, parses a typed line word by word (only nodes whose requirement the source meets; literals
// before arguments) and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", reader);
                reader.skip();
            }
            node = next(node, reader, source, arguments);
        }
        if (node == root || node.getCommand() == null) throw error("Unknown or incomplete command", reader);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> next(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) candidates.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) candidates.add(child);
        CommandSyntaxException argumentError = null;
        // Returns the first candidate that parses, unlike Brigadier, which tries every fitting
        // branch and keeps the best parse.
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> values = new HashMap<>(arguments);
            try {
                if (child.parse(reader, values) && (!reader.canRead() || reader.peek() == ' ')) {
                    arguments.putAll(values);
                    return child;
                }
            } catch (CommandSyntaxException e) {
                argumentError = e;
            }
        }
        reader.setCursor(start);
        throw argumentError != null ? argumentError : error("Unknown or incomplete command", reader);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getCursor());
    }
}
