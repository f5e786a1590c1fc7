// Stand-in for Brigadier's SuggestionsBuilder: collects suggestions for the text from start to the end of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }

    public int getStart() { return start; }

    /** The word being completed. */
    public String getRemaining() { return input.substring(start); }

    /**
     * Brigadier ignores text equal to the remaining input; this stub adds it.
     */
    public SuggestionsBuilder suggest(String text) {
        result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    /** Sorted by text, ignoring case, without repeats. */
    public Suggestions build() {
        List<Suggestion> sorted = new ArrayList<>();
        result.stream().sorted(Comparator.comparing(s -> s.getText().toLowerCase()))
            .forEach(s -> { if (sorted.stream().noneMatch(o -> o.getText().equals(s.getText()))) sorted.add(s); });
        return new Suggestions(StringRange.between(start, input.length()), sorted);
    }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
