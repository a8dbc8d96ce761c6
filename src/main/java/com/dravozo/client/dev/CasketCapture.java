/*
 * Scripts a screenshot run of the casket opening and its reveals on one shared timeline. takes()
 * chains takes, and each result becomes the tick t where the next take starts. Each take gets a
 * server-side setup (hands() or empty()), a camera wrapped by clean() to set GUI visibility, a
 * length, and a callback that schedules key presses and shots relative to its start tick c. Two
 * openings run first, then per-tier previews. Unless look is set, tier clips and a Low-quality
 * legendary pass follow, and Ultra is restored afterwards.
 */
package com.dravozo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.CasketItem;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Captures the casket unlock and its cinematic preview reveals. */
public final class CasketCapture extends CaptureStage {
    private static final int RATE = 8;
    /**
     * Each row is a tier name followed by the fruit id passed with it to the preview command.
     */
    private static final String[][] TIERS = {
        {"common", "dravozo:bomu_bomu"},
        {"uncommon", "dravozo:gura_gura"},
        {"rare", "dravozo:suna_suna"},
        {"legendary", "dravozo:uo_uo_seiryu"},};
    /**
     * Tick offsets after each tier take starts; the largest, 57, stays inside the 64-tick take.
     */
    private static final int[] BEATS = {4, 10, 13, 16, 20, 26, 32, 36, 38, 40, 43, 47, 52, 57};
    /**
     * When true, the side opening is shot every 8 ticks instead of 4, and the clip and Low-quality
     * passes are skipped.
     */
    private final boolean look;

    public CasketCapture(boolean look) { super("vfx_casket_"); this.look = look; }

    /** The fruit the capture fixture starts with. */
    @Override protected ResourceLocation fruit() { return DravoZo.id("kilo_kilo"); }

    private static Consumer<ServerPlayer> hands() {
        return p -> {
            // Marks every playable fruit free in world data except the one the player already
            // holds.
            for (var f : FruitRegistry.playable())
                if (!f.id().equals(DFAttachments.data(p).fruitId()))
                    WorldFruitData.get(p.server).setFree(f);
            // The inventory is cleared first, so the hands hold only the casket and the gold key.
            p.getInventory().clearContent();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DFItems.CASKET.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(DFItems.GOLD_KEY.get()));
        };
    }

    private static Consumer<ServerPlayer> empty() { return p -> p.getInventory().clearContent(); }

    /** Sets GUI visibility, then applies the camera. */
    private static Consumer<Minecraft> clean(Consumer<Minecraft> camera, boolean hide) {
        return mc -> {
            mc.options.hideGui = hide;
            camera.accept(mc);
        };
    }

    private static Consumer<ServerPlayer> preview(String tier, String fruit) {
        return p -> command(p, "devilfruit casket preview " + tier + " " + fruit);
    }

    /** Holds right-click (like a player) through the whole opening, shooting along the way. */
    private int unlock(
            AutoTest s, int t, Consumer<Minecraft> camera, boolean hide, String name, int every) {
        // Read once, so the key hold, the shot range and the take length all use the same value.
        int use = CasketItem.useTicks();
        return take(
                s,
                t,
                RATE,
                hands(),
                10,
                none(),
                clean(camera, hide),
                use + 66,
                c -> {
                    s.add(c, mc -> mc.options.keyUse.setDown(true));
                    // Right-click is held for 16 ticks past the use time, so release cannot come
                    // before the opening completes.
                    s.add(c + use + 16, mc -> mc.options.keyUse.setDown(false));
                    // Shots run from tick 2 to use+60, inside the use+66 take; with every=8 they
                    // fall at 2, 10, 18 and so on, saved as unlock_002, unlock_010.
                    for (var k = 2; k <= use + 60; k += every)
                        shot(s, c + k, name + "%03d".formatted(k));
                });
    }

    @Override protected int takes(AutoTest s, int t) {
        // A 40-tick lead before the first take.
        t += 40;
        var side = rig(2.3, 140f, 10f, 0.5);
        var wide = clean(rig(3.3, 140f, 6f, 0.7), true);

        // 1. The opening from the side, GUI hidden.
        t = unlock(s, t, side, true, "unlock_", look ? 8 : 4);
        // ...then the same opening in first person.
        t = unlock(s, t, firstPerson(), false, "unlock_fp_", 8);

        // 2. The reveal for each tier, shot at fixed beats.
        for (var t0 : TIERS) t = take(
                s,
                t,
                RATE,
                empty(),
                0,
                preview(t0[0], t0[1]),
                wide,
                64,
                c -> {
                    // Files are named by tier and beat, for example rare_020.
                    for (var k : BEATS) shot(s, c + k, t0[0] + "_%03d".formatted(k));
                });

        // 3. The legendary reveal in first person.
        t = take(
                s,
                t,
                RATE,
                empty(),
                0,
                preview("legendary", "dravozo:uo_uo_seiryu"),
                clean(firstPerson(), false),
                64,
                c -> {
                    for (var k : new int[] {14, 26, 36, 39, 44, 54})
                        shot(s, c + k, "legendary_fp_%03d".formatted(k));
                });

        // ...and each tier's reveal as a clip.
        if (!look) for (var t0 : TIERS) t = take(
                s,
                t,
                RATE,
                empty(),
                0,
                preview(t0[0], t0[1]),
                wide,
                66,
                c -> s.add(c - 1, mc -> VfxCapture.clip(prefix + "clip_" + t0[0], 96, 2 / 3d)));
        // Cinematic quality check: the legendary reveal at Low, then back to Ultra.
        if (!look) {
            // Low is set at t, but the take starts at t+2, so the setting is in place before the
            // preview begins.
            s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
            t = take(
                    s,
                    t + 2,
                    RATE,
                    empty(),
                    0,
                    preview("legendary", "dravozo:uo_uo_seiryu"),
                    wide,
                    64,
                    c -> {
                        for (var k : new int[] {14, 26, 38, 44})
                            shot(s, c + k, "low_legendary_%03d".formatted(k));
                    });
            // Ultra is scheduled at the tick the Low take ends; the extra two ticks separate it
            // from anything that follows.
            s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
            t += 2;
        }
        return t;
    }
}
