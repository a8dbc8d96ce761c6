/*
 * Sends an aim point in the world, or the lack of one. The writer sends the validity flag and,
 * only if it is true, the three coordinates; the reader checks the flag first, so an invalid aim
 * costs one byte and decodes as none().
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** An aim point in the world; the point is only sent when valid. */
public record AimPayload(boolean valid, Vec3 point) implements CustomPacketPayload {

    public static final Type<AimPayload> TYPE = new Type<>(DravoZo.id("aim"));

    public static final StreamCodec<FriendlyByteBuf, AimPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeBoolean(p.valid);
                // Coordinates are sent only when valid, so an invalid payload's point never
                // crosses the wire.
                if (p.valid) {
                    buf.writeDouble(p.point.x);
                    buf.writeDouble(p.point.y);
                    buf.writeDouble(p.point.z);
                }
            },
            buf -> buf.readBoolean()
                    ? new AimPayload(true, new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()))
                    : AimPayload.none()
    );

    /**
     * An invalid aim uses Vec3.ZERO as its point.
     */
    public static AimPayload none() {
        return new AimPayload(false, Vec3.ZERO);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
