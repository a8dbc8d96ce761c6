/*
 * Defines one client-to-server payload with no fields and registers its handler. When the packet
 * arrives, the server resolves the sender and, only if that sender is a ServerPlayer, asks
 * BladeSkatesAbility to perform a lunge.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.fruits.supa_supa.ability.BladeSkatesAbility;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Supa Supa's payload channel. */
public final class SupaNetwork {

    /** Client request to perform a Blade Skates lunge. */
    public record LungePayload() implements CustomPacketPayload {
        public static final Type<LungePayload> TYPE =
                new Type<>(SupaSupa.id("lunge"));
        /**
         * The payload carries no data, so the unit codec writes no bytes and each decode yields
         * the one shared instance.
         */
        public static final StreamCodec<ByteBuf, LungePayload> STREAM_CODEC =
                StreamCodec.unit(new LungePayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // "10" is the version string of this payload channel.
        PayloadRegistrar registrar = event.registrar("10");
        registrar.playToServer(LungePayload.TYPE, LungePayload.STREAM_CODEC,
                (LungePayload payload, IPayloadContext ctx) -> {
                    Player sender = ctx.player();
                    // A sender that is not a ServerPlayer is ignored without any reply.
                    if (sender instanceof ServerPlayer player) {
                        BladeSkatesAbility.lunge(player);
                    }
                });
    }

    private SupaNetwork() {
    }
}
