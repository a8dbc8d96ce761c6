/*
 * Schedules an automated capture run for one form stage by building its technique list and
 * appending each technique's takes to the AutoTest timeline. The tick cursor `t` is threaded
 * through every call: each `take` or `technique` call returns the tick where the next one may
 * start, so the techniques play one after another. Techniques with a cave camera go through
 * `technique`, which does cave and first-person takes. Techniques without one go through
 * `dragonTechnique`. Both switch cinematic quality to LOW for one comparison take and back to
 * ULTRA, so each technique ends at ULTRA quality.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.rules.Mastery;
import com.dravozo.registry.DFAttachments;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Captures the techniques of one form stage ("human", "dragon", anything else
 * is hybrid): sequence stills, cave and first-person stills where a cave rig
 * exists, normal and slow clips, a LOW/ULTRA still pair and an ULTRA FPS
 * measurement. When {@code only} is set, just the technique with that prefix
 * is captured.
 */
public final class StageCapture extends GpoCapture {
    /**
     * Stage key passed to the constructor; it selects both the form and the technique list, and is
     * compared with exact string equality.
     */
    private final String stage;
    /**
     * Technique prefix filter; when null every technique is captured, otherwise only the one whose
     * `pre` equals it exactly.
     */
    @Nullable
    private final String only;

    public StageCapture(String stage, @Nullable String only) {
        super("vfx_hb_");
        this.stage = stage;
        this.only = only;
    }

    @Override
    protected String form() {
        // Any stage string other than the two exact matches maps to the hybrid form, so "hybrid"
        // and any unrecognised value behave alike.
        return switch (stage) {
            case "human" -> "human";
            case "dragon" -> "dragon";
            default -> "hybrid";
        };
    }

    /** One technique to capture.
     * @param seq      last tick of the sequence stills
     * @param step     tick interval between sequence stills
     * @param peak     tick after the cast of the peak stills
     * @param clipFrom tick after the cast where the normal-speed clip starts */
    private static record Tech(String pre, String label,
                               Consumer<ServerPlayer> prep,
                               Consumer<ServerPlayer> cast,
                               Consumer<Minecraft> main,
                               @Nullable Consumer<Minecraft> cave,
                               int length, int seq, int step,
                               int peak, int clipFrom, int slowFrom,
                               int sweepFrom, int sweepTicks, int prepTicks,
                               int again, float pitch) {
        // Short form with default prepTicks/again/pitch.
        Tech(String pre, String label, Consumer<ServerPlayer> prep,
                Consumer<ServerPlayer> cast, Consumer<Minecraft> main,
                @Nullable Consumer<Minecraft> cave, int length, int seq,
                int step, int peak, int clipFrom, int slowFrom,
                int sweepFrom, int sweepTicks) {
            // The defaults mean no preparation wait, no repeat cast (`again` of -1 fails the
            // `again() >= 0` check), and a pitch of 26 when a sweep is configured, else 8. For
            // example, hybrid bolo breath has sweepTicks 30, so its sweeps run at pitch 26.
            this(pre, label, prep, cast, main, cave, length, seq, step, peak,
                    clipFrom, slowFrom, sweepFrom, sweepTicks,
                    0, -1, sweepTicks > 0 ? 26f : 8f);
        }
    }

    /** Switches the player into the form, clears cooldowns, fills energy and
     * faces south at the given pitch. */
    private static Consumer<ServerPlayer> into(String form, float pitch) {
        // Delegates with a lift of 0, so the player stays at its current height.
        return into(form, pitch, 0.0);
    }

    private static Consumer<ServerPlayer> into(String form, float pitch,
                                               double lift) {
        // The form request comes first, and the cooldowns and energy are reset after it, so a form
        // change cannot leave a technique blocked before the cast.
        return p -> {
            FormManager.request(p, form, FormManager.Reason.COMMAND);
            PlayerFruitData d = DFAttachments.data(p);
            d.clearCooldowns();
            d.setEnergy(Mastery.maxEnergy(d));
            // `lift` is added to the current Y. Dragon techniques raise the player 8 to 16 blocks.
            p.teleportTo(p.serverLevel(), p.getX(), p.getY() + lift,
                    p.getZ(), 180f, pitch);
        };
    }

    /** Schedules one screenshot named pre + tag at the given tick. */
    private void still(AutoTest s, int t, String pre, String tag) {
        // The screenshot is taken when tick t runs, not when it is scheduled; `pre` is the
        // technique's prefix, so stills of different techniques do not share names.
        s.add(t, mc -> s.shot(mc, pre + tag));
    }

    private static Consumer<ServerPlayer> look(float pitch) {
        // Keeps the position and sets yaw to 180 and the given pitch, as the `into` helper does
        // but without changing form or resetting cooldowns and energy.
        return p -> p.teleportTo(p.serverLevel(), p.getX(), p.getY(),
                p.getZ(), 180f, pitch);
    }

    /** Swings the player's yaw ±28° around south over one full sine period,
     * one step per tick. */
    private static void sweep(AutoTest s, int c, int ticks, float pitch) {
        // Schedules ticks + 1 camera steps, from c to c + ticks inclusive. Callers only call it
        // when ticks > 0, which avoids dividing by zero below.
        for (int k = 0; k <= ticks; k++) {
            // At k = 0 and k = ticks the yaw is 180. At a quarter period it peaks at 208, and at
            // three quarters it drops to 152.
            float yaw = 180f
                    + 28f * Mth.sin((float) k / ticks * 6.2831855f);
            // `yaw` is a fresh local in each loop pass, so each scheduled lambda keeps its own
            // angle.
            s.add(c + k, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(),
                    p.getX(), p.getY(), p.getZ(), yaw, pitch)));
        }
    }

    /**
     * The list order is the capture order. `s` is needed here only so the dummy-placing steps can
     * be built.
     */
    private List<Tech> techniques(AutoTest s) {
        Consumer<ServerPlayer> none = none();
        // Each human technique has a cave camera, so all of them take the full path in
        // `technique`.
        if (stage.equals("human")) {
            // Moves the dummy 6.5 blocks out. A clipFrom and slowFrom of -2 start the clips two
            // ticks before the cast offset.
            Consumer<ServerPlayer> near = p -> dummyTo(s, p, -6.5);
            return List.of(
                    new Tech("vfx_hb_", "raimei hakke", near,
                            p -> cast(p, "thunder_bagua", 1),
                            rig(6.5, 140f, 12f, 0.4),
                            rig(7.0, 200f, 22f, 0.4),
                            34, 22, 1, 9, -2, -2, 0, 0),
                    new Tech("vfx_hbr_", "bolo breath", none,
                            p -> cast(p, "blast_breath", 30),
                            rig(6.5, 120f, 8f, 0.4),
                            rig(7.0, 210f, 14f, 0.4),
                            50, 40, 1, 32, 18, 18, 0, 0),
                    new Tech("vfx_hfc_", "flame cloud", none,
                            p -> cast(p, "flame_cloud", 1),
                            rig(11.0, 155f, 24f, 0.4),
                            rig(9.0, 205f, 22f, 0.4),
                            60, 30, 1, 5, -2, -2, 0, 0),
                    new Tech("vfx_hdd_", "dragon dash", look(-3f),
                            p -> cast(p, "dragon_dash", 1),
                            rig(11.0, 120f, 14f, 0.6),
                            rig(8.0, 205f, 18f, 0.6),
                            36, 24, 1, 4, -2, -2, 0, 0));
        }
        // Each dragon technique passes null for the cave camera, so all of them use
        // `dragonTechnique` and get a 20- or 40-tick `prepTicks` wait.
        if (stage.equals("dragon")) {
            // Each dragon entry gives every field, so the short constructor's defaults do not
            // apply.
            String d = "dragon";
            // The three camera rigs are built once and shared by several techniques.
            Consumer<Minecraft> wide = rig(22.0, 150f, 20f, 2.0);
            Consumer<Minecraft> side = rig(20.0, 115f, 12f, 2.0);
            Consumer<Minecraft> high = rig(32.0, 165f, 30f, 2.0);
            // Tail whip has `again` 18, which re-casts 18 ticks after the first cast in every
            // take. The transformation preps in hybrid form because its cast is the change into
            // the dragon.
            return List.of(
                    new Tech("vfx_dbr_", "dragon bolo breath",
                            into(d, 30f, 16.0),
                            p -> cast(p, "blast_breath", 30), side, null,
                            160, 156, 6, 70, 28, 34, 34, 110, 20, -1, 30f),
                    new Tech("vfx_dbb_", "dragon bolo barrage",
                            into(d, 35f, 14.0),
                            p -> cast(p, "bolo_breath", 30), high, null,
                            130, 124, 4, 72, 40, 58, 0, 0, 20, -1, 22f),
                    new Tech("vfx_dtw_", "dragon twister",
                            into(d, 8f, 12.0), p -> cast(p, "dragon_twister", 80), wide, null,
                            110, 104, 4, 40, -2, 66, 0, 0, 20, -1, 8f),
                    new Tech("vfx_dtl_", "tail whip and coil crush",
                            into(d, 8f, 8.0), p -> cast(p, "tail_whip", 1), wide, null,
                            110, 104, 4, 12, -2, 0, 0, 0, 20, 18, 8f),
                    new Tech("vfx_dro_", "dragon roar", into(d, 12f, 8.0),
                            p -> cast(p, "roar", 1), side, null,
                            40, 30, 1, 10, -2, 2, 0, 0, 20, -1, 8f),
                    new Tech("vfx_dst_", "thunder cloud storm",
                            into(d, 8f, 10.0), p -> cast(p, "thunder_storm", 1),
                            rig(36.0, 140f, 4f, 2.0), null,
                            170, 168, 6, 46, 10, 40, 0, 0, 20, -1, 8f),
                    new Tech("vfx_dtf_", "transformation to the dragon",
                            into("hybrid", 8f), p -> cast(p, "transform_dragon", 1), wide, null,
                            110, 105, 3, 52, 20, 42, 0, 0, 40, -1, 8f));
        }
        // Hybrid is the fallback list for every stage that is not human or dragon.
        Consumer<ServerPlayer> mid = p -> dummyTo(s, p, -8.5);
        // Pitch 26 matches the short constructor's sweep default, because hybrid bolo breath is
        // the one entry here with a sweep.
        Consumer<ServerPlayer> down = look(26f);
        // Both hybrid entries have cave cameras, so both run through `technique`.
        return List.of(
                new Tech("vfx_yb_", "hybrid raimei hakke", mid,
                        p -> cast(p, "thunder_bagua", 1),
                        rig(12.0, 145f, 14f, 0.4),
                        rig(12.0, 200f, 24f, 0.4),
                        40, 26, 1, 10, -2, 2, 0, 0),
                new Tech("vfx_ybr_", "hybrid bolo breath", down,
                        p -> cast(p, "blast_breath", 30),
                        rig(10.0, 125f, 14f, 0.4),
                        rig(11.0, 215f, 20f, 0.4),
                        72, 68, 2, 44, 16, 30, 32, 30));
    }

    /**
     * Returns the tick at which the next technique may start.
     */
    private int technique(AutoTest s, int t, Tech x) {
        // A filtered-out technique returns `t` unchanged, so it uses no time on the timeline.
        if (only != null && !only.equals(x.pre())) return t;
        // Techniques without a cave camera cannot do the cave or first-person takes, so they take
        // the shorter path.
        if (x.cave() == null) {
            return dragonTechnique(s, t, x);
        }
        // Both values are copied into locals for use in the beat lambdas below.
        String pre = x.pre();
        float pitch = x.pitch();

        // Sequence stills, then cave and first-person stills, each take with
        // the optional yaw sweep.
        t = take(s, t, 5, x.prep(), 0, x.cast(), x.main(), x.length(), c -> {
            // Stills run from offset 0 to `seq` in steps of `step`. Raimei hakke (seq 22, step 1)
            // gives 23 stills, named seq_00 to seq_22.
            for (int k = 0; k <= x.seq(); k += x.step()) {
                // Two-digit names are enough here because these seq values stay below 100. The
                // dragon path uses three digits.
                still(s, c + k, pre, String.format("seq_%02d", k));
            }
            // The same sweep is repeated in every take so the camera motion matches across takes.
            if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
        });
        // The cave is switched on at `t`, and the take starts two ticks later so the switch
        // applies first.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, true)));
        t = take(s, t + 2, 5, x.prep(), 0, x.cast(), x.cave(), x.length(),
                c -> {
                    // The peak still and the still three ticks after it share one cave take.
                    still(s, c + x.peak(), pre, "02_cave_peak");
                    still(s, c + x.peak() + 3, pre, "03_cave_after");
                    if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
                });
        // The cave is switched off after the cave take, so the first-person and later takes happen
        // outside it.
        s.add(t, mc -> s.server(mc, p -> cave(s, p, false)));
        t = take(s, t + 2, 5, x.prep(), 0, x.cast(), firstPerson(), x.length(),
                c -> {
                    still(s, c + x.peak(), pre, "04_first_person");
                    if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
                });
        // Normal-speed and slow-motion clips, one take each.
        t = take(s, t, 3, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> {
                    // A clipFrom of -2 starts the clip two ticks before the cast offset `c`.
                    s.add(c + x.clipFrom(), mc -> VfxCapture.clip(
                            pre + "clip", 90, 1.0 / 1.5));
                    if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
                });
        // The slow clip runs in its own take, which lets it start at `slowFrom` instead of
        // `clipFrom`.
        t = take(s, t, 3, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> {
                    s.add(c + x.slowFrom(), mc -> VfxCapture.clip(
                            pre + "slow", 120, 1.0 / 3.0));
                    if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
                });
        // Same moment under LOW and ULTRA.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, x.prep(), 0, x.cast(), x.main(), x.length(),
                c -> still(s, c + x.peak(), pre, "cmp_low_peak"));
        // This also leaves ULTRA active for the FPS take and for the next technique.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 5, x.prep(), 0, x.cast(), x.main(), x.length(),
                c -> still(s, c + x.peak(), pre, "cmp_ultra_peak"));
        // ULTRA FPS measurement over the technique's length.
        t = take(s, t, 20, x.prep(), 0, x.cast(), x.main(), x.length() + 20,
                c -> {
                    s.add(c, mc -> VfxCapture.fps("ULTRA " + x.label()));
                    s.add(c + x.length(), mc -> VfxCapture.fpsEnd());
                    if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), pitch);
                });
        return t;
    }

    /** Path for techniques without a cave rig: sequence stills, normal and
     * slow clips, a LOW still and an ULTRA FPS measurement. */
    private int dragonTechnique(AutoTest s, int t, Tech x) {
        // Unlike `technique`, every take here passes `prepTicks` to `take`.
        String pre = x.pre();
        // Per-take extras re-scheduled on every take: the sweep overlay
        // and the optional repeated cast.
        CaptureStage.Beats extras = c -> {
            if (x.sweepTicks() > 0) sweep(s, c + x.sweepFrom(), x.sweepTicks(), x.pitch());
            // A negative `again` means no second cast.
            if (x.again() >= 0) s.add(c + x.again(), mc -> s.server(mc, x.cast()));
        };
        t = take(s, t, 5, x.prep(), x.prepTicks(), x.cast(), x.main(), x.length(),
                c -> {
                    for (int k = 0; k <= x.seq(); k += x.step()) {
                        // Three digits, because dragon seq values reach 168.
                        still(s, c + k, pre, String.format("seq_%03d", k));
                    }
                    extras.add(c);
                });
        // Dragon entries with clipFrom -2 begin the clip two ticks before the cast.
        t = take(s, t, 3, x.prep(), x.prepTicks(), x.cast(), x.main(), x.length() + 40,
                c -> {
                    s.add(c + x.clipFrom(), mc -> VfxCapture.clip(
                            pre + "clip", 90, 1.0 / 1.5));
                    extras.add(c);
                });
        // Slow-motion clip.
        t = take(s, t, 3, x.prep(), x.prepTicks(), x.cast(), x.main(), x.length() + 40,
                c -> {
                    s.add(c + x.slowFrom(), mc -> VfxCapture.clip(
                            pre + "slow", 120, 1.0 / 3.0));
                    extras.add(c);
                });
        // There is no ULTRA still in this path. The ULTRA switch below leads straight into the FPS
        // take.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, x.prep(), x.prepTicks(), x.cast(), x.main(), x.length(),
                c -> {
                    still(s, c + x.peak(), pre, "cmp_low_peak");
                    extras.add(c);
                });
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 20, x.prep(), x.prepTicks(), x.cast(), x.main(), x.length() + 20,
                c -> {
                    s.add(c, mc -> VfxCapture.fps("ULTRA " + x.label()));
                    s.add(c + x.length(), mc -> VfxCapture.fpsEnd());
                    extras.add(c);
                });
        return t;
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // Builds the list for the current stage and runs it in order, with each technique starting
        // where the previous one ended.
        for (Tech x : techniques(s)) {
            t = technique(s, t, x);
        }
        return t;
    }
}
