package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * State snapshot for a Logia-mode player: body state, limbs, counters and mode.
 * The mode is sent shifted up by one and shifted back on read.
 */
public record LogiaStatePayload(int entityId, int state, int limbs, int counters, int mode) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LogiaStatePayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("logia_state"));
    public static final StreamCodec<FriendlyByteBuf, LogiaStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeVarInt(p.entityId);
                // state and limbs are single bytes read back signed, so values above 127 return
                // negative: 200 reads as -56.
                buf.writeByte(p.state);
                buf.writeByte(p.limbs);
                buf.writeVarInt(p.counters);
                // The shift sends a mode of -1 as 0, which takes one VarInt byte instead of five.
                // The reader subtracts the one back.
                buf.writeVarInt(p.mode + 1);
            },
            buf -> new LogiaStatePayload(buf.readVarInt(), buf.readByte(), buf.readByte(), buf.readVarInt(),
                    buf.readVarInt() - 1));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
