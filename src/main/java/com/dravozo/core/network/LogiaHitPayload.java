/*
 * Batches the hits registered on one victim entity for clients. Each Hit carries two vectors, a
 * category, a result kind, an attacker id and a size. The kind is compared against the PASS,
 * PARTIAL and HAKI constants, and partial() and haki() test the last two.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Hits registered on a Logia body, sent to clients so they can show the matching effects.
 */
public record LogiaHitPayload(int victimId, List<Hit> hits) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LogiaHitPayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("logia_hit"));

    /** {@link Hit#kind()} values. */
    public static final int PASS = 0;
    public static final int PARTIAL = 1;
    public static final int HAKI = 2;

    /** Position and direction, category index, result kind, attacker entity id, size. */
    public record Hit(Vec3 pos, Vec3 dir, int category, int kind, int attacker, float size) {
        public boolean partial() { return kind == PARTIAL; }
        public boolean haki() { return kind == HAKI; }
    }

    /**
     * Upper bound on how many hits the reader builds into one payload.
     */
    public static final int MAX_HITS = 4;

    public static final StreamCodec<FriendlyByteBuf, LogiaHitPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeVarInt(p.victimId);
                // The count is written as one byte ahead of the hits. Each hit then takes two
                // Vec3s, two bytes, a varint and a float.
                buf.writeByte(p.hits.size());
                for (Hit h : p.hits) {
                    buf.writeVec3(h.pos);
                    buf.writeVec3(h.dir);
                    // category and kind are written as single bytes, so only their low 8 bits
                    // survive the trip.
                    buf.writeByte(h.category);
                    buf.writeByte(h.kind);
                    buf.writeVarInt(h.attacker);
                    buf.writeFloat(h.size);
                }
            },
            buf -> {
                int victim = buf.readVarInt();
                // The count read is clamped to MAX_HITS: a count of 3 yields 3 hits, and any count
                // above 4 yields 4.
                int n = Math.min(MAX_HITS, buf.readByte());
                List<Hit> hits = new ArrayList<>(n);
                for (int i = 0; i < n; i++)
                    hits.add(new Hit(buf.readVec3(), buf.readVec3(), buf.readByte(), buf.readByte(), buf.readVarInt(), buf.readFloat()));
                return new LogiaHitPayload(victim, hits);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
