/*
 * Declares the poneglyph packet payloads with their wire codecs and binds each one to a handler.
 * register wires one client-to-server heartbeat, which reaches RubbingService only when the sender
 * is a ServerPlayer, and four server-to-client payloads, each passed straight to
 * PoneglyphClientPackets. sync builds a full snapshot from Cipher, PoneglyphData and
 * PoneglyphConfig and sends it to one player through DFNetwork. Most payloads use composite
 * codecs, but the desk state is written and read field by field, so its write and read must keep
 * the same order.
 */
package com.dravozo.core.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.client.poneglyph.PoneglyphClientPackets;
import com.dravozo.core.network.DFNetwork;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The poneglyph channel. Client -> server: the rub-hold heartbeat. Server -> client: rub state,
 * desk state, the poneglyph sync and knowledge toasts.
 */
public final class PoneglyphNetwork {

    private PoneglyphNetwork() {}

    /**
     * Each call pairs a payload type with its codec and handler. The heartbeat handler checks that
     * the context player is a ServerPlayer before calling RubbingService, so a context without one
     * does nothing.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(RubHeldPayload.TYPE, RubHeldPayload.STREAM_CODEC,
                (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) RubbingService.heartbeat(player, p.pos());
                });
        registrar.playToClient(RubStatePayload.TYPE, RubStatePayload.STREAM_CODEC,
                (p, ctx) -> PoneglyphClientPackets.rubState(p));
        registrar.playToClient(DeskStatePayload.TYPE, DeskStatePayload.STREAM_CODEC,
                (p, ctx) -> PoneglyphClientPackets.deskState(p));
        registrar.playToClient(PoneglyphSyncPayload.TYPE, PoneglyphSyncPayload.STREAM_CODEC,
                (p, ctx) -> PoneglyphClientPackets.sync(p));
        registrar.playToClient(KnowledgeToastPayload.TYPE, KnowledgeToastPayload.STREAM_CODEC,
                (p, ctx) -> PoneglyphClientPackets.toast(p));
    }

    /** Sends the cipher mode, the active cipher permutation and every poneglyph's info to the player. */
    public static void sync(ServerPlayer player) {
        // Copies the active cipher permutation into a boxed list because the sync payload carries
        // a List<Integer>; that payload's codec accepts at most 26 entries.
        List<Integer> perm = new ArrayList<>();
        for (int v : Cipher.active(player.server)) perm.add(v);
        List<PoneglyphInfo> infos = new ArrayList<>();
        // Adds one PoneglyphInfo per entry of PoneglyphData.poneglyphs(), in the map's iteration
        // order. The lore key is computed from the entry's own id.
        for (var e : PoneglyphData.poneglyphs().entrySet()) {
            infos.add(new PoneglyphInfo(e.getKey(), e.getValue().knowledge(), e.getValue().loreKey(e.getKey()),
                    e.getValue().carvingVariant()));
        }
        // worldbound is true only when the configured cipher mode is WORLDBOUND; every other mode
        // sends false.
        DFNetwork.sendTo(player, new PoneglyphSyncPayload(
                PoneglyphConfig.CIPHER_MODE.get() == PoneglyphConfig.CipherMode.WORLDBOUND, perm, infos));
    }

    public record PoneglyphInfo(ResourceLocation id, ResourceLocation knowledge, String loreKey,
                                int carving) { // carving variant

        /**
         * Encodes id, knowledge, lore key and carving in that order. The codec is package-private
         * and is used through the list codec of PoneglyphSyncPayload.
         */
        static final StreamCodec<ByteBuf, PoneglyphInfo> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, PoneglyphInfo::id, ResourceLocation.STREAM_CODEC,
                PoneglyphInfo::knowledge, ByteBufCodecs.STRING_UTF8, PoneglyphInfo::loreKey,
                ByteBufCodecs.VAR_INT, PoneglyphInfo::carving, PoneglyphInfo::new);
    }

    /**
     * Carries only a block position; the server handler passes it to RubbingService.heartbeat
     * together with the sending player.
     */
    public record RubHeldPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<RubHeldPayload> TYPE = new Type<>(DravoZo.id("poneglyph/rub_held"));
        public static final StreamCodec<ByteBuf, RubHeldPayload> STREAM_CODEC =
                BlockPos.STREAM_CODEC.map(RubHeldPayload::new, RubHeldPayload::pos);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The constants below are the values meant for state; cell, carving, duration and state each
     * go on the wire as a VarInt after the position, in declaration order.
     */
    public record RubStatePayload(BlockPos pos, int cell, int carving, int duration, int state) implements CustomPacketPayload {
        public static final int START = 0;
        public static final int DONE = 1;
        public static final int CANCEL = 2;

        public static final Type<RubStatePayload> TYPE = new Type<>(DravoZo.id("poneglyph/rub_state"));
        public static final StreamCodec<ByteBuf, RubStatePayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, RubStatePayload::pos,
                ByteBufCodecs.VAR_INT, RubStatePayload::cell,
                ByteBufCodecs.VAR_INT, RubStatePayload::carving,
                ByteBufCodecs.VAR_INT, RubStatePayload::duration,
                ByteBufCodecs.VAR_INT, RubStatePayload::state,
                RubStatePayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Everything the desk screen shows in one packet. */
    public record DeskStatePayload(int containerId, int status, int round, int rounds, String clue,
                                   List<String> options, int mistakes, int maxMistakes, int lockTicks, String hint,
                                   int reveal, int perks, int literacy, int xp, int xpFrom, int xpTo, int event,
                                   int eventIndex) implements CustomPacketPayload {
        /** Bits of {@link #perks()}. */
        public static final int PERK_HINT_READY = 1;
        /**
         * Each perk flag is a distinct power of two, so they combine by bitwise OR:
         * PERK_HINT_READY together with PERK_HINT gives a perks value of 5.
         */
        public static final int PERK_REVEAL_READY = 2;
        public static final int PERK_HINT = 4;
        public static final int PERK_REVEAL = 8;

        public static final Type<DeskStatePayload> TYPE = new Type<>(DravoZo.id("poneglyph/desk_state"));
        /**
         * write and read below must list the fields in the same order; moving one field in only
         * one of them would misread every later field.
         */
        public static final StreamCodec<FriendlyByteBuf, DeskStatePayload> STREAM_CODEC =
                StreamCodec.of(DeskStatePayload::write, DeskStatePayload::read);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        // reveal and eventIndex are shifted by one on the wire so that -1 is sent as 0
        private static void write(FriendlyByteBuf buf, DeskStatePayload p) {
            buf.writeVarInt(p.containerId);
            buf.writeVarInt(p.status);
            buf.writeVarInt(p.round);
            buf.writeVarInt(p.rounds);
            // The clue and each option are limited to 64 characters and the hint to 8; writeUtf
            // throws for a longer string, and read applies the same limits.
            buf.writeUtf(p.clue, 64);
            // The option count goes before the options so read knows how many strings follow.
            buf.writeVarInt(p.options.size());
            p.options.forEach(o -> buf.writeUtf(o, 64));
            buf.writeVarInt(p.mistakes);
            buf.writeVarInt(p.maxMistakes);
            buf.writeVarInt(p.lockTicks);
            buf.writeUtf(p.hint, 8);
            buf.writeVarInt(p.reveal + 1);
            buf.writeVarInt(p.perks);
            buf.writeVarInt(p.literacy);
            buf.writeVarInt(p.xp);
            buf.writeVarInt(p.xpFrom);
            buf.writeVarInt(p.xpTo);
            buf.writeVarInt(p.event);
            buf.writeVarInt(p.eventIndex + 1);
        }

        private static DeskStatePayload read(FriendlyByteBuf buf) {
            int id = buf.readVarInt();
            int status = buf.readVarInt();
            int round = buf.readVarInt();
            int rounds = buf.readVarInt();
            String clue = buf.readUtf(64);
            // Caps the announced option count at 32 before sizing the list, so a count of 40 leads
            // to 32 string reads.
            int n = Math.min(buf.readVarInt(), 32);
            List<String> options = new ArrayList<>(n);
            for (int i = 0; i < n; i++) options.add(buf.readUtf(64));
            // The remaining fields are read inside the constructor call; Java evaluates arguments
            // left to right, so the reads match the order write used, with reveal and eventIndex
            // shifted back by one.
            return new DeskStatePayload(id, status, round, rounds, clue, options, buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readUtf(8), buf.readVarInt() - 1, buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1);
        }
    }

    /**
     * The permutation list is limited to 26 entries on the wire, while the poneglyph list has no
     * size limit.
     */
    public record PoneglyphSyncPayload(boolean worldbound, List<Integer> permutation,
                                       List<PoneglyphInfo> poneglyphs) implements CustomPacketPayload {
        public static final Type<PoneglyphSyncPayload> TYPE = new Type<>(DravoZo.id("poneglyph/sync"));
        public static final StreamCodec<ByteBuf, PoneglyphSyncPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, PoneglyphSyncPayload::worldbound,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(26)), PoneglyphSyncPayload::permutation,
                PoneglyphInfo.STREAM_CODEC.apply(ByteBufCodecs.list()), PoneglyphSyncPayload::poneglyphs,
                PoneglyphSyncPayload::new);

        /**
         * Unboxes the permutation into an int array of the same length and order, e.g. the list
         * [3, 0, 1] becomes {3, 0, 1}.
         */
        public int[] permutationArray() {
            int[] perm = new int[permutation.size()];
            for (int i = 0; i < perm.length; i++) perm[i] = permutation.get(i);
            return perm;
        }

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Encodes the knowledge id, the name key and the icon id in declaration order.
     */
    public record KnowledgeToastPayload(ResourceLocation knowledge, String nameKey,
                                        ResourceLocation icon) implements CustomPacketPayload {
        public static final Type<KnowledgeToastPayload> TYPE = new Type<>(DravoZo.id("poneglyph/knowledge_toast"));
        public static final StreamCodec<ByteBuf, KnowledgeToastPayload> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, KnowledgeToastPayload::knowledge,
                ByteBufCodecs.STRING_UTF8, KnowledgeToastPayload::nameKey,
                ResourceLocation.STREAM_CODEC, KnowledgeToastPayload::icon, KnowledgeToastPayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
