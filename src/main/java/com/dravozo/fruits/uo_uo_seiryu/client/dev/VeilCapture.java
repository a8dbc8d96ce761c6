package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Renders the Thunderclad Veil cast across wide, close-up, cave, first-person, clip,
 * quality-comparison and performance takes.
 */
public final class VeilCapture extends GpoCapture {
    public VeilCapture() { super("vfx_tv_"); }

    private static Consumer<ServerPlayer> veilCast() { return p -> cast(p, "thunderclad_veil", 1); }

    @Override
    protected int takes(AutoTest s, int t) {
        // A: anticipation -> release -> cocoon -> burst -> aura, wide
        Consumer<Minecraft> wide = rig(12, 150, 12, 0.6);
        // Shared by takes B and F, so the LOW/ULTRA comparison frames match B's close-up framing.
        Consumer<Minecraft> close = rig(7, 205, 6, 0.2);
        t = take(s, t, 5, none(), 0, veilCast(), wide, 70, c -> {
            shot(s, c + 5, "01_anticipation");
            shot(s, c + 11, "02_release");
            shot(s, c + 18, "03_cocoon");
            shot(s, c + 26, "04_burst");
            shot(s, c + 38, "05_aura");
            s.add(c + 44, mc -> s.server(mc, p -> command(p, "damage @s 1")));  // damage the player before the aura pulse shot
            shot(s, c + 45, "06_aura_pulse");
        });
        // B: close-up on the gather/cocoon
        t = take(s, t, 5, none(), 0, veilCast(), close, 50, c -> {
            shot(s, c + 6, "07_anticipation_close");
            shot(s, c + 18, "08_cocoon_close");
            shot(s, c + 26, "09_burst_close");
            shot(s, c + 45, "10_aura_close");
        });
        // C: inside a cave
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        // Begins two ticks after the cave is staged at t, and the cave is removed once this take
        // returns.
        t = take(s, t + 2, 5, none(), 0, veilCast(), wide, 50, c -> {
            shot(s, c + 18, "11_cave_cocoon");
            shot(s, c + 25, "12_cave_burst");
            shot(s, c + 45, "13_cave_aura");
        });
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        // D: first person
        t = take(s, t + 2, 5, none(), 0, veilCast(), firstPerson(), 50, c -> {
            shot(s, c + 6, "14_first_person_gather");
            shot(s, c + 18, "15_first_person_cocoon");
            shot(s, c + 45, "16_first_person_aura");
        });
        // E: camera animation clip
        t = take(s, t, 3, none(), 0, veilCast(), rig(10, 165, 10, 0.5), 90, c -> clip(s, c - 1, 120));
        // F: quality comparison — cocoon close-up at LOW and ULTRA
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        // Both comparison takes use the same rig and the same c + 18 offset, so only the quality
        // setting differs between the two frames.
        t = take(s, t + 2, 5, none(), 0, veilCast(), close, 40, c -> shot(s, c + 18, "cmp_low_cocoon"));
        // ULTRA stays set after F, so take G's performance reading runs at ULTRA without setting
        // it again.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, none(), 0, veilCast(), close, 40, c -> shot(s, c + 18, "cmp_ultra_cocoon"));
        // G: performance overlay at ULTRA
        t = take(s, t, 20, none(), 0, veilCast(), wide, 90, c -> {
            // Sampling starts two ticks into the take and ends at c + 80, a 78-tick window.
            s.add(c + 2, mc -> VfxCapture.fps("ULTRA veil cast + aura"));
            s.add(c + 80, mc -> VfxCapture.fpsEnd());
        });
        return t;
    }
}
