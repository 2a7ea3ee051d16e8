// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.CommandContext.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private final StringRange range;

    /**
     * Takes no command, root node, child context, modifier or fork flag, unlike Brigadier's
     * constructor, so this stub has no getCommand or getChild.
     */
    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments,
                          List<ParsedCommandNode<S>> nodes, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.range = range;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public StringRange getRange() {
        return range;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        Class<?> wanted = MethodType.methodType(clazz).wrap().returnType();
        if (wanted.isInstance(result)) {
            return (V) result;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as "
            + result.getClass().getSimpleName() + ", not " + clazz);
    }
}
