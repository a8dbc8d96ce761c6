/*
 * Defines the immutable item-component records for the blueprint chain: a rubbing of one grid
 * cell, an encrypted blueprint with its seed and solve progress, and a deciphered result. Each
 * record has a Codec for saved data and a StreamCodec for the network. Changes are made through
 * the with(...) helpers, which return new records, so the caller must set the new component back
 * on the stack. Progress packs the used helps into a bit field that has() tests and with(int)
 * extends.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** Components carrying all state of the Blueprint chain. Immutable records: mutate by copying the stack's component. */
public final class BlueprintData
{
    /** A rubbing of one cell of a poneglyph's 3x3 grid. */
    public record Rubbing(ResourceLocation poneglyph, int cell)
    {
        /**
         * Saved data rejects a cell outside 0..8, the nine grid indices; the network form carries
         * the cell as a plain var-int.
         */
        public static final Codec<Rubbing> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("poneglyph").forGetter(Rubbing::poneglyph),
            Codec.intRange(0, 8).fieldOf("cell").forGetter(Rubbing::cell)
        ).apply(i, Rubbing::new));

        public static final StreamCodec<ByteBuf, Rubbing> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Rubbing::poneglyph,
            ByteBufCodecs.VAR_INT, Rubbing::cell,
            Rubbing::new);
    }

    /** Solve state of an encrypted blueprint; flags record which helps were already used. */
    public record Progress(int owner, int draw, int round, int mistakes, long lockUntil,
                           int flags, int shuffle)
    {
        /**
         * All counters, the lock time, flags and shuffle start at zero; Encrypted also falls back
         * to this when its saved data has no progress field.
         */
        public static final Progress EMPTY = new Progress(0, 0, 0, 0, 0L, 0, 0);

        /**
         * Each flag is its own bit, so several can be set together: using the hint and then
         * forgive leaves flags at 1 | 4 = 5.
         */
        public static final int HINT_USED = 1;
        public static final int REVEAL_USED = 2;
        public static final int FORGIVE_USED = 4;

        /**
         * True when any bit of flag is set; passing HINT_USED | REVEAL_USED asks whether either
         * was used.
         */
        public boolean has(int flag)
        {
            return (flags & flag) != 0;
        }

        /**
         * Returns a copy with flag OR-ed in; setting a flag that is already set gives an equal
         * record.
         */
        public Progress with(int flag)
        {
            return new Progress(owner, draw, round, mistakes, lockUntil, flags | flag, shuffle);
        }

        /**
         * Every field falls back to zero when absent, so saved data holding only some fields still
         * decodes.
         */
        public static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("owner", 0).forGetter(Progress::owner),
            Codec.INT.optionalFieldOf("draw", 0).forGetter(Progress::draw),
            Codec.INT.optionalFieldOf("round", 0).forGetter(Progress::round),
            Codec.INT.optionalFieldOf("mistakes", 0).forGetter(Progress::mistakes),
            Codec.LONG.optionalFieldOf("lock_until", 0L).forGetter(Progress::lockUntil),
            Codec.INT.optionalFieldOf("flags", 0).forGetter(Progress::flags),
            Codec.INT.optionalFieldOf("shuffle", 0).forGetter(Progress::shuffle)
        ).apply(i, Progress::new));

        /**
         * encode and decode must agree on field order and width: owner is a fixed four-byte int,
         * lockUntil a fixed eight-byte long, and the other five fields are var-ints.
         */
        public static final StreamCodec<ByteBuf, Progress> STREAM_CODEC = new StreamCodec<>()
        {
            @Override
            public Progress decode(ByteBuf buf)
            {
                // Java evaluates constructor arguments left to right, so the reads here happen in
                // the same order as the writes in encode.
                return new Progress(buf.readInt(),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), buf.readLong(),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf));
            }

            @Override
            public void encode(ByteBuf buf, Progress p)
            {
                buf.writeInt(p.owner);
                ByteBufCodecs.VAR_INT.encode(buf, p.draw);
                ByteBufCodecs.VAR_INT.encode(buf, p.round);
                ByteBufCodecs.VAR_INT.encode(buf, p.mistakes);
                buf.writeLong(p.lockUntil);
                ByteBufCodecs.VAR_INT.encode(buf, p.flags);
                ByteBufCodecs.VAR_INT.encode(buf, p.shuffle);
            }
        };
    }

    /** An assembled, still encrypted blueprint with its seed and solve progress. */
    public record Encrypted(ResourceLocation poneglyph, long seed, Progress progress)
    {
        /**
         * The seed is required, while a missing progress becomes Progress.EMPTY.
         */
        public static final Codec<Encrypted> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("poneglyph").forGetter(Encrypted::poneglyph),
            Codec.LONG.fieldOf("seed").forGetter(Encrypted::seed),
            Progress.CODEC.optionalFieldOf("progress", Progress.EMPTY).forGetter(Encrypted::progress)
        ).apply(i, Encrypted::new));

        /**
         * The seed is a random long, so a negative one takes the full ten bytes as a var-long.
         */
        public static final StreamCodec<ByteBuf, Encrypted> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Encrypted::poneglyph,
            ByteBufCodecs.VAR_LONG, Encrypted::seed,
            Progress.STREAM_CODEC, Encrypted::progress,
            Encrypted::new);

        /**
         * Keeps the poneglyph and seed and swaps only the progress.
         */
        public Encrypted with(Progress progress)
        {
            return new Encrypted(poneglyph, seed, progress);
        }
    }

    /** A deciphered blueprint: the knowledge it unlocks and the poneglyph it came from. */
    public record Deciphered(ResourceLocation knowledge, ResourceLocation poneglyph)
    {
        public static final Codec<Deciphered> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("knowledge").forGetter(Deciphered::knowledge),
            ResourceLocation.CODEC.fieldOf("poneglyph").forGetter(Deciphered::poneglyph)
        ).apply(i, Deciphered::new));

        public static final StreamCodec<ByteBuf, Deciphered> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Deciphered::knowledge,
            ResourceLocation.STREAM_CODEC, Deciphered::poneglyph,
            Deciphered::new);
    }

    /**
     * A holder for the records; it is never instantiated.
     */
    private BlueprintData()
    {
    }
}
