// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: filters suggestions by what is typed.
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /** Whether the typed text starts the candidate or one of its "_"-separated words. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int at = 0; ; ) {
            if (candidate.startsWith(typed, at)) {
                return true;
            }
            at = candidate.indexOf('_', at) + 1;
            if (at == 0) {
                return false;
            }
        }
    }

    /** suggestResource(Stream): a bare text matches the path too. */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        ids.forEach(id -> {
            // With no ':' typed, this stub matches the path of every id, where Minecraft matches
            // the path only for ids in the minecraft namespace and otherwise checks the namespace.
            if (matchesSubStr(typed, id.toString()) || typed.indexOf(':') < 0 && matchesSubStr(typed, id.m_135815_())) {
                builder.suggest(id.toString());
            }
        });
        return builder.buildFuture();
    }

    /** suggestResource(Iterable) */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        return m_82957_(StreamSupport.stream(ids.spliterator(), false), builder);
    }

    /** suggest(Stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> texts, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        texts.filter(text -> matchesSubStr(typed, text.toLowerCase())).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** suggest(Iterable) */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> texts, SuggestionsBuilder builder) {
        return m_82981_(StreamSupport.stream(texts.spliterator(), false), builder);
    }
}
