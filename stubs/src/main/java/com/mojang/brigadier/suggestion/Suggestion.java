// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.Suggestion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/**
 * Carries no tooltip, unlike Brigadier's Suggestion, so equals and hashCode use only range and
 * text.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /** Widens this suggestion to the given range, copying the covered input around the text. */
    public Suggestion expand(String command, StringRange newRange) {
        if (newRange.equals(range)) {
            return this;
        }
        StringBuilder builder = new StringBuilder();
        if (newRange.getStart() < range.getStart()) {
            builder.append(command, newRange.getStart(), range.getStart());
        }
        builder.append(text);
        if (newRange.getEnd() > range.getEnd()) {
            builder.append(command, range.getEnd(), newRange.getEnd());
        }
        return new Suggestion(newRange, builder.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && other.range.equals(range) && other.text.equals(text);
    }

    @Override
    public int hashCode() {
        return 31 * range.hashCode() + text.hashCode();
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
