package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.form.FormManager;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * Transformation progression: hybrid morph, a visual sequence pass, cave/first-person/
 * low-quality cuts, and an ULTRA transformation profile with a performance check.
 */
public final class TransformCapture extends GpoCapture {
    public TransformCapture() { super("vfx_tx_"); }

    /**
     * Every take here passes this before transform(), so each morph is cast on a reverted player.
     */
    private static Consumer<ServerPlayer> human()    { return p -> FormManager.revert(p, FormManager.Reason.COMMAND); }
    private static Consumer<ServerPlayer> transform() { return p -> cast(p, "transform_hybrid", 1); }

    @Override
    protected int takes(AutoTest s, int t) {
        Consumer<Minecraft> front = rig(7.5, 0, 6, 0.4);
        Consumer<Minecraft> wide  = rig(12, 150, 10, 0.6);

        // sequence shots during the morph
        t = take(s, t, 5, human(), 30, transform(), front, 80, c -> {
            // One shot per tick for 70 ticks, seq_01 to seq_70. The two-digit padding keeps the
            // names sorting in tick order, which stops working if k passes 99.
            for (int k = 1; k <= 70; k++) shot(s, c + k, String.format("seq_%02d", k));
        });
        // cave / interior lighting — stage a cave, then cut in to the transform
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        // Starts two ticks after the cave is staged at t rather than on the same tick.
        t = take(s, t + 2, 5, human(), 30, transform(), wide, 80, c -> {
            for (int k = 10; k <= 60; k += 10) shot(s, c + k, String.format("cave_%02d", k));
        });
        // The cave is removed when the take ends, two ticks before the first-person take begins.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        // first person transition
        t = take(s, t + 2, 5, human(), 30, transform(), firstPerson(), 80, c -> {
            for (int k = 10; k <= 60; k += 10) shot(s, c + k, String.format("first_person_%02d", k));
        });
        // camera animation clip
        t = take(s, t, 3, human(), 30, transform(), rig(9, 20, 6, 0.4), 90, c -> clip(s, c - 1, 120));
        // lower-quality rendering profile
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, human(), 30, transform(), wide, 80, c -> {
            for (int k = 10; k <= 60; k += 10) shot(s, c + k, String.format("low_%02d", k));
        });
        // ULTRA transformation profile + perf overlay
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        // There is no quality call here because the ULTRA setting just above stays in effect. The
        // overlay samples 80 ticks, from c to c + 80.
        t = take(s, t, 20, human(), 30, transform(), wide, 90, c -> {
            s.add(c, mc -> VfxCapture.fps("ULTRA transformation"));
            s.add(c + 80, mc -> VfxCapture.fpsEnd());
        });
        return t;
    }
}
