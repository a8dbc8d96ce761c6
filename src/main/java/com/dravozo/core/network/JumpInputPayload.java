/*
 * Client-to-server charged-jump input: a phase (start, release or cancel) and two floats, dx and
 * dz, handed whole to ChargedJump.handle.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record JumpInputPayload(Action action, float dx, float dz) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<JumpInputPayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("jump_input"));
    /**
     * Encoded as the enum ordinal followed by dx and then dz as 4-byte floats. readEnum maps the
     * ordinal back by Action's order, so reordering the constants changes what the wire means.
     */
    public static final StreamCodec<FriendlyByteBuf, JumpInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeEnum(p.action); buf.writeFloat(p.dx); buf.writeFloat(p.dz); },
            buf -> new JumpInputPayload(buf.readEnum(Action.class), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Action { START, RELEASE, CANCEL }
}
