/*
 * Carries one form command from client to server: an action plus a form name, which the handler
 * reads only for SET.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FormInputPayload(Action action, String form) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FormInputPayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("form_input"));
    /**
     * The action is written as its enum ordinal. The form is written as a string capped at 64
     * characters on both write and read, so longer names cannot be encoded.
     */
    public static final StreamCodec<FriendlyByteBuf, FormInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeEnum(p.action); buf.writeUtf(p.form, 64); },
            buf -> new FormInputPayload(buf.readEnum(Action.class), buf.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Action {
        CYCLE,
        REVERT,
        SET,
        BOOST_START,
        BOOST_STOP
    }
}
