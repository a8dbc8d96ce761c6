/*
 * Builds a scripted capture run for the Suna Suna abilities on top of CaptureStage. takes stores
 * the AutoTest, then walks the technique list in order, and each technique appends its takes
 * starting at the tick the previous one returned. setup turns the test area into flat sand and
 * sets mastery and time. onReset restores cooldowns, energy, flight and the forward key before
 * each take. The constructor flags decide how many takes each technique gets: baseline gives one,
 * look gives one, and otherwise there are up to six.
 */
package com.dravozo.fruits.suna_suna.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.rules.Mastery;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.client.vfx.LaSpadaCinematic;
import com.dravozo.registry.DFAttachments;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Capture VFX di Suna Suna: per ogni tecnica sequenza di still, prima persona,
 * clip, slow, confronto di qualità LOW/ULTRA e misura FPS.
 */
public final class SunaCapture extends CaptureStage {

    /**
     * Passed to take as its third argument for the still, first-person and LOW takes; CLIP_RATE is
     * passed for the two clip takes.
     */
    private static final int STILL_RATE = 8;
    private static final int CLIP_RATE = 5;

    /**
     * When true, each technique gets a single take, and its still sequence is spaced at least two
     * ticks apart.
     */
    private final boolean baseline;
    private final boolean look;
    @Nullable
    private final String only;
    /**
     * Assigned in takes; setup falls back to the player's own height while this is still null.
     */
    @Nullable
    private AutoTest s;

    /**
     * Tick values are offsets from the beat tick c that take hands to the beats. seq and step
     * space the still sequence, peak is the still tick for the first-person and LOW shots, and
     * clipFrom and slowFrom (which may be negative) start the two clips.
     */
    private record Tech(String pre, String label, Consumer<ServerPlayer> prep, Consumer<ServerPlayer> cast,
            Consumer<Minecraft> main, int length, int seq, int step, int peak, int clipFrom, int slowFrom,
            boolean firstPerson, @Nullable CaptureStage.Beats extra) {}

    public SunaCapture(boolean baseline, @Nullable String only) {
        this(baseline, false, only);
    }

    /**
     * @param look se true, per ogni tecnica solo il take della sequenza di still.
     * @param only {@code null} = tutte le tecniche, altrimenti solo quelle il cui
     *             prefisso è contenuto nella stringa.
     */
    public SunaCapture(boolean baseline, boolean look, @Nullable String only) {
        super("vfx_s_");
        this.baseline = baseline;
        this.look = look;
        this.only = only;
    }

    @Override
    protected ResourceLocation fruit() {
        return SunaSuna.ID;
    }

    @Override
    protected void setup(ServerPlayer p) {
        // Reset comes after this, so mastery is set before onReset fills energy to
        // Mastery.maxEnergy.
        DFAttachments.data(p).setMastery(10);
        desert(p, s != null ? s.origin().getY() : p.blockPosition().getY());
        command(p, "time set 3000");
    }

    @Override
    protected void onReset(ServerPlayer p) {
        var d = DFAttachments.data(p);
        d.clearCooldowns();
        d.setEnergy(Mastery.maxEnergy(d));
        AbilityManager.stopToggle(p, SunaAbilities.SAND_CLOUD);
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        // Runs on the client thread to release the forward key that the sand cloud beats press, so
        // a held key does not carry over into the next take.
        net.minecraft.client.Minecraft.getInstance().execute(
                () -> net.minecraft.client.Minecraft.getInstance().options.keyUp.setDown(false));
    }

    /** Appiattisce l'area di prova in deserto di sabbia. */
    private static void desert(ServerPlayer p, int y) {
        var lv = p.serverLevel();
        var sand = Blocks.SAND.defaultBlockState();
        var deep = Blocks.SMOOTH_SANDSTONE.defaultBlockState();
        var air = Blocks.AIR.defaultBlockState();
        // The x and z bounds are absolute world coordinates, 69 by 79 columns; only the height
        // follows the capture origin.
        for (int x = -34; x <= 34; x++) {
            for (int z = -64; z <= 14; z++) {
                boolean edge = x == -34 || x == 34 || z == -64 || z == 14;
                // Flag 2 sends each change to clients. The border ring is sandstone on both
                // layers, and the inside is sand over sandstone.
                lv.setBlock(new BlockPos(x, y - 2, z), deep, 2);
                lv.setBlock(new BlockPos(x, y - 1, z), edge ? deep : sand, 2);
                // Clears the 24 blocks from y to y+23, and writes only blocks that are not already
                // air.
                for (int h = 0; h < 24; h++) {
                    if (!lv.getBlockState(new BlockPos(x, y + h, z)).isAir()) {
                        lv.setBlock(new BlockPos(x, y + h, z), air, 2);
                    }
                }
            }
        }
    }

    /** Lancia l'abilità Suna indicata tenendola per {@code hold} tick. */
    private static Consumer<ServerPlayer> cast(String id, int hold) {
        // For example, cast("barjan", 1) uses the id dravozo:suna_suna/barjan held for one tick.
        return p -> castAbility(p, "dravozo:suna_suna/" + id, hold);
    }

    /** Scatta uno still al tick indicato. */
    private void still(AutoTest s, int tick, String pre, String shot) {
        // The file name is the technique prefix followed by the shot name, for example vfx_spb_
        // plus seq_004.
        s.add(tick, mc -> s.shot(mc, pre + shot));
    }

    private List<Tech> techniques(AutoTest s) {
        // Only desert encierro uses this prep; every other technique uses the no-op consumer self.
        Consumer<ServerPlayer> facing = p -> dummyTo(s, p, -5.5);
        Consumer<ServerPlayer> self = none();
        Consumer<Minecraft> onDummy = rig(7, 135, 12, 0.4);
        rig(13, 150, 18, 0.4);
        Consumer<Minecraft> fromAbove = rig(16, 160, 34, 0.4);

        // Sand Body: tre frecce e poi una palla di fuoco sparate verso il player.
        CaptureStage.Beats arrows = c -> {
            // Each row is an x offset and a height above the origin. Arrows are spawned at z -9.5
            // and move in +z at c+2, c+10 and c+18.
            double[][] at = {{0.5, 1.25}, {0.87, 1.15}, {0.5, 1.65}};
            for (int k = 0; k < 3; k++) {
                double[] a = at[k];
                s.add(c + 2 + k * 8, mc -> s.server(mc, p -> command(p,
                        "summon arrow " + a[0] + " " + (s.origin().getY() + a[1])
                                + " -9.5 {Motion:[0.0,0.05,1.4]}")));
            }
            // The fireball comes after the last arrow, at c+30, from z -8.5.
            s.add(c + 30, mc -> s.server(mc, p -> command(p,
                    "summon fireball 0.5 " + (s.origin().getY() + 1.0)
                            + " -8.5 {Motion:[0.0,0.0,0.9],acceleration_power:0.0d}")));
        };

        // Sand Cloud: avanti in volo tra i tick 8 e 38.
        CaptureStage.Beats fly = c -> {
            s.add(c + 8, mc -> mc.options.keyUp.setDown(true));
            s.add(c + 38, mc -> mc.options.keyUp.setDown(false));
        };
        return java.util.List.of(
                new Tech("vfx_spb_", "pesado ball", self, cast("sables_pesado", 30), onDummy,
                        64, 56, 2, 38, 4, 22, true, null),
                new Tech("vfx_spt_", "pesado blast", self, cast("sables_pesado", 1), onDummy,
                        24, 20, 1, 4, -2, -2, true, null),
                new Tech("vfx_ssp_", "desert spada", self, cast("desert_spada", 1), rig(9, 145, 15, 0.4),
                        40, 32, 2, 8, -2, -2, false, null),
                new Tech("vfx_scl_", "sand cloud", self, cast("sand_cloud", 1), rig(8, 140, 14, 0.2),
                        60, 56, 4, 24, -2, 6, false, fly),
                new Tech("vfx_sbj_", "barjan", self, cast("barjan", 1), rig(8, 150, 32, 0.4),
                        30, 24, 1, 6, -2, -2, true, null),
                new Tech("vfx_sgs_", "ground secco", self, cast("ground_secco", 70), fromAbove,
                        90, 80, 4, 50, 2, 10, false, null),
                new Tech("vfx_sgr_", "desert girasole", self, cast("desert_girasole", 100),
                        rig(15, 165, 40, 0.4), 130, 120, 6, 60, 2, 10, false, null),
                new Tech("vfx_sls_", "desert la spada", self, cast("desert_la_spada", 1), rig(6.5, 112, 6, 0.6),
                        30, 24, 1, 8, -2, -2, true, null),
                new Tech("vfx_sen_", "desert encierro", facing, cast("desert_encierro", 60), onDummy,
                        80, 72, 4, 30, 2, 10, true, null),
                new Tech("vfx_sts_", "sand tsunami", self, cast("sand_tsunami", 40), rig(24, 25, 14, 0.4),
                        90, 84, 3, 56, 10, 34, false, null),
                new Tech("vfx_ssb_", "sables", self, cast("sables", 1), rig(30, 160, 22, 0.4),
                        270, 264, 12, 80, 4, 20, false, null),
                // La Spada da vicino: tre cinematiche generate sul client davanti al player.
                new Tech("vfx_sld_", "la spada close", self, p -> {},
                        rig(3.2, 100, 4, 0.6), 40, 36, 2, 10, -2, -2, false,
                        c -> {
                            // Three cinematics are spawned at c, c+3 and c+6. Each next one sits
                            // 0.2 further along x, 0.45 higher and 0.4 further toward -z, with
                            // seeds 77, 78 and 79.
                            for (int k = 0; k < 3; k++) {
                                int kk = k;
                                s.add(c + k * 3, mc -> {
                                    // The beat runs on the client, and it skips the spawn if there
                                    // is no level or player yet.
                                    if (mc.level != null && mc.player != null) {
                                        Vec3 at = mc.player.position().add(-1.6 + kk * 0.2, 1.1 + kk * 0.45,
                                                -2.2 - kk * 0.4);
                                        VfxDirector.spawn(new LaSpadaCinematic(mc.level, VfxAnchor.of(null, at),
                                                new VfxParams(at, new Vec3(0.09, 0.0, -0.02), 1.0F, 77L + kk, 60)));
                                    }
                                });
                            }
                        }),
                new Tech("vfx_slg_", "sand body", self, p -> {},
                        rig(3.6, 125, 6, 0.2), 48, 46, 1, 6, -2, -2, false, arrows));
    }

    @Override
    protected int takes(AutoTest s, int t) {
        // This is saved before anything is scheduled, so setup can read the origin height.
        this.s = s;
        // The first technique starts 200 ticks into the run.
        t += 200;
        for (Tech y : techniques(s)) {
            t = technique(s, t, y);
        }
        return t;
    }

    private int technique(AutoTest s, int t, Tech x) {
        // This is a substring test, so only = "vfx_spb_vfx_sgs_" selects both of those techniques.
        // A skipped technique returns t unchanged and takes no time.
        if (only != null && !only.contains(x.pre())) {
            return t;
        }
        // Il close-up di La Spada gira solo se richiesto esplicitamente.
        boolean close = x.pre().equals("vfx_sld_");
        // The close-up is left out when only is null as well, and it runs only when only names it.
        if (close && !(only != null && only.contains("vfx_sld_"))) {
            return t;
        }
        String pre = x.pre();
        // A missing extra becomes a no-op, so every take can call extra.add without a null check.
        CaptureStage.Beats extra = x.extra() != null ? x.extra() : c -> {};

        if (baseline) {
            return take(s, t, 20, x.prep(), 0, x.cast(), x.main(), x.length(),
                    c -> {
                        // For pesado blast, step 1 is raised to 2 here, so k = 0, 2, … 20 gives 11
                        // stills.
                        for (int k = 0; k <= x.seq(); k += Math.max(2, x.step())) {
                            still(s, c + k, pre, String.format("seq_%03d", k));
                        }
                        extra.add(c);
                    });
        }

        int shotAt = x.peak();
        // Sequenza di still lungo tutta la tecnica.
        t = take(s, t, STILL_RATE, x.prep(), 0, x.cast(), x.main(), x.length(),
                c -> {
                    // For pesado ball, seq 56 with step 2 gives 29 stills, named seq_000 to
                    // seq_056.
                    for (int k = 0; k <= x.seq(); k += x.step()) {
                        still(s, c + k, pre, String.format("seq_%03d", k));
                    }
                    extra.add(c);
                });
        if (look) {
            return t;
        }

        if (x.firstPerson()) {
            t = take(s, t, STILL_RATE, x.prep(), 0, x.cast(), firstPerson(), x.length(),
                    c -> {
                        still(s, c + shotAt, pre, "04_first_person");
                        extra.add(c);
                    });
        }

        // Clip length is min(180, (length+10)*3/2). For pesado ball this is 74*3/2 = 111. For
        // sables it is 280*3/2 = 420, capped to 180.
        t = take(s, t, CLIP_RATE, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> {
                    s.add(c + x.clipFrom(), mc -> VfxCapture.clip(pre + "clip",
                            Math.min(180, (x.length() + 10) * 3 / 2),
                            0.6666666666666666));
                    extra.add(c);
                });

        t = take(s, t, CLIP_RATE, x.prep(), 0, x.cast(), x.main(), x.length() + 40,
                c -> {
                    // The slow clip always uses 90 and passes one third as the last argument,
                    // where the normal clip passes two thirds.
                    s.add(c + x.slowFrom(), mc -> VfxCapture.clip(pre + "slow", 90, 0.3333333333333333));
                    extra.add(c);
                });

        // Confronto di qualità: still al picco in LOW, poi misura FPS in ULTRA.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.LOW));
        t = take(s, t + 2, STILL_RATE, x.prep(), 0, x.cast(), x.main(), x.length(),
                c -> {
                    still(s, c + shotAt, pre, "cmp_low_peak");
                    extra.add(c);
                });
        // This take runs at ULTRA quality and stays there, since nothing later in this method
        // switches back.
        s.add(t, mc -> quality(CoreClientConfig.CinematicQuality.ULTRA));
        t = take(s, t + 2, 20, x.prep(), 0, x.cast(), x.main(), x.length() + 20,
                c -> {
                    // FPS is measured from c to c+length, and the take adds 20 ticks beyond
                    // length.
                    s.add(c, mc -> VfxCapture.fps("ULTRA " + x.label()));
                    s.add(c + x.length(), mc -> VfxCapture.fpsEnd());
                    extra.add(c);
                });
        return t;
    }
}
