/*
 * Three immutable records hold per-player poneglyph state, each with a Codec for saved data and a
 * StreamCodec for the network. Their compact constructors copy the collection they receive into an
 * unmodifiable one. Updates go through methods that build a changed copy and return a new record,
 * so an existing instance never changes.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-player Poneglyph state: learned knowledge, literacy and rubbing cooldowns.
 */
public final class PoneglyphPlayerData {

    private PoneglyphPlayerData() {}

    /** Learned knowledge ids. Immutable; {@link #plus} and {@link #minus} return new copies. */
    public record PlayerKnowledge(Set<ResourceLocation> learned) {
        public static final PlayerKnowledge EMPTY = new PlayerKnowledge(Set.of());
        /**
         * Saved as a list and decoded back into a set, so duplicate ids in stored data collapse to
         * one entry; the list order follows the set's iteration order.
         */
        public static final Codec<PlayerKnowledge> CODEC = ResourceLocation.CODEC.listOf()
                .xmap(l -> new PlayerKnowledge(Set.copyOf(l)), k -> List.copyOf(k.learned));
        public static final StreamCodec<ByteBuf, PlayerKnowledge> STREAM_CODEC = ResourceLocation.STREAM_CODEC
                .apply(ByteBufCodecs.list())
                .map(l -> new PlayerKnowledge(Set.copyOf(l)), k -> new ArrayList<>(k.learned));

        /**
         * Set.copyOf makes the stored set unmodifiable and independent of the caller's set; a null
         * element throws NullPointerException.
         */
        public PlayerKnowledge { learned = Set.copyOf(learned); }

        public boolean knows(ResourceLocation knowledge) { return learned.contains(knowledge); }

        /**
         * Adding an id that is already known, or removing one that is not known, still returns a
         * new record with the same contents.
         */
        public PlayerKnowledge plus(ResourceLocation knowledge) {
            Set<ResourceLocation> next = new HashSet<>(learned);
            next.add(knowledge);
            return new PlayerKnowledge(next);
        }

        public PlayerKnowledge minus(ResourceLocation knowledge) {
            Set<ResourceLocation> next = new HashSet<>(learned);
            next.remove(knowledge);
            return new PlayerKnowledge(next);
        }
    }

    /** Literacy level (0 to 5) and accumulated xp. */
    public record PoneglyphLiteracy(int level, int xp) {
        public static final PoneglyphLiteracy EMPTY = new PoneglyphLiteracy(0, 0);
        /**
         * When decoding saved data the level must lie between 0 and Literacy.MAX_LEVEL, and a
         * missing level or xp defaults to 0; the stream codec below performs no range check.
         */
        public static final Codec<PoneglyphLiteracy> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Literacy.MAX_LEVEL).optionalFieldOf("level", 0).forGetter(PoneglyphLiteracy::level),
                Codec.INT.optionalFieldOf("xp", 0).forGetter(PoneglyphLiteracy::xp)
        ).apply(i, PoneglyphLiteracy::new));
        public static final StreamCodec<ByteBuf, PoneglyphLiteracy> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PoneglyphLiteracy::level,
                ByteBufCodecs.VAR_INT, PoneglyphLiteracy::xp,
                PoneglyphLiteracy::new);
    }

    /** Per stone, per cell (nine cells): the time at which that cell is ready again (0 if none recorded). */
    public record RubbingProgress(Map<ResourceLocation, List<Long>> readyAt) {
        public static final RubbingProgress EMPTY = new RubbingProgress(Map.of());
        public static final Codec<RubbingProgress> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, Codec.LONG.listOf())
                .xmap(RubbingProgress::new, RubbingProgress::readyAt);
        /**
         * Decodes into a HashMap, which the compact constructor then copies with Map.copyOf.
         */
        public static final StreamCodec<ByteBuf, RubbingProgress> STREAM_CODEC = ByteBufCodecs
                .<ByteBuf, ResourceLocation, List<Long>, Map<ResourceLocation, List<Long>>>map(HashMap::new,
                        ResourceLocation.STREAM_CODEC, ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()))
                .map(RubbingProgress::new, RubbingProgress::readyAt);

        /**
         * Only the outer map is copied; the inner lists stay as passed in, though with() always
         * builds them using List.of.
         */
        public RubbingProgress { readyAt = Map.copyOf(readyAt); }

        /**
         * Returns 0 when the stone has no entry or the cell lies beyond its stored list, e.g. a
         * four-entry list queried for cell 6 gives 0.
         */
        public long readyAt(ResourceLocation poneglyph, int cell) {
            List<Long> cells = readyAt.get(poneglyph);
            return cells != null && cell < cells.size() ? cells.get(cell) : 0;
        }

        /**
         * Always stores a nine-entry list: it starts from zeros, copies at most the first nine old
         * values, then overwrites the chosen cell. With old values [5, 7], setting cell 3 to 100
         * gives [5, 7, 0, 100, 0, 0, 0, 0, 0]. A cell outside 0 to 8 throws before the map is
         * touched.
         */
        public RubbingProgress with(ResourceLocation poneglyph, int cell, long readyAt) {
            Long[] cells = new Long[9];
            Arrays.fill(cells, 0L);
            List<Long> old = this.readyAt.get(poneglyph);
            if (old != null) for (int i = 0; i < Math.min(9, old.size()); i++) cells[i] = old.get(i);
            cells[cell] = readyAt;
            Map<ResourceLocation, List<Long>> next = new HashMap<>(this.readyAt);
            next.put(poneglyph, List.of(cells));
            return new RubbingProgress(next);
        }
    }

}
