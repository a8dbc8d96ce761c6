package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.RushCinematic;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Stress capture: a held Draconic Thunderfall with repeated Rush finishers,
 * measured at ULTRA, HIGH, MEDIUM and LOW quality, then at ULTRA with
 * {@link CoreClientConfig#ADAPTIVE_LOAD} turned off.
 */
public final class StressCapture extends GpoCapture {
    public StressCapture() {
        super("vfx_st_");
    }

    /** Plays one Rush finisher at a fixed point in front of the origin. */
    private static void finisher(Minecraft mc, AutoTest s) {
        // Skips the finisher when there is no client level or player.
        if (mc.level == null || mc.player == null) return;
        // Fixed point at a block centre 10.5 blocks north of x 0, using the origin's height.
        Vec3 at = new Vec3(0.5, s.origin().getY(), -10.5);
        RushCinematic c = (RushCinematic) VfxDirector.play(SeiryuFx.RUSH,
                new VfxAnchor(-1, at), new VfxParams(at, new Vec3(0, 0, -1),
                        1f, mc.level.getGameTime(), 0));
        // The play result may be null, and then no finisher is drawn.
        if (c != null) c.finisher(mc.level, at, 3f);
    }

    /** One pass: a held storm under the given tier with an FPS measurement
     * and a closing screenshot named after the label. */
    private int pass(AutoTest s, int t, CoreClientConfig.CinematicQuality q,
                     String tag) {
        s.add(t, mc -> quality(q));
        Consumer<Minecraft> wide = rig(19.0, 150f, 11f, 1.6);
        return take(s, t + 2, 20, p -> veil(p, true), 45,
                p -> cast(p, "draconic_thunderfall", 72), wide, 110,
                c -> {
                    // Four finishers spread over the hold.
                    for (int k = 10; k <= 80; k += 20) {
                        s.add(c + k, mc -> finisher(mc, s));
                    }
                    // The FPS window runs from tick 20 to tick 74 after the cast.
                    s.add(c + 20, mc -> VfxCapture.fps(tag));
                    s.add(c + 74, mc -> VfxCapture.fpsEnd());
                    // Label lowercased with spaces replaced, e.g. "ULTRA governor off" ends in
                    // "ultra_governor_off".
                    s.add(c + 80, mc -> s.shot(mc, prefix +
                    tag.toLowerCase(Locale.ROOT).replace(' ', '_')));
                });
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // Same storm at each quality tier.
        t = pass(s, t, CoreClientConfig.CinematicQuality.ULTRA, "ULTRA stress");
        t = pass(s, t, CoreClientConfig.CinematicQuality.HIGH, "HIGH stress");
        t = pass(s, t, CoreClientConfig.CinematicQuality.MEDIUM, "MEDIUM stress");
        t = pass(s, t, CoreClientConfig.CinematicQuality.LOW, "LOW stress");
        // Adaptive load off for one ULTRA pass, then restored.
        s.add(t, mc -> CoreClientConfig.ADAPTIVE_LOAD.set(false));
        t = pass(s, t, CoreClientConfig.CinematicQuality.ULTRA,
                "ULTRA governor off");
        // Restores adaptive load and ULTRA, so the capture always ends in that state.
        s.add(t, mc -> CoreClientConfig.ADAPTIVE_LOAD.set(true));
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        // The extra two ticks let the restores land before anything scheduled after this capture.
        return t + 2;
    }
}
