/*
 * Starts or ends a charge effect for one ability on an entity, with a duration, a seed and whether
 * the charge was released. All six fields are written and read in declaration order, so the writer
 * and the reader must change together.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Start or end a charge effect for an ability on an entity, and whether it was released. */
public record ChargePayload(int entityId, ResourceLocation ability, boolean start, float duration, long seed, boolean released)
        implements CustomPacketPayload {

    public static final Type<ChargePayload> TYPE = new Type<>(DravoZo.id("charge"));

    public static final StreamCodec<FriendlyByteBuf, ChargePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeVarInt(p.entityId);
                buf.writeResourceLocation(p.ability);
                buf.writeBoolean(p.start);
                buf.writeFloat(p.duration);
                // The seed goes out as a full eight-byte long, so receivers get exactly the value
                // the sender used.
                buf.writeLong(p.seed);
                buf.writeBoolean(p.released);
            },
            buf -> new ChargePayload(buf.readVarInt(), buf.readResourceLocation(), buf.readBoolean(),
                    buf.readFloat(), buf.readLong(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
