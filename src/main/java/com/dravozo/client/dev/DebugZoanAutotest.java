package com.dravozo.client.dev;

import com.dravozo.client.hud.FruitInfoScreen;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.gametest.fixture.DebugZoan;

import net.minecraft.client.CameraType;

/**
 * On-demand view of the Zoan pipeline: transform, a held breath, the flurry combo and its
 * cooldown, a second (winged) form, the info screen, and the revert back to the base body.
 */
public final class DebugZoanAutotest implements AutoTest.Script {
    public static void register() {
        AutoTest.addScript(DebugZoan.ID, new DebugZoanAutotest());
    }

    /**
     * Returns the tick of the last shot.
     */
    @Override public int write(AutoTest s, int start) {
        var t = start;
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.refresh(mc, DebugZoan.ID);
        });
        s.add(t + 10, mc -> s.shot(mc, "debug_00_base"));
        s.add(t + 12, mc -> s.tap(DebugZoan.TRANSFORM));
        s.add(t + 24, mc -> s.shot(mc, "debug_01_beast"));
        // Hold the breath ability, then release it.
        s.add(t + 26, mc -> s.press(DebugZoan.BREATH));
        s.add(t + 36, mc -> s.shot(mc, "debug_02_channel"));
        s.add(t + 40, mc -> s.release(DebugZoan.BREATH));
        // Three flurry taps, then the cooldown.
        s.add(t + 44, mc -> s.tap(DebugZoan.FLURRY));
        s.add(t + 46, mc -> s.tap(DebugZoan.FLURRY));
        s.add(t + 48, mc -> s.tap(DebugZoan.FLURRY));
        s.add(t + 52, mc -> s.shot(mc, "debug_03_combo_cooldown"));
        // Switch to the winged form.
        s.add(t + 56, mc -> s.server(mc, p -> FormManager.request(p, "winged",
                FormManager.Reason.COMMAND)));
        s.add(t + 64, mc -> s.shot(mc, "debug_04_winged"));
        // The info screen.
        s.add(t + 66, mc -> mc.setScreen(new FruitInfoScreen()));
        s.add(t + 71, mc -> s.shot(mc, "debug_05_info"));
        s.add(t + 74, mc -> mc.setScreen(null));
        // Revert to the base body.
        s.add(t + 76, mc -> s.server(mc, p -> FormManager.revert(p, FormManager.Reason.COMMAND)));
        s.add(t + 84, mc -> s.shot(mc, "debug_06_reverted"));
        return t + 84;
    }
}
