// Stand-in for Minecraft's SharedSuggestionProvider: helpers that offer ids and words as completions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String v : values) if (matchesSubStr(remaining, v.toLowerCase(java.util.Locale.ROOT))) builder.suggest(v);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        boolean namespaced = remaining.indexOf(':') > -1;
        for (ResourceLocation id : ids) {
            if (namespaced) {
                if (matchesSubStr(remaining, id.toString())) builder.suggest(id.toString());
            } else if (matchesSubStr(remaining, id.getNamespace()) || id.getNamespace().equals("minecraft") && matchesSubStr(remaining, id.getPath())) {
                builder.suggest(id.toString());
            } else if (matchesSubStr(remaining, id.getPath())) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = indexOfSeparator(candidate, i);
            if (i < 0) return false;
        }
        return true;
    }

    private static int indexOfSeparator(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_' || c == '.' || c == '/' || c == ':') return i;
        }
        return -1;
    }
}
