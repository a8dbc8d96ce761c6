/*
 * Scripts an automated tour of the Gura Gura abilities on the shared AutoTest timeline. write
 * grants the fruit at mastery 10, then goes through each ability in its own section: a key press
 * or tap, camera or item changes where needed, and named screenshots at set offsets. It ends with
 * the ability wheel and the fruit info screen. Each section moves the time cursor t forward by a
 * fixed gap and schedules its actions relative to it, so the order of the sections sets the order
 * of events.
 */
package com.dravozo.fruits.gura_gura.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.registry.DFAttachments;

import net.minecraft.world.item.ItemStack;

/** Autotest tour of the Gura Gura abilities. */
public final class GuraAutotest implements AutoTest.Script {
    /**
     * t is the time the script starts at; the return value, t + 16 after the last section, is the
     * time of its final action, so the caller can schedule what follows.
     */
    @Override
    public int write(AutoTest s, int t) {
        s.add(t, mc -> s.shot(mc, "gura_00_setup"));
        t += 5; s.add(t, mc -> s.server(mc, p -> {
            // The power is granted and mastery set on the server side, before any ability is used.
            FruitRules.grantPower(p, GuraGura.fruit(), true);
            DFAttachments.data(p).setMastery(10);
        }));
        t += 6; s.add(t, mc -> s.shot(mc, "gura_01_awaken"));

        // ── Kaishin: charge → release ──────────────────────────────
        t += 40; s.add(t, mc -> s.press(GuraAbilities.KAISHIN));
        // Kaishin is held from t to t + 42, and the first shot at t + 30 catches the charge while
        // the key is still down.
        s.add(t + 30, mc -> s.shot(mc, "gura_02_kaishin_charge"));
        s.add(t + 42, mc -> s.release(GuraAbilities.KAISHIN));
        s.add(t + 44, mc -> s.shot(mc, "gura_03_kaishin_release"));
        s.add(t + 49, mc -> s.shot(mc, "gura_04_kaishin_shockwave"));

        // ── Gekishin ───────────────────────────────────────────────
        t += 90; s.add(t, mc -> s.refresh(mc, GuraGura.ID));
        // Each ability section calls refresh for the fruit two steps before using the ability.
        s.add(t + 2, mc -> s.tap(GuraAbilities.GEKISHIN));
        s.add(t + 8, mc -> s.shot(mc, "gura_05_gekishin_hit"));
        s.add(t + 14, mc -> s.shot(mc, "gura_06_gekishin_launch"));

        // ── Kabutowari ─────────────────────────────────────────────
        t += 70; s.add(t, mc -> s.refresh(mc, GuraGura.ID));
        s.add(t + 2, mc -> s.tap(GuraAbilities.KABUTOWARI));
        s.add(t + 14, mc -> s.shot(mc, "gura_07_kabutowari_air"));
        s.add(t + 34, mc -> s.shot(mc, "gura_08_kabutowari_fissure"));
        s.add(t + 44, mc -> s.shot(mc, "gura_09_kabutowari_fissure_late"));

        // ── Kaisho ─────────────────────────────────────────────────
        t += 100; s.add(t, mc -> s.refresh(mc, GuraGura.ID));
        s.add(t + 2, mc -> s.tap(GuraAbilities.KAISHO));
        // Four steps after the cast the player is moved to a block centre at the test origin's
        // height, with yaw 42 and pitch 4, so the wave shots have the same framing every run.
        s.add(t + 6, mc -> s.server(mc, p -> p.teleportTo(p.serverLevel(),
                0.5, s.origin().getY(), 0.5, 42f, 4f)));
        s.add(t + 12, mc -> s.shot(mc, "gura_10_kaisho_wave"));
        s.add(t + 20, mc -> s.shot(mc, "gura_11_kaisho_wave_late"));

        // ── Shindo ─────────────────────────────────────────────────
        t += 70; s.add(t, mc -> s.refresh(mc, GuraGura.ID));
        // The front camera is set before Shindo is tapped; the second tap at t + 34 comes after
        // both shots, and the back camera is put back at t + 36.
        s.add(t + 2, mc -> s.camera(mc, net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        s.add(t + 4, mc -> s.tap(GuraAbilities.SHINDO));
        s.add(t + 10, mc -> s.shot(mc, "gura_12_shindo_pose"));
        s.add(t + 30, mc -> s.shot(mc, "gura_12b_shindo_aura"));
        s.add(t + 34, mc -> s.tap(GuraAbilities.SHINDO));
        s.add(t + 36, mc -> s.camera(mc, net.minecraft.client.CameraType.THIRD_PERSON_BACK));

        // ── Quake Slash with the bisento ───────────────────────────
        t += 60; s.add(t, mc -> s.server(mc,
                p -> p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                        new ItemStack(GuraItems.BISENTO.get()))));
        // The bisento is put into the main hand at t, so the refresh and the infusion tap come
        // after it.
        s.add(t + 4, mc -> s.refresh(mc, GuraGura.ID));
        s.add(t + 6, mc -> s.tap(GuraAbilities.QUAKE_INFUSION));
        s.add(t + 10, mc -> s.shot(mc, "gura_13_quake_slash"));
        s.add(t + 16, mc -> s.shot(mc, "gura_14_quake_slash_late"));

        // ── Shima Yurashi ──────────────────────────────────────────
        t += 60; s.add(t, mc -> s.refresh(mc, GuraGura.ID));
        s.add(t + 2, mc -> s.tap(GuraAbilities.SHIMA_YURASHI));
        s.add(t + 14, mc -> s.shot(mc, "gura_15_shima_grab"));
        s.add(t + 24, mc -> s.shot(mc, "gura_16_shima_twist"));
        // Front view of the pose, then back to the chase cam.
        s.add(t + 26, mc -> s.camera(mc, net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        s.add(t + 30, mc -> s.shot(mc, "gura_17_shima_pose_front"));
        s.add(t + 31, mc -> s.camera(mc, net.minecraft.client.CameraType.THIRD_PERSON_BACK));
        // The tremor shot is taken late in the section, after the grab and twist shots.
        s.add(t + 60, mc -> s.shot(mc, "gura_18_shima_tremor"));

        // ── First person, empty-handed ─────────────────────────────
        t += 140; s.add(t, mc -> {
            // The camera switch, empty hand and refresh all happen in one action, so the
            // first-person Kaishin that follows starts with nothing in hand.
            s.camera(mc, net.minecraft.client.CameraType.FIRST_PERSON);
            s.server(mc, p -> p.setItemInHand(
                    net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY));
            s.refresh(mc, GuraGura.ID);
        });
        s.add(t + 4, mc -> s.press(GuraAbilities.KAISHIN));
        // As in the third-person pass, the charge shot is taken while Kaishin is held, between the
        // press at t + 4 and the release at t + 40.
        s.add(t + 34, mc -> s.shot(mc, "gura_19_fp_charge_hud"));
        s.add(t + 40, mc -> s.release(GuraAbilities.KAISHIN));
        s.add(t + 42, mc -> s.shot(mc, "gura_20_fp_kaishin"));
        s.add(t + 60, mc -> s.refresh(mc, GuraGura.ID));
        s.add(t + 62, mc -> s.tap(GuraAbilities.KAISHO));
        s.add(t + 66, mc -> s.shot(mc, "gura_21_fp_kaisho_both_fists"));

        // ── Ability wheel and fruit info screens ───────────────────
        t += 100; s.add(t, mc -> mc.setScreen(
                new com.dravozo.client.hud.AbilityWheelScreen(false)));
        // Each screen is given five steps to open before its shot is taken.
        s.add(t + 5, mc -> s.shot(mc, "gura_22_wheel"));
        s.add(t + 8, mc -> mc.setScreen(new com.dravozo.client.hud.FruitInfoScreen()));
        s.add(t + 13, mc -> s.shot(mc, "gura_23_info"));
        // Passing null closes the open screen, which leaves the client back in the game when the
        // script ends.
        s.add(t + 16, mc -> mc.setScreen(null));
        return t + 16;
    }
}
