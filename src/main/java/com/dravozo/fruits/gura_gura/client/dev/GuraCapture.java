package com.dravozo.fruits.gura_gura.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.registry.DFAttachments;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * The Gura Gura showcase — every technique in turn, as sequence stills, clips and comparisons. With
 * {@code baseline} only the sequence stills are taken; {@code only} limits the run to techniques
 * whose prefix it contains.
 *
 * <p>Each effect is also taken at {@code CinematicQuality.LOW} for comparison. An ULTRA take with an
 * fps measurement is last of every technique, and the setting is left at ULTRA afterwards.
 */
public final class GuraCapture extends CaptureStage {

    /**
     * When set, only the sequence take of each technique is made, and every comparison take is
     * skipped.
     */
    private final boolean baseline;
    @Nullable private final String only;

    public GuraCapture(boolean baseline, @Nullable String only) {
        super("vfx_g_");
        this.baseline = baseline;
        this.only = only;
    }

    @Override
    protected ResourceLocation fruit() {
        return GuraGura.ID;
    }

    @Override
    protected void setup(ServerPlayer player) {
        DFAttachments.data(player).setMastery(10);
        command(player, "item replace entity @s weapon.mainhand with dravozo:bisento");
    }

    @Override
    protected void onReset(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        data.clearCooldowns();
        data.setEnergy(Mastery.maxEnergy(data));
        AbilityManager.stopToggle(player, GuraAbilities.SHINDO);
    }

    private static Consumer<ServerPlayer> cast(String ability, int holdTicks) {
        return p -> castAbility(p, "dravozo:gura_gura/" + ability, holdTicks);
    }

    /** Floods a pool ahead of the stage — two layers of water over a layer of sand — for the
     *  tsunami take. */
    private static void pool(AutoTest s, ServerPlayer player) {
        // Only the height follows the stage origin; x and z are world coordinates, so the pool is
        // fixed at 33 by 37 columns, 3663 blocks in all.
        ServerLevel level = player.serverLevel();
        int ground = s.origin().getY();
        for (int x = -16; x <= 16; x++) {
            for (int z = -44; z <= -8; z++) {
                for (int depth = 1; depth <= 3; depth++) {
                    // Depths 1 and 2 become water and depth 3 sand. Flag 2 sends each change to
                    // clients without neighbour updates.
                    level.setBlock(new BlockPos(x, ground - depth,
                            z), depth == 3 ? Blocks.SAND.defaultBlockState() : Blocks.WATER.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Schedules a screenshot at tick t, named by the technique prefix plus the still name.
     */
    private void still(AutoTest s, int t, String pre, String name) {
        s.add(t, mc -> s.shot(mc, pre + name));
    }

    /** One technique's showing: its file prefix, label, setup, cast, camera, take length, sequence
     *  span and stride, peak tick, clip and slow-clip start ticks, whether a first-person take is
     *  made, and any extra beats to run in every take. */
    private record Tech(String pre, String label, Consumer<ServerPlayer> prep, Consumer<ServerPlayer> cast,
            Consumer<Minecraft> main, int length, int seq, int step, int peak, int clipFrom, int slowFrom, boolean firstPerson, @Nullable Beats extra) {
    }

    /**
     * Fields run prefix, label, prep, cast, camera, length, seq, step, peak, clipFrom, slowFrom. A
     * clip start of -2 begins two ticks before the cast. Kaishin spans 0..56 by 2 and shima
     * yurashi 0..112 by 4, so each gives 29 stills.
     */
    private List<Tech> techniques(AutoTest s) {
        Consumer<ServerPlayer> calf = p -> dummyTo(s, p, -6.5);
        Consumer<ServerPlayer> none = none();
        Consumer<Minecraft> front = rig(7.0, 135.0F, 12.0F, 0.4);
        Consumer<Minecraft> straight = rig(7.5, 125.0F, 10.0F, 0.4);
        Consumer<Minecraft> halfRound = rig(12.0, 150.0F, 18.0F, 0.4);
        Consumer<Minecraft> wide = rig(26.0, 160.0F, 30.0F, 0.4);
        Consumer<Minecraft> inland = rig(24.0, 62.0F, 12.0F, 0.4);
        // Three arrows fired at the trainee, six ticks apart, during the quake aura take.
        Beats volley = c -> {
            for (int k = 0; k < 3; k++) {
                // Arrows land at x -0.5, 0.5 and 1.5 (world x, not stage-relative) at cast+14, +20
                // and +26, and travel toward +z.
                int dx = k - 1;
                int delay = c + 14 + k * 6;
                s.add(delay, mc -> s.server(mc, p -> command(p,
                        "summon arrow " + (0.5 + dx) + " " + (s.origin().getY() + 1.4) + " -9.5 {Motion:[0.0,0.05,1.1]}")));
            }
        };

        return List.of(
                new Tech("vfx_gks_", "kaishin", calf, cast("kaishin", 36), front, 64, 56, 2, 38, 10, 26, true, null),
                new Tech("vfx_ggk_", "gekishin", calf, cast("gekishin", 1), straight, 50, 40, 1, 6, -2, -2, true, null),
                new Tech("vfx_gkb_", "kabutowari", none, cast("kabutowari", 1), halfRound, 80, 72, 2, 30, -2, 14, false, null),
                new Tech("vfx_gkg_", "kaisho ground", none, cast("kaisho", 1), halfRound, 50, 40, 2, 12, -2, -2, false, null),
                new Tech("vfx_gau_", "quake aura", none, cast("shindo", 1), front, 50, 44, 2, 22, -2, 10, false, volley),
                new Tech("vfx_gsl_", "quake slash", none, cast("quake_infusion", 1), rig(8.0, 130.0F, 12.0F, 0.4), 30, 24, 1, 6, -2, -2, true, null),
                new Tech("vfx_gsy_", "shima yurashi", none, cast("shima_yurashi", 1), wide, 120, 112, 4, 30, 2, 6, false, null),
                new Tech("vfx_gkw_", "kaisho tsunami", calf, cast("kaisho", 1), inland, 50, 44, 2, 20, -2, 6, false, null));
    }

    private int technique(AutoTest s, int t, Tech x) {
        // The prefix only has to occur somewhere in the filter, so one string can select several
        // techniques. Skipped techniques schedule nothing and leave t unchanged.
        if (only != null && !only.contains(x.pre())) {
            return t;
        }
        String pre = x.pre();
        // The pool is laid two ticks before the first take and is never removed. Any technique
        // listed after the tsunami would run over water.
        if (pre.equals("vfx_gkw_")) {
            s.add(t, mc -> s.server(mc, p -> pool(s, p)));
            t += 2;
        }
        // A no-op stands in for missing beats, so every take can call it without a null check.
        Beats volley = x.extra() != null ? x.extra() : c -> { };

        // The show: a sequence stride, then — unless only a baseline was asked for — a first-person
        // still, a normal clip, a slow clip of the same move, a low-cinematic comparison and an
        // ULTRA fps measurement.
        t = take(s, t, 5, x.prep(), 0, x.cast(), x.main(), x.length(), c -> {
            // The stride is inclusive of seq, so the last still lands exactly on seq.
            for (int k = 0; k <= x.seq(); k += x.step()) {
                still(s, c + k, pre, String.format("seq_%03d", k));
            }
            volley.add(c);
        });
        if (baseline) {
            return t;
        }
        if (x.firstPerson()) {
            t = take(s, t, 5, x.prep(), 0, x.cast(), firstPerson(), x.length(),
                    c -> { still(s, c + x.peak(), pre, "04_first_person"); volley.add(c); });
        }
        // Both clips run 40 ticks past the normal length. They differ only in start tick, clip
        // name and the final argument.
        t = take(s, t, 3, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> { s.add(c + x.clipFrom(), mc -> VfxCapture.clip(pre + "clip", 90, 1.0 / 1.5)); volley.add(c); });
        t = take(s, t, 3, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> { s.add(c + x.slowFrom(), mc -> VfxCapture.clip(pre + "slow", 120, 1.0 / 3.0)); volley.add(c); });
        // LOW is set two ticks before its take starts. ULTRA is restored the same way and stays
        // set into the next technique's takes.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, 5, x.prep(), 0, x.cast(), x.main(), x.length(), c -> { still(s, c + x.peak(), pre, "cmp_low_peak"); volley.add(c); });
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        // The fps window runs from the cast to cast+length. The take is 20 ticks longer so the end
        // marker falls inside it.
        t = take(s, t + 2, 20, x.prep(), 0, x.cast(), x.main(), x.length() + 20,
                c -> { s.add(c, mc -> VfxCapture.fps("ULTRA " + x.label())); s.add(c + x.length(), mc -> VfxCapture.fpsEnd()); volley.add(c); });
        return t;
    }

    @Override
    protected int takes(AutoTest s, int t) {
        for (Tech x : techniques(s)) {
            t = technique(s, t, x);
        }
        return t;
    }
}
