/*
 * Sends one entity's fruit and current form from server to client. The wire order is a varint
 * entity id, an optional fruit id, a form name of up to 64 characters, and a varint flags field.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Syncs an entity's fruit and current form to clients. */
public record FormStatePayload(int entityId, Optional<ResourceLocation> fruit,
                               String form, int flags) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FormStatePayload> TYPE =
            new CustomPacketPayload.Type<>(DravoZo.id("form_state"));

    public static final StreamCodec<FriendlyByteBuf, FormStatePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeVarInt(p.entityId);
                // writeOptional puts a presence flag before the id, so an empty Optional costs one
                // byte and reads back as empty.
                buf.writeOptional(p.fruit, FriendlyByteBuf::writeResourceLocation);
                buf.writeUtf(p.form, 64);
                // The bits of flags are opaque here; they are written as a varint and read back
                // unchanged.
                buf.writeVarInt(p.flags);
            },
            buf -> new FormStatePayload(buf.readVarInt(), buf.readOptional(FriendlyByteBuf::readResourceLocation),
                    buf.readUtf(64), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
