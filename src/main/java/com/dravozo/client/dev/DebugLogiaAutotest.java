package com.dravozo.client.dev;

import com.dravozo.core.gametest.fixture.DebugLogia;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaDamage;
import com.dravozo.core.logia.LogiaDash;
import com.dravozo.core.logia.LogiaHits;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;

import net.minecraft.client.CameraType;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * On-demand view of the Logia pipeline: partial masks, punched holes refilling, the elemental
 * morph and its reform, a dash, and the wet state from a water counter.
 */
public final class DebugLogiaAutotest implements AutoTest.Script {
    public static void register() {
        AutoTest.addScript(DebugLogia.ID, new DebugLogiaAutotest());
    }

    /**
     * All steps are relative to start; returns two ticks after the final camera change.
     */
    @Override public int write(AutoTest s, int start) {
        var t = start;
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_FRONT);
            s.refresh(mc, DebugLogia.ID);
        });
        s.add(t + 10, mc -> s.shot(mc, "logia_00_solid"));
        // A pulse, partial masks on the arms and then the body, a punch for holes, then the
        // elemental state and back.
        s.add(t + 12, mc -> s.tap(DebugLogia.PULSE));
        // Each partial mask is shot 12 ticks after it is requested on the server.
        s.add(t + 30, mc -> s.server(mc, p -> LogiaManager.partial(p, 12, 40)));
        s.add(t + 42, mc -> s.shot(mc, "logia_01_partial_arms"));
        s.add(t + 76, mc -> s.server(mc, p -> LogiaManager.partial(p, 62, 40)));
        s.add(t + 88, mc -> s.shot(mc, "logia_02_partial_body"));
        s.add(t + 124, mc -> s.server(mc, DebugLogiaAutotest::punch));
        s.add(t + 130, mc -> s.shot(mc, "logia_03_hit_holes"));
        // 22 ticks after the punch, so the holes are caught partway through refilling.
        s.add(t + 146, mc -> s.shot(mc, "logia_04_holes_refilling"));
        // Elemental is on for 26 ticks: shot dissolving at +8, fully elemental at +20, reforming 8
        // ticks after it is switched off.
        s.add(t + 170, mc -> s.server(mc, p -> LogiaManager.setElemental(p, true)));
        s.add(t + 178, mc -> s.shot(mc, "logia_05_dissolving"));
        s.add(t + 190, mc -> s.shot(mc, "logia_06_elemental_body"));
        s.add(t + 196, mc -> s.server(mc, p -> LogiaManager.setElemental(p, false)));
        s.add(t + 204, mc -> s.shot(mc, "logia_07_reforming"));
        // A dash at speed 6.
        s.add(t + 220, mc -> s.server(mc, p -> LogiaDash.dash(p, p.getEyePosition(), new Vec3(0, 0, -1), 6.0)));
        // 5 ticks into the dash, then again 16 ticks after it for the reform.
        s.add(t + 225, mc -> s.shot(mc, "logia_08_dash"));
        s.add(t + 236, mc -> s.shot(mc, "logia_09_dash_reformed"));
        // Back view, then a water-bucket counter for the wet HUD.
        s.add(t + 240, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.refresh(mc, DebugLogia.ID);
        });
        s.add(t + 250, mc -> {
            // Clear the tutorial and toasts so they don't cover the wet-state shot.
            mc.getTutorial().setStep(TutorialSteps.NONE);
            mc.getToasts().clear();
            // Fixed GUI scale for the HUD shot; reset right after it.
            mc.options.guiScale().set(1);
            // Applies the new GUI scale immediately instead of on the next window resize.
            mc.resizeDisplay();
            s.server(mc, p -> LogiaManager.trigger(p, CounterTrigger.Kind.WATER_BUCKET, null));
        });
        s.add(t + 260, mc -> s.shot(mc, "logia_10_wet_hud"));
        s.add(t + 262, mc -> {
            // Returns to automatic scale (0), whatever was set before the run.
            mc.options.guiScale().set(0);
            mc.resizeDisplay();
        });
        // First person: solid, then a partial mask, shot every two ticks.
        s.add(t + 320, mc -> {
            s.camera(mc, CameraType.FIRST_PERSON);
            // Forces the solid state so the first-person shots do not start from the earlier
            // partial or wet states.
            s.server(mc, p -> LogiaManager.forceState(p, LogiaState.SOLID, 0));
        });
        s.add(t + 326, mc -> s.shot(mc, "logia_11_first_person_solid"));
        s.add(t + 328, mc -> s.server(mc, p -> LogiaManager.partial(p, 12, 40)));
        // Shots at offsets 2, 4, 6 and 8 after the mask request, all before the camera change at
        // 340.
        for (var i = 2; i <= 8; i += 2) {
            final var at = i;
            s.add(t + 328 + at, mc -> s.shot(mc, "logia_12_first_person_arm_" + at));
        }
        s.add(t + 340, mc -> s.camera(mc, CameraType.THIRD_PERSON_BACK));
        return t + 342;
    }

    private static void punch(ServerPlayer p) {
        // Fakes three hits from two blocks in front: two passing melee hits and a partial fire hit.
        var pass = new LogiaDamage.Decision(HitRule.PASS, DamageCategory.MELEE, 0f);
        var feet = p.position();
        // Pitch 0 with the body yaw, so the hits come from a level point two blocks ahead at 1.1
        // to 1.7 blocks up; the sideways offsets are along world X, not relative to facing.
        var front = Vec3.directionFromRotation(0f, p.yBodyRot);
        LogiaHits.add(p, feet.add(front.scale(2)).add(0, 1.2, 0), front.scale(-1), pass, -1);
        LogiaHits.add(p, feet.add(front.scale(2)).add(0.35, 1.7, 0), front.scale(-1), pass, -1);
        LogiaHits.add(p, feet.add(front.scale(2)).add(-0.4, 1.1, 0), front.scale(-1),
                new LogiaDamage.Decision(HitRule.PARTIAL, DamageCategory.FIRE, 0.5f), -1);
    }
}
