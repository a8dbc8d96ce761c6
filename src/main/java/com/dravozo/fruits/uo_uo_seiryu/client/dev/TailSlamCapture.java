package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Captures the draconic tail slam against a near dummy: a sequence of stills,
 * side, cave and first-person stills, a clip, a LOW/ULTRA still pair and an
 * ULTRA FPS measurement.
 */
public final class TailSlamCapture extends GpoCapture {
    public TailSlamCapture() {
        super("vfx_ts_");
    }

    /** Casts the draconic tail slam. */
    private static Consumer<ServerPlayer> sweep() {
        // Builds a new cast action on each call; each take gets its own instance.
        return p -> cast(p, "draconic_tail_slam", 1);
    }

    @Override
    protected int takes(AutoTest s, int t) {
        Consumer<ServerPlayer> near = p -> dummyTo(s, p, -6.5);
        Consumer<Minecraft> above = rig(11.0, 196f, 34f, 0.6);
        Consumer<Minecraft> side = rig(10.0, 120f, 12f, 0.4);

        // One still per tick for the first 24 ticks.
        t = take(s, t, 5, near, 0, sweep(), above, 30, c -> {
            // Starts at tick 1, giving 24 stills, seq_01 to seq_24.
            for (int k = 1; k <= 24; k++) shot(s, c + k, String.format("seq_%02d", k));
        });
        t = take(s, t, 5, near, 0, sweep(), side, 30, c -> {
            shot(s, c + 6, "01_sweep_side");
            shot(s, c + 9, "02_sweep_end_side");
        });

        // Cave on two ticks before the cave take; it is turned off again before the first-person
        // take.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        t = take(s, t + 2, 5, near, 0, sweep(), above, 30, c ->
                shot(s, c + 7, "03_cave_sweep"));
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        t = take(s, t + 2, 5, near, 0, sweep(), firstPerson(), 30, c ->
                shot(s, c + 7, "04_first_person_sweep"));

        // Clip starting one tick before the cast.
        t = take(s, t, 3, near, 0, sweep(), rig(11.0, 170f, 25f, 0.6), 90, c -> clip(s, c - 1, 120));

        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, near, 0, sweep(), above, 30, c ->
                shot(s, c + 7, "cmp_low_sweep"));
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, near, 0, sweep(), above, 30, c ->
                shot(s, c + 7, "cmp_ultra_sweep"));
        t = take(s, t, 20, near, 0, sweep(), side, 40, c -> {
            s.add(c, mc -> VfxCapture.fps("ULTRA tail slam"));
            // The FPS window covers the first 30 ticks of the 40-tick take.
            s.add(c + 30, mc -> VfxCapture.fpsEnd());
        });
        return t;
    }
}
