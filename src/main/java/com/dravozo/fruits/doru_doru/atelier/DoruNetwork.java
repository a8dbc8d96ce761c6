/*
 * Declares the mod's custom packets and binds each to a handler. Five serverbound payloads carry a
 * tool choice, a struggle or shake request, a sculpt request, or an undo, redo or stop command.
 * Each of their handlers passes the payload to server code only when the sender is a ServerPlayer.
 * One clientbound payload streams the motion of a held pour to PourClient. register must run
 * during the payload registration event so that every type and codec is known before anything is
 * sent.
 */
package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.ability.WaxToolsAbility;
import com.dravozo.fruits.doru_doru.client.atelier.PourClient;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DoruNetwork {

    public record SculptPayload(SculptRequest request) implements CustomPacketPayload {
        public static final Type<SculptPayload> TYPE = new Type<>(DoruDoru.id("sculpt"));
        /**
         * Wraps SculptRequest's own codec, so the wire format and its limits are those of
         * SculptRequest.
         */
        public static final StreamCodec<ByteBuf, SculptPayload> STREAM_CODEC =
            SculptRequest.STREAM_CODEC.map(SculptPayload::new, SculptPayload::request);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The action is sent as a raw var-int and passed unchanged to BuildEngine.command; the
     * constants below name its three meanings.
     */
    public record CommandPayload(int action) implements CustomPacketPayload {
        public static final int UNDO = 0;
        public static final int REDO = 1;
        public static final int STOP = 2;

        public static final Type<CommandPayload> TYPE = new Type<>(DoruDoru.id("sculpt_command"));
        public static final StreamCodec<ByteBuf, CommandPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(CommandPayload::new, CommandPayload::action);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ToolChoicePayload(int tool) implements CustomPacketPayload {
        public static final Type<ToolChoicePayload> TYPE = new Type<>(DoruDoru.id("tool_choice"));
        public static final StreamCodec<ByteBuf, ToolChoicePayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(ToolChoicePayload::new, ToolChoicePayload::tool);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StrugglePayload() implements CustomPacketPayload {
        public static final Type<StrugglePayload> TYPE = new Type<>(DoruDoru.id("struggle"));
        /**
         * The unit codec writes no bytes, so the packet's arrival is the whole message.
         */
        public static final StreamCodec<ByteBuf, StrugglePayload> STREAM_CODEC = StreamCodec.unit(new StrugglePayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Asks the server to shake off the wax coating. */
    public record ShakePayload() implements CustomPacketPayload {
        public static final Type<ShakePayload> TYPE = new Type<>(DoruDoru.id("shake"));
        public static final StreamCodec<ByteBuf, ShakePayload> STREAM_CODEC = StreamCodec.unit(new ShakePayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Motion of a held pour, sent to clients. Carries no block data; an end packet carries only the entity and carve flag. */
    public record PourPayload(int entity, Vec3 hands, int rate, long start, int total, int color,
                              long[] path, boolean end, boolean carve) implements CustomPacketPayload {

        public static final int PATH = 96;   // most path entries read from one packet

        public static final Type<PourPayload> TYPE = new Type<>(DoruDoru.id("pour"));
        public static final StreamCodec<ByteBuf, PourPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The field order here must match the decoder below exactly: entity, end, carve,
                // and then the motion fields only for packets that are not end packets.
                ByteBufCodecs.VAR_INT.encode(buf, p.entity);
                buf.writeBoolean(p.end);
                buf.writeBoolean(p.carve);
                // End packets stop after the two flags, so they cost only the entity var-int and
                // two bytes.
                if (p.end) return;
                buf.writeDouble(p.hands.x);
                buf.writeDouble(p.hands.y);
                buf.writeDouble(p.hands.z);
                ByteBufCodecs.VAR_INT.encode(buf, p.rate);
                buf.writeLong(p.start);
                ByteBufCodecs.VAR_INT.encode(buf, p.total);
                ByteBufCodecs.VAR_INT.encode(buf, p.color);
                // For example, a 200-entry path sends count 96 and its first 96 longs, while a
                // 10-entry path sends all 10.
                int count = Math.min(PATH, p.path.length);
                ByteBufCodecs.VAR_INT.encode(buf, count);
                for (int i = 0; i < count; i++) buf.writeLong(p.path[i]);
            },
            buf -> {
                int entity = ByteBufCodecs.VAR_INT.decode(buf);
                boolean end = buf.readBoolean();
                boolean carve = buf.readBoolean();
                // End packets are rebuilt with zero motion and an empty path, since none of those
                // fields were written.
                if (end) return new PourPayload(entity, Vec3.ZERO, 0, 0, 0, 0, new long[0], true, carve);
                Vec3 hands = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                int rate = ByteBufCodecs.VAR_INT.decode(buf);
                long start = buf.readLong();
                int total = ByteBufCodecs.VAR_INT.decode(buf);
                int color = ByteBufCodecs.VAR_INT.decode(buf);
                // A negative count reads as 0 and a large one as PATH, which bounds the array
                // allocated from the received count.
                int n = Math.min(PATH, Math.max(0, ByteBufCodecs.VAR_INT.decode(buf)));
                long[] path = new long[n];
                for (int i = 0; i < n; i++) path[i] = buf.readLong();
                return new PourPayload(entity, hands, rate, start, total, color, path, false, carve);
            });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the protocol version given to the registrar for these payloads.
        PayloadRegistrar r = event.registrar("10");

        r.playToServer(ToolChoicePayload.TYPE, ToolChoicePayload.STREAM_CODEC, (payload, ctx) -> {
            // The instanceof check casts the sender and skips the call when the context holds no
            // server player; the handlers below follow the same pattern.
            if (ctx.player() instanceof ServerPlayer player) {
                WaxToolsAbility.choose(player, payload.tool());
            }
        });

        r.playToServer(StrugglePayload.TYPE, StrugglePayload.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                WaxCoating.struggle(player);
            }
        });

        r.playToServer(ShakePayload.TYPE, ShakePayload.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                WaxCoating.shake(player);
            }
        });

        r.playToServer(SculptPayload.TYPE, SculptPayload.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BuildEngine.handle(player, payload.request());
            }
        });

        r.playToServer(CommandPayload.TYPE, CommandPayload.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BuildEngine.command(player, payload.action());
            }
        });

        // On the client side, the decoded payload is only handed to PourClient.
        r.playToClient(PourPayload.TYPE, PourPayload.STREAM_CODEC, (payload, ctx) -> PourClient.handle(payload));
    }

    /**
     * The private constructor means the class serves only as a holder of nested types and
     * register.
     */
    private DoruNetwork() {}
}
