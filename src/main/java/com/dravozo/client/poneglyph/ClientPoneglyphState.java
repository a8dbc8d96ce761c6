package com.dravozo.client.poneglyph;

import com.dravozo.core.poneglyph.Cipher;
import com.dravozo.core.poneglyph.PoneglyphNetwork;
import com.dravozo.core.poneglyph.Poneglyphs;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side poneglyph state, kept in statics so it outlives individual
 * screens.
 */
public final class ClientPoneglyphState {

    static boolean worldbound;
    /**
     * Starts as the identity permutation so glyphs() and the alphabet panel have a mapping before
     * any other is stored.
     */
    static int[] permutation = Cipher.identity();

    static final Map<ResourceLocation, PoneglyphNetwork.PoneglyphInfo> PONEGLYPHS = new HashMap<>();

    /** In-progress rub animation on a poneglyph. */
    @Nullable
    static Rub rub;
    /** Latest deciphering-desk state. */
    @Nullable
    static PoneglyphNetwork.DeskStatePayload desk;
    /** Client time the desk state was received — lockout counts down from here. */
    static long deskTime;

    /**
     * Rub progress runs from 0 to 1 and is capped at 1. Without a level, no ticks count as
     * elapsed, so only partialTick advances it. The duration is floored at 1 so a zero duration
     * cannot divide by zero. Example: duration 20, 10 ticks elapsed, partialTick 0.5 gives 10.5 /
     * 20 = 0.525.
     */
    record Rub(BlockPos pos, int cell, int carving, int duration, long startTick) {
        float progress(float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            long now = mc.level == null ? startTick : mc.level.getGameTime();
            return Math.min(1f, (now - startTick + partialTick) / Math.max(1, duration));
        }
    }

    public static boolean worldbound() {
        return worldbound;
    }

    /**
     * Returns the shared array itself, so any change a caller makes alters glyph rendering
     * everywhere.
     */
    public static int[] permutation() {
        return permutation;
    }

    @Nullable
    public static PoneglyphNetwork.PoneglyphInfo poneglyph(ResourceLocation id) {
        return PONEGLYPHS.get(id);
    }

    /** Glyph rendering of plaintext using the current permutation. */
    public static MutableComponent glyphs(String text) {
        return Component.literal(Cipher.encode(text, permutation)).withStyle(Style.EMPTY.withFont(Cipher.FONT));
    }

    /** Whether this player carries a primer, which reveals the alphabet. */
    public static boolean readable(@Nullable Player player) {
        // A null player reads as false. Otherwise true if any inventory stack is the primer item.
        return player != null && player.getInventory().hasAnyMatching(
                s -> s.is(Poneglyphs.PRIMER.get()));
    }

    private ClientPoneglyphState() {
    }
}
