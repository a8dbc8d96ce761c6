package com.dravozo.core.ability;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.registry.DFAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * An ability whose activation becomes a form switch, dispatched to
 * {@link FormManager#request}/{@link FormManager#revert} rather than
 * running any ability logic of its own.
 *
 * <p>When the target form matches the player's current form, this reverts instead.
 */
public class FormSwitchAbility extends Ability {

    private final String targetForm;

    /**
     * Mastery keeps the builder default of 1.
     */
    public FormSwitchAbility(ResourceLocation id, String targetForm) {
        // No energy, cooldown, damage or knockback of its own.
        this(id, targetForm, AbilityStats.builder()
                .energy(0)
                .cooldown(0)
                .damage(0.0)
                .range(1.0)
                .knockback(0.0)
                .build());
    }

    public FormSwitchAbility(ResourceLocation id, String targetForm, AbilityStats stats) {
        super(id, CastType.FORM_SWITCH, stats);
        this.targetForm = targetForm;
    }

    public String targetForm() {
        return targetForm;
    }

    @Override
    public PhysicsProfile physics() {
        // Switching forms imposes nothing about movement by itself.
        return PhysicsProfile.NONE;
    }

    /** Requests the target form, or reverts when already in it; true if the switch went ahead. */
    public boolean trigger(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        // The target is compared by exact string match with the current form name. Any mismatch,
        // including no form, requests the target.
        FormManager.Result result = targetForm.equals(data.formName())
                ? FormManager.revert(player, FormManager.Reason.PLAYER)
                : FormManager.request(player, targetForm, FormManager.Reason.PLAYER);
        // WINDUP and CANCELLED count as going ahead alongside SWITCHED. Every other result returns
        // false.
        return result == FormManager.Result.SWITCHED
                || result == FormManager.Result.WINDUP
                || result == FormManager.Result.CANCELLED;
    }
}
