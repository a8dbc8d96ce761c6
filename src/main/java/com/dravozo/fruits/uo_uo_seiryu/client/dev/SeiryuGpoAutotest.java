package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.form.FormManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuClientConfig;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import net.minecraft.client.CameraType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;

/**
 * The GPO Seiryu capture script: a series of screenshots per ability. Every combat beat spawns a fresh Husk dummy ahead of the player.
 */
public final class SeiryuGpoAutotest implements AutoTest.Script {
    // Player stands at USER_Z; the dummy spawns 7 blocks ahead of it.
    private static final double USER_Z = -2.5;
    private static final double DUMMY_Z = -9.5;

    /** Every Seiryu ability runs through the command dispatcher. */
    static void cast(ServerPlayer p, String ability, int chargeTicks) {
        // Permission level 4 lets the cast pass the command's permission check whatever the
        // player's own level, e.g. "devilfruit cast dravozo:uo_uo_seiryu/hellfire_ray 45".
        p.getServer().getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                "devilfruit cast dravozo:uo_uo_seiryu/" + ability + " " + chargeTicks);
    }

    /** Stage a pose: put the player on its mark, optionally wipe leftover husks and spawn a fresh dummy ahead, then start the cast. */
    private static void stage(AutoTest s, ServerPlayer p, String ability, int chargeTicks, boolean spawn) {
        double y = s.origin().getY();
        // Yaw 180 faces toward negative Z, so the dummy at DUMMY_Z stands straight ahead; pitch 30
        // tilts the view down toward it.
        p.teleportTo(p.serverLevel(), 0.5, y, USER_Z, 180f, 30f);
        if (spawn) {
            // Dummies are persistent and have no AI, so they never despawn or wander; every husk
            // within 40 blocks is discarded so only the new one is hit.
            p.serverLevel().getEntitiesOfClass(Husk.class, p.getBoundingBox().inflate(40)).forEach(Husk::discard);
            // If creation fails the cast still runs, just without a target.
            Husk husk = EntityType.HUSK.create(p.serverLevel());
            if (husk != null) {
                husk.moveTo(0.5, y, DUMMY_Z, 0f, 0f);
                husk.setNoAi(true); // stands still
                husk.setPersistenceRequired();
                // Max health is raised before setHealth because setHealth is clamped to the
                // current maximum; in the other order the health would stay at the default cap.
                husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
                husk.setHealth(500f);
                p.serverLevel().addFreshEntity(husk);
            }
        }
        // The cast comes last so the dummy is already in the level when the ability starts.
        cast(p, ability, chargeTicks);
    }

    @Override
    public int write(AutoTest s, int start) {
        // All ticks are absolute; each section advances t past its last step, and the return value
        // is the first tick free for the next script.
        int t = start;

        // Setup.
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_FRONT);
            s.refresh(mc, UoUoSeiryu.ID);
            SeiryuClientConfig.HIT_COUNTER.set(true); // on for the combat poses
        });
        // The transformation starts from base form, whatever form an earlier script left behind.
        s.add(t + 2, mc -> s.server(mc, p -> FormManager.revert(p, FormManager.Reason.COMMAND)));

        // ---- 1. Transformation: wind-up / explosion / ring expansion / afterglow + both forms. ----
        s.add(t + 8, mc -> s.tap(SeiryuAbilities.TRANSFORM_HYBRID));
        s.add(t + 22, mc -> s.shot(mc, "gpo_tf_00_windup"));
        s.add(t + 40, mc -> s.shot(mc, "gpo_tf_01_explosion"));
        s.add(t + 46, mc -> s.shot(mc, "gpo_tf_02_rings"));
        s.add(t + 64, mc -> s.shot(mc, "gpo_tf_03_afterglow"));
        // 70 ticks clears the last shot at +64.
        t += 70;
        // The hybrid form, from the front and from behind.
        s.add(t + 2, mc -> s.server(mc, p -> com.dravozo.core.form.FormManager.request(p, "hybrid", com.dravozo.core.form.FormManager.Reason.COMMAND)));
        s.add(t + 30, mc -> s.shot(mc, "gpo_00_hybrid_front"));
        s.add(t + 32, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 40, mc -> s.shot(mc, "gpo_01_hybrid_back"));
        t += 50;

        // ---- 2. Signature combat: the claw rush against a fresh dummy. ----
        t = rush(s, t, "plain");

        // ---- 3. Veil up, then the same rush again. ----
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_FRONT);
            s.refresh(mc, UoUoSeiryu.ID);
        });
        s.add(t + 2, mc -> s.server(mc, p -> cast(p, "thunderclad_veil", 0)));
        s.add(t + 7, mc -> s.shot(mc, "gpo_veil_00_gather"));
        s.add(t + 16, mc -> s.shot(mc, "gpo_veil_01_cocoon"));
        s.add(t + 24, mc -> s.shot(mc, "gpo_veil_02_cocoon_late"));
        s.add(t + 29, mc -> s.shot(mc, "gpo_veil_03_burst"));
        s.add(t + 46, mc -> s.shot(mc, "gpo_veil_04_aura_front"));
        s.add(t + 48, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 56, mc -> s.shot(mc, "gpo_veil_05_aura_back"));
        t += 60;
        // Same rush as section 2; only the tag differs, so the plain and veiled shots pair up by
        // name.
        t = rush(s, t, "veiled");

        // ---- 4. Combat VFX sweep: one staged beat per ability. ----
        // Draconic thunderfall with a 50-tick charge.
        s.add(t, mc -> s.server(mc, p -> stage(s, p, "draconic_thunderfall", 50, true)));
        s.add(t + 12, mc -> s.shot(mc, "gpo_fall_00_first"));
        s.add(t + 27, mc -> s.shot(mc, "gpo_fall_01_storm"));
        s.add(t + 44, mc -> s.shot(mc, "gpo_fall_02_storm_late"));
        // The charge is 50 ticks, so the release shot lands 7 ticks after it ends.
        s.add(t + 57, mc -> s.shot(mc, "gpo_fall_03_release"));
        s.add(t + 64, mc -> s.shot(mc, "gpo_fall_04_volley"));
        s.add(t + 90, mc -> s.shot(mc, "gpo_fall_05_debris"));
        t += 100;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "hellfire_ray", 45, true)));
        s.add(t + 4, mc -> s.shot(mc, "gpo_ray_00_start"));
        s.add(t + 14, mc -> s.shot(mc, "gpo_ray_01_spin"));
        s.add(t + 28, mc -> s.shot(mc, "gpo_ray_02_caught"));
        s.add(t + 42, mc -> s.shot(mc, "gpo_ray_03_late"));
        s.add(t + 49, mc -> s.shot(mc, "gpo_ray_04_explosion"));
        s.add(t + 60, mc -> s.shot(mc, "gpo_ray_05_landing"));
        t += 70;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "draconic_ascension", 0, true)));
        s.add(t + 6, mc -> s.shot(mc, "gpo_dive_00_windup"));
        s.add(t + 12, mc -> s.shot(mc, "gpo_dive_01_launch"));
        s.add(t + 16, mc -> s.shot(mc, "gpo_dive_02_arc"));
        s.add(t + 20, mc -> s.shot(mc, "gpo_dive_03_impact"));
        s.add(t + 25, mc -> s.shot(mc, "gpo_dive_04_pillar"));
        s.add(t + 40, mc -> s.shot(mc, "gpo_dive_05_after"));
        t += 50;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "draconic_cataclysm", 0, true)));
        s.add(t + 6, mc -> s.shot(mc, "gpo_cata_00_windup"));
        s.add(t + 20, mc -> s.shot(mc, "gpo_cata_01_leap"));
        s.add(t + 36, mc -> s.shot(mc, "gpo_cata_02_smash"));
        s.add(t + 44, mc -> s.shot(mc, "gpo_cata_03_after"));
        t += 60;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "draconic_tail_slam", 0, true)));
        s.add(t + 6, mc -> s.shot(mc, "gpo_tail_00_sweep"));
        s.add(t + 10, mc -> s.shot(mc, "gpo_tail_01_late"));
        t += 30;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "thunder_bagua", 0, true)));
        s.add(t + 5, mc -> s.shot(mc, "gpo_bagua_00_swing"));
        s.add(t + 10, mc -> s.shot(mc, "gpo_bagua_01_impact"));
        t += 30;

        s.add(t, mc -> s.server(mc, p -> stage(s, p, "blast_breath", 30, true)));
        s.add(t + 20, mc -> s.shot(mc, "gpo_breath_00_charge"));
        // The charge shot uses the camera left by the previous beat; the beam is then shot from
        // the front and again from behind.
        s.add(t + 34, mc -> s.camera(mc, CameraType.THIRD_PERSON_FRONT));
        s.add(t + 40, mc -> s.shot(mc, "gpo_breath_01_beam_front"));
        s.add(t + 42, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        s.add(t + 52, mc -> s.shot(mc, "gpo_breath_02_beam_back"));
        t += 70;

        // ---- 5. First-person finale: HUD shot. ----
        s.add(t, mc -> s.camera(mc, CameraType.FIRST_PERSON));
        s.add(t + 6, mc -> s.shot(mc, "gpo_veil_06_fp_hud"));
        s.add(t + 8, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            // The hit counter was switched on during setup and is switched off again here.
            SeiryuClientConfig.HIT_COUNTER.set(false);
        });
        // Two ticks after the final step.
        return t + 10;
    }

    /** One signature combat pose at moment-absolute ticks: camera, staged rush with a fresh dummy, six shots. */
    private static int rush(AutoTest s, int t, String tag) {
        s.add(t, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        // Runs two ticks after the camera switch, so the camera is already behind the player for
        // the lunge at +8.
        s.add(t + 2, mc -> s.server(mc, p -> stage(s, p, "thunderclaw_rush", 0, true)));
        s.add(t + 8, mc -> s.shot(mc, "gpo_rush_" + tag + "_00_lunge"));
        s.add(t + 12, mc -> s.shot(mc, "gpo_rush_" + tag + "_01_claw1"));
        s.add(t + 20, mc -> s.shot(mc, "gpo_rush_" + tag + "_02_claw2"));
        s.add(t + 26, mc -> s.shot(mc, "gpo_rush_" + tag + "_03_claw3"));
        s.add(t + 34, mc -> s.shot(mc, "gpo_rush_" + tag + "_04_finisher"));
        s.add(t + 44, mc -> s.shot(mc, "gpo_rush_" + tag + "_05_after"));
        // The last shot is at +44; the remaining 26 ticks let the rush finish before the next beat
        // starts.
        return t + 70;
    }
}
