/*
 * Client-to-server Haki command holding an action and an integer mask, encoded with the composite
 * codec on a plain ByteBuf.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HakiInputPayload(Action action, int mask) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HakiInputPayload> TYPE = new CustomPacketPayload.Type<>(DravoZo.id("haki_input"));

    public enum Action { TOGGLE, SELECT, RYUO_START, RYUO_RELEASE }

    /**
     * The action travels as its ordinal in a varint and is decoded with floorMod over the four
     * constants, so any integer maps to some action. For example, 5 gives index 1, SELECT, and -1
     * gives index 3, RYUO_RELEASE.
     */
    public static final StreamCodec<ByteBuf, HakiInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Action.values()[Math.floorMod(i, Action.values().length)], Action::ordinal),
            HakiInputPayload::action,
            ByteBufCodecs.VAR_INT,
            HakiInputPayload::mask,
            HakiInputPayload::new);

    /**
     * Shortcut for actions that carry no mask, filling it with 0.
     */
    public static HakiInputPayload of(Action action) {
        return new HakiInputPayload(action, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
