/*
 * Serializes one visual effect for the client: an effect id, an entity id, a position and
 * direction, a strength, a seed and one spare integer.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Generic server→client visual effect description. */
public record FxPayload(ResourceLocation fx, int entityId, Vec3 pos, Vec3 dir,
                        float power, long seed, int extra) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FxPayload> TYPE =
            new CustomPacketPayload.Type<>(DravoZo.id("fx"));

    /**
     * Writer and reader must list fields in exactly the same order, because the stream carries no
     * field tags. Adding a field means changing both sides and PROTOCOL.
     */
    public static final StreamCodec<FriendlyByteBuf, FxPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeResourceLocation(p.fx);
                buf.writeVarInt(p.entityId);
                buf.writeVec3(p.pos);
                buf.writeVec3(p.dir);
                buf.writeFloat(p.power);
                // The seed is sent as a full 8-byte long, so no bits of it are lost in transit.
                buf.writeLong(p.seed);
                buf.writeVarInt(p.extra);
            },
            buf -> new FxPayload(buf.readResourceLocation(), buf.readVarInt(), buf.readVec3(), buf.readVec3(),
                    buf.readFloat(), buf.readLong(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
