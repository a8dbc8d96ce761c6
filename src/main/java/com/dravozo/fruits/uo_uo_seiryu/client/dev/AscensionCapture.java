/*
 * Records a set of takes of one Draconic Ascension cast, each started through GpoCapture's take
 * helper. takes threads a running tick t through every step, and each take returns the tick the
 * next step starts from. The takes cover a 40-frame sequence, side and front stills, a cave run,
 * first person, a clip, a low-versus-ultra comparison and an FPS sample.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Capture rig for Draconic Ascension.
 */
public final class AscensionCapture extends GpoCapture {
    public AscensionCapture() { super("vfx_da_"); }

    /**
     * Each take recasts the ability through this fresh consumer, so every take starts from its own
     * cast.
     */
    private static Consumer<ServerPlayer> dive() { return p -> cast(p, "draconic_ascension", 1); }

    /**
     * Returns the final tick, so the caller can schedule later scripts after the last take.
     */
    @Override protected int takes(AutoTest s, int t) {
        Consumer<Minecraft> side = rig(10, 196, 14, 0.8);
        Consumer<Minecraft> front = rig(15, 112, 10, 1.0);
        // frame-by-frame sequence of the whole cast
        t = take(s, t, 5, none(), 0, dive(), side, 50, c -> {
            // One frame per tick for 40 ticks after c, named seq_01 to seq_40 by the two-digit
            // format.
            for (int k = 1; k <= 40; k++) shot(s, c + k, String.format("seq_%02d", k));
        });
        t = take(s, t, 5, none(), 0, dive(), front, 50, c -> {
            shot(s, c + 6,  "01_anticipation");
            shot(s, c + 16, "02_launch_side");
            shot(s, c + 25, "03_impact_side");
            shot(s, c + 34, "04_after_side");
        });
        // the same cast inside a cave
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        t = take(s, t + 2, 5, none(), 0, dive(), front, 50, c -> {
            shot(s, c + 16, "05_cave_launch");
            shot(s, c + 25, "06_cave_impact");
        });
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        // first person
        t = take(s, t + 2, 5, none(), 0, dive(), firstPerson(), 50, c -> {
            shot(s, c + 6,  "07_first_person_anticipation");
            shot(s, c + 25, "08_first_person_impact");
        });
        t = take(s, t, 3, none(), 0, dive(), rig(13, 150, 12, 0.8), 90, c -> clip(s, c - 1, 120));
        // low vs ultra quality comparison
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, none(), 0, dive(), front, 40, c -> shot(s, c + 25, "cmp_low_impact"));
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, none(), 0, dive(), front, 40, c -> shot(s, c + 25, "cmp_ultra_impact"));
        // frame-rate measurement at ULTRA
        t = take(s, t, 20, none(), 0, dive(), front, 60, c -> {
            s.add(c, mc -> VfxCapture.fps("ULTRA ascension"));
            s.add(c + 50, mc -> VfxCapture.fpsEnd());
        });
        return t;
    }
}
