package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's command dispatcher, which no registry here serves: trees of literal
 * words only, which is all this mod registers. A node whose requirement the source fails counts
 * as absent, as in Brigadier.
 */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Runs a command line of space-separated words as {@code source}; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String unknown = "Unknown or incomplete command: " + input;
        Map<String, LiteralArgumentBuilder<S>> children = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.get(word);
            if (node == null || !node.getRequirement().test(source)) throw new CommandSyntaxException(unknown);
            children = node.getChildren();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(unknown);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
