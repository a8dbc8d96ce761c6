package com.dravozo.fruits.uo_uo_seiryu.client.dev;

import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.form.FormManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared plumbing for Uo Uo capture stages: the fruit, the form it is
 * filmed in, the abilities it fires, and the Veil it holds.
 */
public abstract class GpoCapture extends CaptureStage {

    /**
     * The prefix is handed to the base stage unchanged; each subclass passes its own, for example
     * "vfx_tr_" for the rush stills.
     */
    protected GpoCapture(String prefix) {
        super(prefix);
    }

    @Override
    protected ResourceLocation fruit() {
        return UoUoSeiryu.ID;
    }

    @Override
    protected void setup(ServerPlayer player) {
        // Uses form() rather than a fixed name, so a stage that overrides form() is filmed in that
        // form.
        FormManager.request(player, form(), FormManager.Reason.COMMAND);
    }

    /** The form a stage holds; hybrid unless a stage overrides it. */
    protected String form() {
        return "hybrid";
    }

    @Override
    protected void onReset(ServerPlayer player) {
        // Every take starts with the Veil down. Takes that want it raise it again in their own
        // setup step.
        veil(player, false);
    }

    /** Casts a Uo Uo Seiryu ability, held for the given ticks. */
    protected static void cast(ServerPlayer player, String skill, int ticks) {
        // Prefixes the fruit's ability path, so "thunderclad_veil" becomes
        // "dravozo:uo_uo_seiryu/thunderclad_veil".
        castAbility(player, "dravozo:uo_uo_seiryu/" + skill, ticks);
    }

    /**
     * Raise or drop the Veil. Raising is a one-tick cast; dropping goes
     * through the toggle's own stop path.
     */
    protected static void veil(ServerPlayer player, boolean raised) {
        Ability ability = SeiryuAbilities.THUNDERCLAD_VEIL;
        // Dropping goes through stopToggle rather than a second cast.
        if (!raised) {
            AbilityManager.stopToggle(player, ability);
        } else {
            cast(player, "thunderclad_veil", 1);
        }
    }
}
