package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Captures Draconic Thunderfall: a sequence of stills, a low-camera pair,
 * cave and first-person stills, a clip, a LOW/ULTRA still pair and FPS
 * measurements at ULTRA and HIGH.
 */
public final class ThunderfallCapture extends GpoCapture {
    /** Hold time passed to the thunderfall cast. */
    private static final int HOLD = 72;

    public ThunderfallCapture() {
        super("vfx_tf_");
    }

    private static Consumer<ServerPlayer> storm(int hold) {
        return p -> cast(p, "draconic_thunderfall", hold);
    }

    @Override
    protected int takes(AutoTest s, int t) {
        Consumer<Minecraft> wide = rig(19.0, 150f, 11f, 1.6);

        // A still every other tick over the first 100 ticks.
        t = take(s, t, 5, none(), 0, storm(HOLD), wide, 110, c -> {
            // Odd ticks only: 1, 3, …, 99, giving 50 stills. Three digits keep the names sorted.
            for (int k = 1; k <= 100; k += 2) shot(s, c + k, String.format("seq_%03d", k));
        });

        // Low camera with the dummy 30 blocks out.
        t = take(s, t, 5, p -> dummyTo(s, p, -30.0), 0, storm(HOLD),
                rig(9.0, 205f, -6f, 1.0), 90, c -> {
                    shot(s, c + 30, "01_storm_low");
                    shot(s, c + 60, "02_storm_low_peak");
                });

        // Cave on two ticks before the cave take, and off again before the first-person take.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        t = take(s, t + 2, 5, none(), 0, storm(HOLD), wide, 110, c -> {
            shot(s, c + 40, "03_cave_storm");
            shot(s, c + 81, "04_cave_release");
            shot(s, c + 100, "05_cave_after");
        });
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        t = take(s, t + 2, 5, none(), 0, storm(HOLD), firstPerson(), 100, c -> {
            shot(s, c + 30, "06_first_person_storm");
            shot(s, c + 81, "07_first_person_release");
        });

        // Clip of a shorter storm.
        t = take(s, t, 3, none(), 0, storm(40), rig(17.0, 160f, 15f, 1.0), 90, c -> clip(s, c - 1, 120));

        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, none(), 0, storm(HOLD), wide, 70, c ->
                shot(s, c + 50, "cmp_low_storm"));
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, none(), 0, storm(HOLD), wide, 70, c ->
                shot(s, c + 50, "cmp_ultra_storm"));
        // FPS measurement during the storm at ULTRA, then at HIGH.
        t = take(s, t, 20, none(), 0, storm(HOLD), wide, 110, c -> {
            // Measures ticks 30 to 74 after the cast, 44 ticks in all.
            s.add(c + 30, mc -> VfxCapture.fps("ULTRA thunderfall max strikes"));
            s.add(c + 74, mc -> VfxCapture.fpsEnd());
        });
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.HIGH));
        t = take(s, t + 2, 20, none(), 0, storm(HOLD), wide, 110, c -> {
            s.add(c + 30, mc -> VfxCapture.fps("HIGH thunderfall max strikes"));
            s.add(c + 74, mc -> VfxCapture.fpsEnd());
        });
        // Restores ULTRA after the HIGH pass. The extra two ticks let the switch land before the
        // next capture.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        return t + 2;
    }
}
