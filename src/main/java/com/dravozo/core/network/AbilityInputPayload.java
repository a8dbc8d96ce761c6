/*
 * Carries one ability input, a press, a release or a wheel selection, as a network payload. The
 * codec writes the action, the ability id and the slot in that order, and the reader reads them
 * back in the same order.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Ability input: a keybind press, a release or a wheel selection.
 */
public record AbilityInputPayload(Action action, ResourceLocation ability, int slot) implements CustomPacketPayload {

    public enum Action {
        PRESS, RELEASE, SELECT
    }

    public static final Type<AbilityInputPayload> TYPE = new Type<>(DravoZo.id("ability_input"));

    public static final StreamCodec<FriendlyByteBuf, AbilityInputPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // writeEnum sends the constant's ordinal, so reordering the Action constants
                // changes what each wire value means.
                buf.writeEnum(p.action);
                buf.writeResourceLocation(p.ability);
                buf.writeVarInt(p.slot);
            },
            buf -> new AbilityInputPayload(buf.readEnum(Action.class), buf.readResourceLocation(), buf.readVarInt())
    );

    public static AbilityInputPayload press(ResourceLocation ability) {
        // Press and release set slot to -1; only select passes a real slot.
        return new AbilityInputPayload(Action.PRESS, ability, -1);
    }

    public static AbilityInputPayload release(ResourceLocation ability) {
        return new AbilityInputPayload(Action.RELEASE, ability, -1);
    }

    public static AbilityInputPayload select(ResourceLocation ability, int slot) {
        return new AbilityInputPayload(Action.SELECT, ability, slot);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
