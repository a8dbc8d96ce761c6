/*
 * Tells the receiver to play or stop a named animation on the entity with the given id. The codec
 * writes entity id, animation and stop flag, and reads them back in that order.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Play (or stop) an animation on an entity. */
public record AnimationPayload(int entityId, ResourceLocation animation, boolean stop) implements CustomPacketPayload {

    public static final Type<AnimationPayload> TYPE = new Type<>(DravoZo.id("animation"));

    public static final StreamCodec<FriendlyByteBuf, AnimationPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // The entity is identified by its numeric id rather than by a reference.
                buf.writeVarInt(p.entityId);
                buf.writeResourceLocation(p.animation);
                buf.writeBoolean(p.stop);
            },
            buf -> new AnimationPayload(buf.readVarInt(), buf.readResourceLocation(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
