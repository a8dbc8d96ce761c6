package com.dravozo.core.poneglyph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Pure puzzle math: deterministic from {@code (seed, player, draw)}. */
public final class PoneglyphPuzzle {

    /** One round: the word, its shuffled options, and where the word landed. */
    public record Round(String clue, List<String> options, int correct) {
        public Round reshuffled(long salt) {
            List<String> copy = new ArrayList<>(options);
            Collections.shuffle(copy, new Random(salt));
            return new Round(clue, List.copyOf(copy), copy.indexOf(clue));
        }
    }

    /**
     * Scrambles all three inputs into one seed, so neighbouring draws or players get unrelated
     * Random streams.
     */
    public static long mix(long seed, long player, int draw) {
        long z = seed ^ (player * 0x9E3779B97F4A7C15L) ^ (draw * 0xC2B2AE3D27D4EB4FL);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Generate the rounds for a fresh draw. */
    public static List<Round> generate(long seed, long player, int draw, List<String> words, List<String> otherWords, int rounds, int optionCount) {
        // One Random drives clue order and every decoy: the same seed, player, draw and word lists
        // in the same order give the same rounds, and any change in how decoys consume it shifts
        // all later rounds.
        Random rng = new Random(mix(seed, player, draw));
        List<String> clues = new ArrayList<>(words);
        Collections.shuffle(clues, rng);
        List<Round> out = new ArrayList<>(rounds);
        for (int r = 0; r < rounds; r++) {
            // More rounds than words repeat the shuffled order; an empty word list throws
            // ArithmeticException here.
            String clue = clues.get(r % clues.size());
            // At least one decoy is asked for even when optionCount is 1 or less; optionCount 4
            // asks for 3 decoys plus the clue. Fewer may come back.
            List<String> options = new ArrayList<>(decoys(clue, words, otherWords, rng, Math.max(1, optionCount - 1)));
            options.add(clue);
            Collections.shuffle(options, rng);
            out.add(new Round(clue, List.copyOf(options), options.indexOf(clue)));
        }
        return out;
    }

    /** The progress's current round, with its options reshuffled once the progress has been reshuffled. */
    public static Round current(List<Round> rounds, BlueprintData.Progress progress, long seed) {
        // Clamped so a solved progress, whose round equals the round count, still shows the last
        // round.
        Round round = rounds.get(Math.min(progress.round(), rounds.size() - 1));
        // Shuffle count and round feed the salt, so each reshuffle and round gets its own order;
        // shuffle 0 keeps the generated one.
        return progress.shuffle() == 0 ? round
                : round.reshuffled(mix(seed, progress.shuffle(), progress.round() + 31));
    }

    /**
     * Decoys drawn round-robin from near-miss tiers (swaps, same-length words, substitutions,
     * own words, anagrams), then from words one letter longer or shorter, then from random letters.
     */
    public static List<String> decoys(String word, List<String> ownWords, List<String> otherWords, Random rng, int count) {
        int len = word.length();

        List<String> swaps = new ArrayList<>();
        for (int i = 0; i + 1 < len; i++) {
            char[] c = word.toCharArray();
            char t = c[i]; c[i] = c[i + 1]; c[i + 1] = t;
            swaps.add(new String(c));
        }

        // Copied because toList() is unmodifiable and the lists are shuffled in place below.
        List<String> sameLength = new ArrayList<>(otherWords.stream().filter(w -> w.length() == len).distinct().toList());

        List<String> substitutions = new ArrayList<>();
        // The pool repeats the word's own letters; a substitution can hit the same letter and
        // equal the word, which picking drops.
        String letters = word + "aeiourstnl";
        for (int i = 0; i < len * 3; i++) {
            char[] c = word.toCharArray();
            c[rng.nextInt(len)] = letters.charAt(rng.nextInt(letters.length()));
            substitutions.add(new String(c));
        }

        List<String> own = new ArrayList<>(ownWords.stream().filter(w -> w.length() == len).toList());

        List<String> anagrams = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            List<Character> c = new ArrayList<>();
            for (char ch : word.toCharArray()) c.add(ch);
            Collections.shuffle(c, rng);
            StringBuilder sb = new StringBuilder();
            c.forEach(sb::append);
            anagrams.add(sb.toString());
        }

        List<String> near = new ArrayList<>(otherWords.stream()
                .filter(w -> Math.abs(w.length() - len) == 1).distinct().toList());

        for (List<String> l : List.of(swaps, sameLength, substitutions, own, anagrams, near)) Collections.shuffle(l, rng);

        // Insertion order keeps the result deterministic; the set also drops repeats across tiers.
        Set<String> picked = new LinkedHashSet<>();
        // Round-robin across the good tiers so no single tier dominates.
        List<Iterator<String>> firstChoice = List.of(
                swaps.iterator(), sameLength.iterator(), substitutions.iterator(), own.iterator(), anagrams.iterator());
        boolean any = true;
        // Each pass takes at most one new decoy per tier, skipping repeats and the word itself;
        // iterators resume where they stopped, and the loop ends once a full pass adds nothing.
        while (picked.size() < count && any) {
            any = false;
            for (Iterator<String> it : firstChoice) {
                while (it.hasNext() && picked.size() < count) {
                    String w = it.next();
                    if (!w.equals(word) && picked.add(w)) {
                        any = true;
                        break;
                    }
                }
            }
        }
        // Different length is the weakest tell: only used after the tiers above.
        for (Iterator<String> it = near.iterator(); it.hasNext() && picked.size() < count; ) {
            String w = it.next();
            if (!w.equals(word)) picked.add(w);
        }
        // Tiny word lists can thin out every tier above; fill up with random letters
        // of the right length, bounded by a guard.
        for (int guard = 0; picked.size() < count && guard < 500; guard++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                sb.append(rng.nextBoolean() ? word.charAt(rng.nextInt(len)) : (char) ('a' + rng.nextInt(26)));
            }
            String w = sb.toString();
            if (!w.equals(word)) picked.add(w);
        }
        // Immutable, in pick order, at most count long; an empty word never gets fillers.
        return List.copyOf(picked);
    }

    public record Step(Outcome outcome, BlueprintData.Progress progress) {}

    public enum Outcome { LOCKED, CORRECT, SOLVED, WRONG, FORGIVEN, RESET, DESTROYED }

    /**
     * One answer's effect on the progress. A miss is forgiven once if allowed; after that mistakes
     * count and lock the puzzle for a while, and too many mistakes reset it to a fresh draw.
     * In hard mode, reaching the mistake limit destroys it instead.
     */
    public static Step pick(BlueprintData.Progress p, boolean right, int rounds, long now,
                            int lockTicks, int maxMistakes, boolean canForgive, boolean hardMode) {
        if (now < p.lockUntil()) return new Step(Outcome.LOCKED, p);
        if (right) {
            int round = p.round() + 1;
            BlueprintData.Progress next = new BlueprintData.Progress(
                    p.owner(), p.draw(), round, p.mistakes(), 0, p.flags(), 0);
            // With 3 rounds, a correct answer at round 2 moves to 3 and solves.
            return new Step(round >= rounds ? Outcome.SOLVED : Outcome.CORRECT, next);
        }
        // Flag 4 marks the retry used; WRONG keeps flags and RESET clears them, so each fresh draw
        // gets a new free retry.
        if (canForgive && !p.has(4)) {
            // One free retry per puzzle; it reshuffles so the second attempt is not the same screen.
            return new Step(Outcome.FORGIVEN, new BlueprintData.Progress(
                    p.owner(), p.draw(), p.round(), p.mistakes(), 0, p.flags() | 4,
                    p.shuffle() + 1));
        }
        int mistakes = p.mistakes() + 1;
        // With maxMistakes 3 the third counted miss ends the draw.
        if (mistakes >= maxMistakes) {
            if (hardMode) return new Step(Outcome.DESTROYED, p);
            // The next draw number makes generate produce new rounds; round, mistakes, flags and
            // shuffle restart at zero, but the lock still applies.
            return new Step(Outcome.RESET,
                    new BlueprintData.Progress(p.owner(), p.draw() + 1, 0, 0, now + lockTicks, 0, 0));
        }
        // The shuffle bump makes current() show this round's options in a new order.
        return new Step(Outcome.WRONG, new BlueprintData.Progress(
                p.owner(), p.draw(), p.round(), mistakes, now + lockTicks, p.flags(), p.shuffle() + 1));
    }

    private PoneglyphPuzzle() {
    }
}
