/*
 * Wires every custom payload of the mod to its handler under one protocol version.
 * Client-to-server inputs are accepted only from a server player, then passed to the ability,
 * form, Logia, aim, jump and Haki code. Server-to-client payloads are handed to client-side
 * handlers. register must run from the payload-registration event before anything is sent. sendTo
 * is the guarded path for pushing a payload to one player.
 */
package com.dravozo.core.network;

import com.dravozo.client.ClientPacketHandlers;
import com.dravozo.client.gacha.CasketRevealClient;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.form.ChargedJump;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.gacha.CasketRevealPayload;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.logia.LogiaDash;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.poneglyph.PoneglyphNetwork;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Central network registration of all server-bound and client-bound payloads.
 */
public final class DFNetwork {
    /**
     * Version string given to the registrar, which NeoForge compares between client and server
     * when negotiating these channels. Change it whenever a payload's wire layout or the set of
     * payloads changes.
     */
    public static final String PROTOCOL = "10";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        // ── Server-bound (client → server) ────────────────────────────────
        registrar.playToServer(AbilityInputPayload.TYPE, AbilityInputPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // The sender is acted on only when it is a ServerPlayer and is ignored
                    // otherwise. The same guard opens every server-bound handler here.
                    if (ctx.player() instanceof ServerPlayer player)
                        AbilityManager.handleInput(player, payload);
                });
        registrar.playToServer(FormInputPayload.TYPE, FormInputPayload.STREAM_CODEC, (payload, ctx) -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            switch (payload.action()) {
                case CYCLE -> FormManager.cycle(player);
                case REVERT -> FormManager.revert(player, FormManager.Reason.PLAYER);
                // SET passes the client-supplied form name straight to FormManager.request, tagged
                // as a player-driven change.
                case SET -> FormManager.request(player, payload.form(), FormManager.Reason.PLAYER);
                // One call serves both boost actions: the flag is true for BOOST_START and false
                // for BOOST_STOP.
                case BOOST_START, BOOST_STOP -> FormManager.setBoosting(player, payload.action() == FormInputPayload.Action.BOOST_START);
            }
        });
        registrar.playToServer(LogiaInputPayload.TYPE, LogiaInputPayload.STREAM_CODEC, (payload, ctx) -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            switch (payload.action()) {
                case ELEMENTAL_ON -> LogiaManager.setElemental(player, true);
                case ELEMENTAL_OFF -> LogiaManager.setElemental(player, false);
                // The toggle is resolved from server state: elemental is turned off when the state
                // is ELEMENTAL_BODY and on in every other state.
                case ELEMENTAL_TOGGLE -> LogiaManager.setElemental(player, LogiaManager.state(player) != LogiaState.ELEMENTAL_BODY);
                case DASH -> LogiaDash.dash(player);
                // Inverts whatever intangibility the server currently holds for the player.
                case INTANGIBILITY_TOGGLE -> LogiaManager.setIntangible(player, !LogiaManager.intangible(player));
            }
        });
        registrar.playToServer(AimPayload.TYPE, AimPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player)
                        AimHelper.receive(player, payload);
                });
        registrar.playToServer(JumpInputPayload.TYPE, JumpInputPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player)
                        ChargedJump.handle(player, payload);
                });
        registrar.playToServer(HakiInputPayload.TYPE, HakiInputPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    switch (payload.action()) {
                        case TOGGLE -> HakiManager.toggle(player);
                        // Only SELECT reads the mask; the other actions ignore it, which is why
                        // HakiInputPayload.of fills it with 0.
                        case SELECT -> HakiManager.select(player, payload.mask());
                        case RYUO_START -> HakiManager.ryuoStart(player);
                        case RYUO_RELEASE -> HakiManager.ryuoRelease(player);
                    }
                });
        // PoneglyphNetwork adds its own payloads on this same registrar, so they share PROTOCOL.
        PoneglyphNetwork.register(registrar);

        // ── Client-bound (server → client) ────────────────────────────────
        registrar.playToClient(FxPayload.TYPE, FxPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleFx(payload));
        // Each client-bound handler drops the context and forwards only the payload.
        registrar.playToClient(AnimationPayload.TYPE, AnimationPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleAnimation(payload));
        registrar.playToClient(AbilityTablePayload.TYPE, AbilityTablePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleAbilityTable(payload));
        registrar.playToClient(ChargePayload.TYPE, ChargePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleCharge(payload));
        registrar.playToClient(FormStatePayload.TYPE, FormStatePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleFormState(payload));
        registrar.playToClient(LogiaStatePayload.TYPE, LogiaStatePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleLogiaState(payload));
        registrar.playToClient(LogiaHitPayload.TYPE, LogiaHitPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPacketHandlers.handleLogiaHit(payload));
        registrar.playToClient(CasketRevealPayload.TYPE,
                CasketRevealPayload.STREAM_CODEC,
                (payload, ctx) -> CasketRevealClient.handle(payload));
    }

    /** Sends a server→client payload only to real players who negotiated the channel. */
    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        // Returns without sending for a FakePlayer, a player with no connection, or a client that
        // did not negotiate this payload's channel. Callers can therefore pass any ServerPlayer
        // without checking first.
        if (player instanceof FakePlayer || player.connection == null
                || !player.connection.hasChannel(payload)) return;
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Private constructor, since the class holds only static members.
     */
    private DFNetwork() {
    }
}
