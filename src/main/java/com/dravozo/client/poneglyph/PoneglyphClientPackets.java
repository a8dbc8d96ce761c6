/*
 * Applies server payloads to the shared client state in ClientPoneglyphState: rub progress, the
 * decipher desk snapshot, the cipher permutation with the known poneglyph list, and knowledge
 * toasts. Rub and desk state are stamped with the level's game time so renderers can measure
 * elapsed time, and a finished rub hands off to RubbingClient for its flash and particles.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.core.poneglyph.Cipher;
import com.dravozo.core.poneglyph.PoneglyphNetwork;

import net.minecraft.client.Minecraft;

public final class PoneglyphClientPackets {

    public static void rubState(final PoneglyphNetwork.RubStatePayload p) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // State 0 starts a rub and 1 completes it; every other value cancels. Only state 0 leaves
        // a rub stored.
        switch (p.state()) {
            case 0 -> ClientPoneglyphState.rub =
                    new ClientPoneglyphState.Rub(p.pos(), p.cell(), p.carving(), p.duration(), mc.level.getGameTime());
            case 1 -> {
                ClientPoneglyphState.rub = null;
                RubbingClient.finished(p.pos());
            }
            default -> ClientPoneglyphState.rub = null;
        }
    }

    public static void deskState(final PoneglyphNetwork.DeskStatePayload p) {
        ClientPoneglyphState.desk = p;
        ClientPoneglyphState.deskTime = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getGameTime() : 0L;
        // Only an open desk screen whose menu id matches the payload is notified; otherwise the
        // snapshot is just stored.
        if (Minecraft.getInstance().screen instanceof DecipherDeskScreen screen
                && screen.getMenu().containerId == p.containerId()) {
            screen.onState(p);
        }
    }

    public static void sync(final PoneglyphNetwork.PoneglyphSyncPayload p) {
        ClientPoneglyphState.worldbound = p.worldbound();
        final int[] perm = p.permutationArray();
        // A permutation that is not bijective falls back to the identity, so each letter keeps
        // exactly one glyph.
        ClientPoneglyphState.permutation = Cipher.isBijective(perm) ? perm : Cipher.identity();
        ClientPoneglyphState.PONEGLYPHS.clear();
        p.poneglyphs().forEach(info -> ClientPoneglyphState.PONEGLYPHS.put(info.id(), info));
    }

    public static void toast(final PoneglyphNetwork.KnowledgeToastPayload p) {
        Minecraft.getInstance().getToasts().addToast(new KnowledgeToast(p.nameKey(), p.icon()));
    }

    private PoneglyphClientPackets() {
    }
}
