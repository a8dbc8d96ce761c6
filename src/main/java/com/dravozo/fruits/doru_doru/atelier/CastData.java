/*
 * Holds a sculpt of up to 32 by 32 by 32 cells as its three dimensions plus one deflated byte
 * array, and converts between that form and a readable grid. pack lays out one byte per cell
 * followed by one 8-byte mask per masked cell, then deflates the result. unpack inflates under a
 * size cap, checks the dimensions and that there are enough masks, and returns an Unpacked view or
 * null. CODEC handles saved data and STREAM_CODEC the network, and both carry the compressed bytes
 * as they are.
 */
package com.dravozo.fruits.doru_doru.atelier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A sculpt stored as a grid of cells plus sub-block masks, deflated. */
public record CastData(int sx, int sy, int sz, byte[] packed) {

    /**
     * Largest size on each axis that unpack accepts; it also sets the inflation cap.
     */
    public static final int MAX = 32;

    /**
     * The saved form stores the compressed bytes under the key data, and the array is wrapped
     * rather than copied when written.
     */
    public static final Codec<CastData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("sx").forGetter(CastData::sx),
        Codec.INT.fieldOf("sy").forGetter(CastData::sy),
        Codec.INT.fieldOf("sz").forGetter(CastData::sz),
        Codec.BYTE_BUFFER.fieldOf("data").forGetter(c -> ByteBuffer.wrap(c.packed))
    ).apply(i, (x, y, z, b) -> {
        // Copies only the buffer's remaining bytes so the record gets an array of exactly that
        // length.
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return new CastData(x, y, z, a);
    }));

    /**
     * The network form sends the dimensions as var-ints and the compressed bytes with a length
     * limit of 1 << 20, which is 1,048,576 bytes.
     */
    public static final StreamCodec<ByteBuf, CastData> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, CastData::sx,
        ByteBufCodecs.VAR_INT, CastData::sy,
        ByteBufCodecs.VAR_INT, CastData::sz,
        ByteBufCodecs.byteArray(1 << 20), CastData::packed,
        CastData::new
    );

    /** Writes one byte per cell followed by 8 bytes per mask, then deflates the whole buffer. */
    public static CastData pack(int sx, int sy, int sz, byte[] cells, long[] masks) {
        // The buffer size is exact, for example 8 cells and 2 masks give 8 + 2 × 8 = 24 bytes, so
        // array() has no trailing padding. Masks must follow the order of their masked cells,
        // because maskIndex numbers them that way.
        ByteBuffer raw = ByteBuffer.allocate(cells.length + masks.length * 8);
        raw.put(cells);
        for (long m : masks) raw.putLong(m);

        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw.array());
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        // end releases the deflater's native memory once the loop has drained every output byte.
        d.end();
        return new CastData(sx, sy, sz, out.toByteArray());
    }

    /**
     * Decode, bounded against corruption or abuse: dimensions outside 1..MAX are rejected and
     * inflation stops at a hard output cap, so a zip bomb can't exhaust the heap.
     */
    @Nullable
    public Unpacked unpack() {
        // Dimensions are checked before n is computed, so n is at most 32,768 and cannot overflow.
        if (sx <= 0 || sy <= 0 || sz <= 0 || sx > MAX || sy > MAX || sz > MAX) return null;
        int n = sx * sy * sz;
        // The cap is 9 × 32 × 32 × 32 = 294,912 bytes, which is one cell byte plus one 8-byte mask
        // for every cell of the largest grid.
        long cap = (1 + 8) * (long) MAX * MAX * MAX;         // can't be more than a full grid
        Inflater inf = new Inflater();
        inf.setInput(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inf.finished()) {
                int got = inf.inflate(buf);
                // A stream that ends early or asks for a dictionary yields zero bytes on every
                // call, so the loop stops here instead of spinning, and the length checks below
                // judge what was produced.
                if (got == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, got);
                if (out.size() > cap) return null;
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }

        byte[] raw = out.toByteArray();
        // Fewer bytes than cells means an incomplete grid. Bytes past the cells are read as masks,
        // and trailing bytes that don't fill a whole long are ignored.
        if (raw.length < n) return null;
        byte[] cells = Arrays.copyOf(raw, n);
        ByteBuffer rest = ByteBuffer.wrap(raw, n, raw.length - n);
        long[] masks = new long[rest.remaining() / 8];
        for (int i = 0; i < masks.length; i++) masks[i] = rest.getLong();
        // Every masked cell (value above 16) needs its own mask.
        int masked = 0;
        // For example, cells {0, 5, 20, 200} hold two values above 16, so at least two masks are
        // required.
        for (byte c : cells) if ((c & 0xFF) > 16) masked++;
        if (masks.length < masked) return null;
        return new Unpacked(sx, sy, sz, cells, masks);
    }

    /**
     * In the decoded grid, a cell byte of 0 is empty, 1 to 16 is a full block in colour c − 1, and
     * above 16 is a partial block in colour c − 17 whose shape is a 64-bit mask.
     */
    public record Unpacked(int sx, int sy, int sz, byte[] cells, long[] masks) {

        /** x is the fastest axis, then z, then y. */
        public long mask(int x, int y, int z, int[] maskIndex) {
            // With sx 4 and sz 3, cell (1, 1, 2) is at index 1 + 4 × (2 + 3 × 1) = 21. The
            // maskIndex argument must come from maskIndex() on this same data.
            int c = cells[x + sx * (z + sz * y)] & 0xFF;
            if (c == 0) return 0L;
            // −1L has all 64 bits set, the same as a fully filled mask.
            if (c <= 16) return -1L;                                 // flat → full block
            return masks[maskIndex[x + sx * (z + sz * y)]];
        }

        public int color(int x, int y, int z) {
            int c = cells[x + sx * (z + sz * y)] & 0xFF;
            // For example, 5 gives colour 4, 20 gives colour 3, and empty cells return −1.
            return c == 0 ? -1 : (c <= 16 ? c - 1 : c - 17);
        }

        public int[] maskIndex() {
            int[] idx = new int[cells.length];
            int n = 0;
            // Masked cells are numbered 0, 1, 2 and so on in cell order, matching the order the
            // masks were written. Unmasked entries stay 0 and mask() never reads them.
            for (int v = 0; v < cells.length; v++) if ((cells[v] & 0xFF) > 16) idx[v] = n++;
            return idx;
        }

        public int solidBlocks() {
            int n = 0;
            // Full and masked cells both count, since any non-zero byte is occupied.
            for (byte c : cells) if (c != 0) n++;
            return n;
        }
    }
}
