/*
 * Toggles a timed veil on the caster. Turning it on records the game time in a static per-player
 * map, sets a form flag, briefly marks the player busy and rooted, and sends the veil effect for
 * the full duration. Turning it off removes the entry, clears the flag and sends the effect with 0
 * duration. Each toggle tick stops the toggle once remainingTicks reaches zero, and players who
 * start tracking the user receive the effect for the time left; backdate moves the start earlier
 * to shorten that time.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ThundercladVeilAbility extends Ability {

    /**
     * Form flag set on the player while the veil is on and cleared when it turns off.
     */
    public static final int FLAG = FormFlags.fruit(2);
    public static final int GATHER_TICKS = 8;
    public static final int COCOON_TICKS = 16;

    /**
     * Start game time of each player's veil, keyed by UUID in one static map shared by all
     * players; the entry is removed when the toggle turns off.
     */
    private static final Map<UUID, Long> STARTED = new HashMap<>();

    public ThundercladVeilAbility() {
        super(
                UoUoSeiryu.id("thunderclad_veil"),
                CastType.TOGGLE,
                AbilityStats.builder()
                        .energy(30).cooldown(400).mastery(4)
                        .damage(0).range(0).knockback(0)
                        .extra("durationSeconds", 30.0, 1.0, 600.0,
                                "How long the veil lasts (pressing again ends it early).")
                        .extra("damageBonus", 0.10, 0.0, 2.0,
                                "Extra damage dealt while veiled (fraction).")
                        .extra("damageReduction", 0.25, 0.0, 0.9,
                                "Fraction of incoming damage the veil absorbs "
                                        + "(after the Hybrid's own reduction).")
                        .build()
        );
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.NONE;
    }

    @Override
    public boolean pausesRegeneration() {
        return false;
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean active) {
        ServerPlayer player = ctx.player();
        if (active) {
            STARTED.put(player.getUUID(), player.level().getGameTime());
            int duration = durationTicks();
            // The player is kept busy and rooted for 24 ticks at the start of the veil.
            AbilityManager.setBusy(player, 24);
            HybridCombat.root(player, 24);
            ServerFx.animate(player, UoUoSeiryu.anim("hybrid/thunderclad_veil"));
            FormFlags.set(player, FLAG, true);
            ServerFx.send(player, SeiryuFx.VEIL, player.position(), Vec3.ZERO,
                    1.0f, ctx.seed(), duration);
        } else {
            STARTED.remove(player.getUUID());
            FormFlags.set(player, FLAG, false);
            ServerFx.send(player, SeiryuFx.VEIL, player.position(), Vec3.ZERO, 0.0f, ctx.seed(), 0);
        }
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        // Ends the toggle once the time has run out or HybridCombat no longer reports the player
        // as veiled.
        if (remainingTicks(ctx.player()) <= 0) {
            AbilityManager.stopToggle(ctx.player(), this);
        }
    }

    @Override
    public void onStartTracking(ServerPlayer user, ServerPlayer tracker) {
        int left = remainingTicks(user);
        if (left > 0) {
            ServerFx.sendTo(tracker, SeiryuFx.VEIL, user, user.position(), Vec3.ZERO,
                    0.0f, 0L, left);
        }
    }

    public int durationTicks() {
        // Converts seconds to ticks at 20 per second with rounding, so the default 30 s gives 600;
        // the value is read from the config on each call, so a changed setting also affects veils
        // already running.
        return (int) Math.round(config().extra("durationSeconds") * 20.0);
    }

    public int remainingTicks(ServerPlayer player) {
        Long start = STARTED.get(player.getUUID());
        // No recorded start, or not veiled according to HybridCombat, counts as no time left.
        if (start == null || !HybridCombat.veiled(player)) {
            return 0;
        }
        // Start plus duration minus now, never below zero: a veil started at 1000 with 600 ticks
        // has 150 left at time 1450.
        return (int) Math.max(0L, start + durationTicks() - player.level().getGameTime());
    }

    public void backdate(ServerPlayer player, int ticks) {
        // Subtracting from the start cuts the remaining time by that many ticks; players without a
        // recorded start are left unchanged.
        STARTED.computeIfPresent(player.getUUID(), (k, v) -> v - ticks);
    }
}
