/*
 * Records a set of takes of one Draconic Cataclysm cast through GpoCapture's take helper, each
 * returning the tick the next step starts from. Front and high rigs frame a 50-frame sequence and
 * stills. Further takes repeat the slam with the veil active, inside a cave and in first person,
 * then add a clip, a low-versus-ultra comparison and a 70-tick FPS sample.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Capture rig for Draconic Cataclysm. */
public final class CataclysmCapture extends GpoCapture {
    public CataclysmCapture() { super("vfx_dc_"); }
    /**
     * Every take casts the ability through a new consumer, so each shot sequence begins at its own
     * cast.
     */
    private static Consumer<ServerPlayer> slam() { return p -> cast(p, "draconic_cataclysm", 1); }

    @Override protected int takes(AutoTest s, int t) {
        Consumer<Minecraft> front = rig(22, 150, 10, 1.5);
        Consumer<Minecraft> high = rig(12, 205, 8, 0.8);
        t = take(s, t, 5, none(), 0, slam(), front, 60, c -> {
            // 50 consecutive frames, seq_01 to seq_50, one per tick after c.
            for (int k = 1; k <= 50; k++) shot(s, c + k, String.format("seq_%02d", k));
        });
        t = take(s, t, 5, none(), 0, slam(), high, 60, c -> {
            shot(s, c + 6,  "01_crouch_close");
            shot(s, c + 26, "02_telegraph_close");
            shot(s, c + 34, "03_impact_close");
            shot(s, c + 50, "04_after_close");
        });
        // Here the player is set up with veil(p, true) before the slam, unlike the other takes,
        // which use none().
        t = take(s, t, 5, p -> veil(p, true), 45, slam(), front, 60, c -> {
            // the same slam with the veil active
            shot(s, c + 26, "05_veil_telegraph");
            shot(s, c + 34, "06_veil_impact");
            shot(s, c + 36, "07_veil_impact_late");
        });
        // The cave is on from t and the take starts two ticks later; it is switched off again
        // right after the take.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        t = take(s, t + 2, 5, none(), 0, slam(), front, 60, c -> {
            shot(s, c + 26, "08_cave_telegraph");
            shot(s, c + 34, "09_cave_impact");
        });
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        t = take(s, t + 2, 5, none(), 0, slam(), firstPerson(), 60, c -> {
            shot(s, c + 20, "10_first_person_hang");
            shot(s, c + 34, "11_first_person_impact");
        });
        t = take(s, t, 3, none(), 0, slam(), rig(20, 160, 10, 1.5), 90, c -> clip(s, c - 1, 120));
        // Both comparison shots use offset c + 34, the same one as the earlier impact stills, so
        // quality is the only thing that differs.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, none(), 0, slam(), front, 50, c -> shot(s, c + 34, "cmp_low_impact"));
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, none(), 0, slam(), front, 50, c -> shot(s, c + 34, "cmp_ultra_impact"));
        // FPS is measured from c to c + 70 inside the 80-tick take.
        t = take(s, t, 20, none(), 0, slam(), front, 80, c -> {
            s.add(c, mc -> VfxCapture.fps("ULTRA cataclysm"));
            s.add(c + 70, mc -> VfxCapture.fpsEnd());
        });
        return t;
    }
}
