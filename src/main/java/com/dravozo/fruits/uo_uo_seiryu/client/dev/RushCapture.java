/*
 * Schedules the Thunderclaw Rush takes on an AutoTest through the take helper that comes down from
 * CaptureStage. Each call gets a setup step, a settle delay, the rush cast, a camera, a length and
 * a callback for stills, and it returns the tick where the next take starts. veiled raises the
 * Veil as a one-tick cast before the rush, and GpoCapture's onReset hook drops the Veil again. The
 * cave and the quality tier are changed at one take's returned tick, then undone after the next
 * take.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Capture stage for Thunderclaw Rush under the Veil: side and behind
 * stills, a cave take, a take without the Veil, first person, a clip,
 * a LOW/ULTRA comparison and a frame-rate run.
 */
public final class RushCapture extends GpoCapture {

    public RushCapture() {
        super("vfx_tr_");
    }

    /**
     * Casts the rush held for one tick, wrapped as a consumer so take can run it on the server
     * player.
     */
    private static Consumer<ServerPlayer> rush() {
        return player -> cast(player, "thunderclaw_rush", 1);
    }

    /**
     * The Veil is raised as a one-tick cast of thunderclad_veil.
     */
    private static Consumer<ServerPlayer> veiled() {
        return player -> veil(player, true);
    }

    /** Ticks the Veil settles before the rush is cast. */
    private static final int VEIL_SETTLE = 45;

    @Override
    protected int takes(AutoTest test, int start) {
        // Two framings reused across takes: a wide side view and a closer view from behind.
        Consumer<Minecraft> side = rig(13, 118f, 12f, 0.4);
        Consumer<Minecraft> behind = rig(8.5, 196f, 11f, 0.7);

        // 1. Side: anticipation through the end of the rush.
        int t = take(test, start, 5, veiled(), VEIL_SETTLE,
                rush(), side, 60, c -> {
                    // Offsets count from the cast tick, covering the dash, three hits, the
                    // finisher and the end by c+47.
                    shot(test, c + 3, "01_anticipation");
                    shot(test, c + 7, "02_dash");
                    shot(test, c + 11, "03_hit1");
                    shot(test, c + 17, "04_hit2");
                    shot(test, c + 23, "05_hit3");
                    shot(test, c + 31, "06_finisher");
                    shot(test, c + 47, "07_end");
                });
        // 2. Behind: 40 consecutive ticks through the strike window.
        t = take(test, t, 5, veiled(), VEIL_SETTLE, rush(), behind, 60, c -> {
            // Takes 40 stills on every tick from c+1 to c+40, named seq_01 to seq_40 by the
            // two-digit format.
            for (int f = 1; f <= 40; f++) {
                shot(test, c + f, String.format("seq_%02d", f));
            }
        });
        // 3. Cave.
        test.add(t, mc -> test.server(mc, player -> cave(test, player, true)));
        // The cave is built at t and this take starts two ticks later, so the enclosure is in
        // place before the reset.
        t = take(test, t + 2, 5, veiled(), VEIL_SETTLE, rush(), side, 50, c -> {
            shot(test, c + 17, "18_cave_hit2");
            shot(test, c + 31, "19_cave_finisher");
            shot(test, c + 45, "20_cave_end");
        });
        // Removes the cave once the cave take has ended.
        test.add(t, mc -> test.server(mc, player -> cave(test, player, false)));

        // 4. Without the Veil.
        t = take(test, t + 2, 5, none(), 0, rush(), behind, 40, c -> {
            // The take has no Veil setup and no settle delay, so the rush fires straight away.
            shot(test, c + 7, "21_fire_dash");
            shot(test, c + 11, "22_fire_hit1");
            shot(test, c + 17, "23_fire_hit2");
            shot(test, c + 23, "24_fire_hit3");
        });

        // 5. First person.
        t = take(test, t, 5, veiled(), VEIL_SETTLE, rush(), firstPerson(), 50, c -> {
            shot(test, c + 2, "25_first_person_anticipation");
            shot(test, c + 7, "26_first_person_dash");
            shot(test, c + 17, "27_first_person_hit2");
            shot(test, c + 31, "28_first_person_finisher");
        });

        // 6. Clip.
        t = take(test, t, 3, veiled(), VEIL_SETTLE, rush(), rig(11, 150f, 12f, 0.5), 90, c ->
                clip(test, c - 1, 120));

        // 7. LOW and ULTRA comparison.
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        // LOW is set two ticks before the take, and its finisher still matches the ULTRA one at
        // c+31.
        t = take(test, t + 2, 5, veiled(), VEIL_SETTLE, rush(), side, 40, c ->
                shot(test, c + 31, "cmp_low_finisher"));
        test.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(test, t + 2, 5, veiled(), VEIL_SETTLE, rush(), side, 40, c ->
                shot(test, c + 31, "cmp_ultra_finisher"));

        // 8. Frame-rate run.
        t = take(test, t, 20, veiled(), VEIL_SETTLE, rush(), side, 60, c -> {
            // Measures frame rate over 50 ticks at a tick rate of 20, with the Veil up.
            test.add(c, mc -> VfxCapture.fps("ULTRA rush + finisher + veil aura"));
            test.add(c + 50, mc -> VfxCapture.fpsEnd());
        });

        // Returns the end tick of the frame-rate take as the next free tick.
        return t;
    }
}
