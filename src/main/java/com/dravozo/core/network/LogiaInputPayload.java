/*
 * Client-to-server Logia command carrying only an action, which DFNetwork switches on to drive
 * elemental mode, dashes and intangibility.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-side Logia toggles. */
public record LogiaInputPayload(Action action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LogiaInputPayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("logia_input"));
    /**
     * Only the enum ordinal is sent, so the constant order below is the wire format shared by
     * client and server.
     */
    public static final StreamCodec<FriendlyByteBuf, LogiaInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> buf.writeEnum(p.action),
            buf -> new LogiaInputPayload(buf.readEnum(Action.class)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * ELEMENTAL_ON, ELEMENTAL_OFF and ELEMENTAL_TOGGLE all end in LogiaManager.setElemental with
     * different flags, while DASH and INTANGIBILITY_TOGGLE go to separate calls.
     */
    public enum Action {
        ELEMENTAL_ON,
        ELEMENTAL_OFF,
        ELEMENTAL_TOGGLE,
        DASH,
        INTANGIBILITY_TOGGLE
    }
}
