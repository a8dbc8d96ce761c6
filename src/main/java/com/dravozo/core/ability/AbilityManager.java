/*
 * Tracks each player's in-progress ability action on the server in static maps keyed by UUID, and
 * turns client input intents into casts. handleInput routes select, press and release. press runs
 * the shared check gate and then, by cast type, fires at once, starts a charge or channel, flips a
 * toggle or advances a combo; release finishes charges and channels. tickPlayer must run every
 * tick for each player to advance charges, channels, combo windows and toggles, and to
 * auto-release or interrupt them. Energy and cooldowns live on PlayerFruitData, and cancelAll,
 * cancelNotIn and forget clear the maps.
 */
package com.dravozo.core.ability;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.network.AbilityInputPayload;
import com.dravozo.core.physics.AutoStrike;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.registry.DFAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side owner of all casting, charging, channelling, combos and toggles; clients only send
 * input intents through {@link AbilityInputPayload}.
 */
public final class AbilityManager {

    /**
     * Records the form placement being charged and the tick the charge began. The held time (now
     * minus startTick) later becomes the charge fraction on release.
     */
    private record ChargeState(FormAbility entry, long startTick) {
    }

    /**
     * Also keeps the seed of the AbilityContext created at channel start, the same seed passed to
     * the start effects.
     */
    private record ChannelState(FormAbility entry, long startTick, long seed) {
    }

    /**
     * Mutable combo progress. step is the index of the last step performed, counting from 0, and
     * lastStepTick is when it fired. A press of the same ability within comboWindowTicks of
     * lastStepTick performs step + 1.
     */
    private static final class ComboState {
        final FormAbility entry;
        int step;
        long lastStepTick;

        ComboState(FormAbility entry) {
            this.entry = entry;
        }
    }

    /**
     * Key of the transient movement-speed modifier applied while charging. The same key removes
     * it, so adding and removing stay paired.
     */
    private static final ResourceLocation CHARGE_SLOW = DravoZo.id("charging_slow");
    /** Extra ticks of hold allowed beyond max-charge before auto-release (safety net). */
    private static final int MAX_HOLD_EXTRA = 60;

    /**
     * These maps are static and shared by all players. Being keyed by UUID, each player holds at
     * most one charge, one channel and one combo at a time. Entries leave only through the removal
     * paths in this class.
     */
    private static final Map<UUID, ChargeState> CHARGING = new HashMap<>();
    private static final Map<UUID, ChannelState> CHANNELLING = new HashMap<>();
    /** Players who released early and are held open until {@code minChannelTicks} elapses. */
    private static final Set<UUID> RELEASE_PENDING = new HashSet<>();
    /**
     * A fresh combo press replaces any earlier entry for the player.
     */
    private static final Map<UUID, ComboState> COMBOS = new HashMap<>();
    /** Busy-locks: player -> gametime the lock expires. */
    private static final Map<UUID, Long> BUSY_UNTIL = new HashMap<>();

    /**
     * Static utility; not instantiable.
     */
    private AbilityManager() {
    }

    // ==================================================================
    //  Input dispatch (server)
    // ==================================================================

    public static void handleInput(ServerPlayer player, AbilityInputPayload payload) {
        PlayerFruitData data = DFAttachments.data(player);
        switch (payload.action()) {
            case SELECT -> {
                FruitForm form = data.form();
                // A slot index is accepted only inside the current form's ability list. For
                // example, a form with 4 abilities accepts 0 to 3. Other indexes, or having no
                // form, are ignored without feedback.
                if (form != null && payload.slot() >= 0 && payload.slot() < form.abilities().size()) {
                    data.setSelected(payload.slot());
                }
            }
            case PRESS -> {
                // An ability id the registry does not know resolves to null, and the press or
                // release is dropped.
                Ability ability = AbilityRegistry.get(payload.ability());
                if (ability != null) press(player, ability);
            }
            case RELEASE -> {
                Ability ability = AbilityRegistry.get(payload.ability());
                if (ability != null) release(player, ability);
            }
        }
    }

    // ==================================================================
    //  Press / release
    // ==================================================================

    /** Find the ability's placement in the player's current form, or null. */
    @Nullable
    public static FormAbility entryFor(PlayerFruitData data, Ability ability) {
        // Returns null both when the player has no form and when the form does not place this
        // ability. Callers treat either case as not in the form.
        FruitForm form = data.form();
        return form == null ? null : form.find(ability.id());
    }

    /** Press an ability. For COMBO this means "perform the next step". */
    public static CastResult press(ServerPlayer player, Ability ability) {
        PlayerFruitData data = DFAttachments.data(player);
        FormAbility entry = entryFor(data, ability);
        if (entry == null) {
            // Ability not placed in the current form: its key does nothing.
            return data.hasFruit() ? CastResult.NOT_IN_FORM : CastResult.NO_FRUIT;
        }

        // Toggles flip off on a second press, unconditionally (no energy cost, never locked out).
        if (ability.castType() == CastType.TOGGLE && data.isToggleActive(ability.id())) {
            // Turning off passes cooldownOnOff as true, so the toggle's cooldown starts at the
            // moment it is switched off.
            setToggle(player, data, entry, false, true);
            return CastResult.TOGGLED;
        }

        // Continue an active combo.
        if (ability.castType() == CastType.COMBO) {
            ComboState combo = COMBOS.get(player.getUUID());
            long now = player.level().getGameTime();
            // Continues only for the same ability and only while now minus lastStepTick is at most
            // the window. With a 10-tick window and a step at tick 100, a press at tick 110
            // continues; a later press goes through the full gate as a new combo.
            if (combo != null && combo.entry.ability() == ability
                    && now - combo.lastStepTick <= ability.comboWindowTicks()) {
                return continueCombo(player, data, combo);
            }
        }

        // The gate is checked at charge 0. A CHARGED ability therefore only needs the zero-charge
        // cost up front, and its real cost is paid on release.
        CastResult check = check(player, data, entry, 0f);
        if (check != CastResult.SUCCESS) {
            feedback(player, data, entry, check);
            return check;
        }

        return switch (ability.castType()) {
            case INSTANT -> cast(player, data, entry, 1f);

            case CHARGED -> {
                // Nothing is paid yet. The start tick is stored, the player is slowed, and the
                // start hook and effects run.
                CHARGING.put(player.getUUID(), new ChargeState(entry, player.level().getGameTime()));
                setChargeSlow(player, true);
                AbilityContext ctx = new AbilityContext(entry, player, data, 0f);
                ability.onChargeStart(ctx);
                ServerFx.chargeStart(player, ability, ability.maxChargeTicks(), ctx.seed());
                yield CastResult.CHARGING;
            }

            case HELD -> {
                // HELD pays its full-charge cost up front. Its cooldown and mastery XP come later,
                // in endChannel.
                pay(player, data, energyCost(entry, 1f));
                data.setLastCombatTick(player.level().getGameTime());
                AbilityContext ctx = new AbilityContext(entry, player, data, 1f);
                // The context seed is stored so the channel and its start effects share one seed.
                CHANNELLING.put(player.getUUID(), new ChannelState(entry, player.level().getGameTime(), ctx.seed()));
                ability.onChannelStart(ctx);
                ServerFx.chargeStart(player, ability, ability.maxChannelTicks(), ctx.seed());
                // Pushes the reduced energy and new state to the client right away.
                CoreEvents.syncNow(player);
                yield CastResult.CHANNELLING;
            }

            case TOGGLE -> {
                // A toggle pays once when switched on. While it stays on, tickPlayer calls
                // toggleTick every tick without further charges here.
                pay(player, data, energyCost(entry, 1f));
                setToggle(player, data, entry, true, true);
                yield CastResult.TOGGLED;
            }

            case COMBO -> {
                // Step 0 runs immediately. The cooldown is held back until finishCombo, so later
                // steps are not blocked by it.
                ComboState combo = new ComboState(entry);
                COMBOS.put(player.getUUID(), combo);
                yield comboStep(player, data, combo, 0);
            }

            // FORM_SWITCH left the gate before the cooldown, energy and requirement checks.
            // Nothing is spent here, and the trigger result maps to SUCCESS or REQUIREMENT.
            case FORM_SWITCH -> ((FormSwitchAbility) ability).trigger(player)
                    ? CastResult.SUCCESS : CastResult.REQUIREMENT;
        };
    }

    /** Release an ability (channel/charge). Only affects actions actually held for this ability. */
    public static CastResult release(ServerPlayer player, Ability ability) {
        // A channel is checked before a charge. Only an action held for this same ability is
        // affected.
        ChannelState channel = CHANNELLING.get(player.getUUID());
        if (channel != null && channel.entry.ability() == ability) {
            long held = player.level().getGameTime() - channel.startTick;
            // For example, with minChannelTicks 10, a release after 4 ticks only marks the channel
            // pending. tickPlayer then ends it once held reaches 10.
            if (held < ability.minChannelTicks()) {
                RELEASE_PENDING.add(player.getUUID()); // hold open until the minimum elapses
            } else {
                endChannel(player, false);
            }
            return CastResult.SUCCESS;
        }
        ChargeState charging = CHARGING.get(player.getUUID());
        if (charging != null && charging.entry.ability() == ability) {
            // The charge state and the slow are removed before anything else. The charge therefore
            // ends whether the cast succeeds or is rejected below.
            CHARGING.remove(player.getUUID());
            setChargeSlow(player, false);
            PlayerFruitData data = DFAttachments.data(player);
            int held = (int) (player.level().getGameTime() - charging.startTick);
            // For example, maxChargeTicks 40 and 30 ticks held gives 0.75. Holding 100 ticks
            // clamps to 1.
            float frac = Mth.clamp((float) held / ability.maxChargeTicks(), 0f, 1f);

            // The charge isn't paid until release: if the reserve can't cover the full charge,
            // fire at whatever charge it can afford.
            if (!freeCast(player, data) && data.energy() < energyCost(charging.entry, frac)) {
                // Lowers the fraction to what the current energy covers instead of refusing the
                // cast.
                frac = affordableCharge(charging.entry, data.energy(), frac);
            }

            // The gate runs again at the final fraction, so suppression, cooldown, energy and
            // requirements are rechecked at release time. On failure the cancel hook and stop
            // effects run, and no energy is spent.
            CastResult ready = check(player, data, charging.entry, frac);
            if (ready != CastResult.SUCCESS) {
                ability.onChargeCancel(player);
                ServerFx.chargeStop(player, ability, false);
                ServerFx.stopAnimation(player);
                feedback(player, data, charging.entry, ready);
                return ready;
            }
            CastResult res = cast(player, data, charging.entry, frac);
            ServerFx.chargeStop(player, ability, true);
            return res;
        }
        // Reached when nothing is held for this ability, for example when tickPlayer already
        // auto-released or ended it.
        return CastResult.BUSY;
    }

    // ==================================================================
    //  The gate
    // ==================================================================

    /**
     * The central pre-activation gate. Order matters: cheap/global rejections first, then
     * per-ability requirements. It never spends anything.
     */
    public static CastResult check(ServerPlayer player, PlayerFruitData data, FormAbility entry, float charge) {
        Ability ability = entry.ability();
        // Global rejections come first: no fruit or spectator, suppression, disabled in config,
        // then too little mastery.
        if (!data.hasFruit() || player.isSpectator()) return CastResult.NO_FRUIT;
        if (Weakness.isSuppressed(player)) return CastResult.SUPPRESSED;
        if (!ability.config().enabled()) return CastResult.DISABLED;
        if (data.mastery() < ability.config().requiredMastery()) return CastResult.LOCKED;

        long now = player.level().getGameTime();
        UUID id = player.getUUID();
        if (isBusy(player, now)) return CastResult.BUSY;
        // An action already in progress for a different ability blocks the cast. An action for the
        // same ability does not.
        if (CHARGING.containsKey(id) && CHARGING.get(id).entry.ability() != ability) return CastResult.BUSY;
        if (CHANNELLING.containsKey(id) && CHANNELLING.get(id).entry.ability() != ability) return CastResult.BUSY;
        // Form switches skip the cooldown, energy and requirement checks entirely.
        if (ability.castType() == CastType.FORM_SWITCH) return CastResult.SUCCESS;

        if (data.isOnCooldown(ability.id(), now)) return CastResult.COOLDOWN;

        // A combo is gated on its step-0 cost with the placement's energy modifier. Other types
        // use energyCost at the given charge.
        float cost = ability.castType() == CastType.COMBO
                ? ability.comboStepCost(0) * entry.modifiers().energyCost()
                : energyCost(entry, charge);
        // A free cast (creative with the config flag, or a form with free abilities) ignores
        // energy here.
        if (!freeCast(player, data) && data.energy() < cost) return CastResult.NO_ENERGY;

        // checkRequirements returns either null or a reason. The reason is shown in red on the
        // action bar, so callers need not report REQUIREMENT again.
        Component reason = ability.checkRequirements(player, data);
        if (reason != null) {
            player.displayClientMessage(reason.copy().withStyle(ChatFormatting.RED), true);
            return CastResult.REQUIREMENT;
        }
        return CastResult.SUCCESS;
    }

    // ==================================================================
    //  Internal cast
    // ==================================================================

    /** Fire: spend, start cooldown, run the ability, auto-strike, grant mastery. */
    private static CastResult cast(ServerPlayer player, PlayerFruitData data, FormAbility entry, float charge) {
        Ability ability = entry.ability();
        long now = player.level().getGameTime();
        // Energy is paid and the cooldown set before the ability hook runs. The cooldown length
        // scales with the same charge fraction.
        pay(player, data, energyCost(entry, charge));
        data.startCooldown(ability.id(), now, cooldown(entry, data, charge));
        data.setLastCombatTick(now);

        AbilityContext ctx = new AbilityContext(entry, player, data, charge);
        // cast is only reached for INSTANT abilities, from press, and CHARGED abilities, from
        // release. CHARGED uses the release hook and the rest use activate.
        if (ability.castType() == CastType.CHARGED) {
            ability.release(ctx);
        } else {
            ability.activate(ctx);
        }
        AutoStrike.afterCast(ctx);
        // Mastery XP is also scaled by charge, then the new state is synced.
        Mastery.addXp(player, data, ability.masteryXp(charge));
        CoreEvents.syncNow(player);
        return CastResult.SUCCESS;
    }

    public static float energyCost(FormAbility entry, float charge) {
        // The base cost at this charge times the placement's multiplier. For example, a base of 20
        // with a modifier of 1.5 costs 30.
        return entry.ability().energyCost(charge) * entry.modifiers().energyCost();
    }

    public static int cooldown(FormAbility entry, PlayerFruitData data, float charge) {
        // The base cooldown at this charge is multiplied by the placement modifier and the mastery
        // multiplier, then rounded. For example, 100 × 0.8 × 0.9 gives 72 ticks.
        return Math.round(entry.ability().cooldownTicks(charge) * entry.modifiers().cooldown()
                * Mastery.cooldownMultiplier(data.mastery()));
    }

    private static void pay(ServerPlayer player, PlayerFruitData data, float cost) {
        // Free casts leave energy untouched; otherwise the cost is subtracted directly.
        if (freeCast(player, data)) return;
        data.setEnergy(data.energy() - cost);
    }

    /**
     * Bisects for the highest charge fraction at or below {@code maxCharge} whose energy cost
     * fits inside {@code energy}.
     */
    private static float affordableCharge(FormAbility entry, float energy, float maxCharge) {
        // Ten halvings narrow the range to maxCharge / 1024, and lo only moves to affordable
        // points. If even tiny charges cost too much, lo stays 0. For example, with a cost of 40 ×
        // charge and 10 energy, lo converges just below 0.25.
        float lo = 0f;
        float hi = maxCharge;
        for (int i = 0; i < 10; i++) {
            float mid = (lo + hi) * 0.5f;
            if (energyCost(entry, mid) <= energy) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    // ==================================================================
    //  Toggles
    // ==================================================================

    /** Forcibly turn off a toggle. */
    public static void stopToggle(ServerPlayer player, Ability ability) {
        PlayerFruitData data = DFAttachments.data(player);
        if (data.isToggleActive(ability.id())) {
            FormAbility entry = entryFor(data, ability);
            // When the ability is not placed in the current form, a bare FormAbility wraps it. The
            // off hook and cooldown still run, with that wrapper's modifiers.
            setToggle(player, data, entry == null ? new FormAbility(ability) : entry, false, true);
        }
    }

    /**
     * Flip a toggle's state, running its on/off hooks. Turning off starts the ability's
     * cooldown when {@code cooldownOnOff} is set.
     */
    private static void setToggle(ServerPlayer player, PlayerFruitData data, FormAbility entry,
            boolean active, boolean cooldownOnOff) {
        Ability ability = entry.ability();
        // Setting a toggle to the state it already has does nothing. A repeated off therefore
        // neither reruns the hook nor restarts the cooldown.
        if (data.isToggleActive(ability.id()) == active) return;
        // The stored state changes before the hook runs, so the hook sees the new state.
        data.setToggle(ability.id(), active);
        ability.onToggle(new AbilityContext(entry, player, data, 1f), active);
        if (!active && cooldownOnOff) {
            data.startCooldown(ability.id(), player.level().getGameTime(),
                    cooldown(entry, data, 1f));
        }
        CoreEvents.syncNow(player);
    }

    // ==================================================================
    //  Combos
    // ==================================================================

    private static CastResult continueCombo(ServerPlayer player, PlayerFruitData data, ComboState combo) {
        // A continuation rechecks only suppression and energy, not cooldown or requirements.
        // Either failure ends the combo, which starts its cooldown.
        if (Weakness.isSuppressed(player)) {
            finishCombo(player, data, combo);
            feedback(player, data, combo.entry, CastResult.SUPPRESSED);
            return CastResult.SUPPRESSED;
        }
        int next = combo.step + 1;
        // The cost is for the next step index with the placement's energy multiplier.
        float cost = combo.entry.ability().comboStepCost(next) * combo.entry.modifiers().energyCost();
        if (!freeCast(player, data) && data.energy() < cost) {
            finishCombo(player, data, combo);
            feedback(player, data, combo.entry, CastResult.NO_ENERGY);
            return CastResult.NO_ENERGY;
        }
        return comboStep(player, data, combo, next);
    }

    private static CastResult comboStep(ServerPlayer player, PlayerFruitData data, ComboState combo, int step) {
        Ability ability = combo.entry.ability();
        long now = player.level().getGameTime();
        // Pays for this step and advances step and lastStepTick, which opens a new window from
        // now.
        pay(player, data, ability.comboStepCost(step) * combo.entry.modifiers().energyCost());
        data.setLastCombatTick(now);
        combo.step = step;
        combo.lastStepTick = now;
        ability.comboStep(new AbilityContext(combo.entry, player, data, 1f), step);
        // Mastery XP for a full cast is split across the steps; for example, 3 steps each give a
        // third. Math.max keeps the divisor at least 1.
        Mastery.addXp(player, data, ability.masteryXp(1f) / Math.max(1, ability.maxComboSteps()));
        // With maxComboSteps 3, steps 0 and 1 return COMBO_STEP. Step 2 finishes the combo, starts
        // its cooldown and returns SUCCESS.
        if (step + 1 >= ability.maxComboSteps()) {
            finishCombo(player, data, combo);
        }
        CoreEvents.syncNow(player);
        return step + 1 >= ability.maxComboSteps() ? CastResult.SUCCESS : CastResult.COMBO_STEP;
    }

    private static void finishCombo(ServerPlayer player, PlayerFruitData data, ComboState combo) {
        // Removes the map entry only if it is still this combo, so a newer combo for the player is
        // left in place. The cooldown starts either way.
        if (COMBOS.get(player.getUUID()) == combo) COMBOS.remove(player.getUUID());
        data.startCooldown(combo.entry.ability().id(), player.level().getGameTime(),
                cooldown(combo.entry, data, 1f));
    }

    // ==================================================================
    //  Channels / charges / release pending
    // ==================================================================

    private static void endChannel(ServerPlayer player, boolean interrupted) {
        // The channel and its pending flag are removed first. If no channel exists, nothing else
        // happens, so callers may call this freely.
        ChannelState channel = CHANNELLING.remove(player.getUUID());
        RELEASE_PENDING.remove(player.getUUID());
        if (channel == null) return;
        PlayerFruitData data = DFAttachments.data(player);
        Ability ability = channel.entry.ability();
        int held = (int) (player.level().getGameTime() - channel.startTick);
        // Both a normal end and an interruption run the end hook with the ticks held, start the
        // cooldown and grant full mastery XP.
        ability.onChannelEnd(new AbilityContext(channel.entry, player, data, 1f), held, interrupted);
        data.startCooldown(ability.id(), player.level().getGameTime(),
                cooldown(channel.entry, data, 1f));
        Mastery.addXp(player, data, ability.masteryXp(1f));
        // The stop effect gets a success flag only for a normal end. An interruption also stops
        // the player's animation.
        ServerFx.chargeStop(player, ability, !interrupted);
        if (interrupted) ServerFx.stopAnimation(player);
        CoreEvents.syncNow(player);
    }

    // ==================================================================
    //  Per-tick maintenance
    // ==================================================================

    public static void tickPlayer(ServerPlayer player, PlayerFruitData data) {
        // Charges, channels, combos and toggles are handled in that order, each from the state as
        // it stands at that point.
        long now = player.level().getGameTime();
        UUID id = player.getUUID();
        boolean suppressed = Weakness.isSuppressed(player);

        // Charging: tick the ability, auto-release past maxChargeTicks + safety, cancel if
        // suppressed, dead, or the ability is no longer in the current form.
        ChargeState charge = CHARGING.get(id);
        if (charge != null) {
            int held = (int) (now - charge.startTick);
            // The charge is cancelled when its ability is no longer in the player's current form,
            // for example after a form change.
            boolean formGone = entryFor(data, charge.entry.ability()) == null;
            if (suppressed || !player.isAlive() || formGone) {
                cancelCharge(player);
            } else if (held > charge.entry.ability().maxChargeTicks() + MAX_HOLD_EXTRA) {
                release(player, charge.entry.ability());
            } else {
                charge.entry.ability().onChargeTick(
                        new AbilityContext(charge.entry, player, data, 0f), held);
            }
        }

        // Channels: tick the ability, honor release-pending, auto-end at max ticks; interrupt if
        // suppressed, dead, or the ability is no longer in the current form.
        ChannelState channel = CHANNELLING.get(id);
        if (channel != null) {
            int held = (int) (now - channel.startTick);
            Ability ability = channel.entry.ability();
            // Suppression, death or leaving the form count as interruptions.
            if (suppressed || !player.isAlive() || entryFor(data, ability) == null) {
                endChannel(player, true);
            } else if (held >= ability.maxChannelTicks()
                    || !ability.channelTick(new AbilityContext(channel.entry, player, data, 1f), held)) {
                endChannel(player, false);
            } else if (held >= ability.minChannelTicks() && RELEASE_PENDING.contains(id)) {
                endChannel(player, false);
            }
        }

        // Combo windows.
        ComboState combo = COMBOS.get(id);
        // A strict greater-than matches press, which still continues at exactly the window length.
        // Expiry starts the combo's cooldown.
        if (combo != null && now - combo.lastStepTick > combo.entry.ability().comboWindowTicks()) {
            finishCombo(player, data, combo);
        }

        // Toggles: tick each active one; flipped off if suppressed, out of energy, disabled,
        // unknown, or no longer part of the active form.
        if (data.hasActiveToggles()) {
            // Iterates over a copy because turning toggles off changes the active set during the
            // loop.
            for (ResourceLocation toggleId : List.copyOf(data.activeToggles())) {
                Ability ability = AbilityRegistry.get(toggleId);
                FormAbility entry = ability == null ? null : entryFor(data, ability);
                if (entry == null) {
                    if (ability == null) {
                        // An id the registry no longer knows is cleared without any hook or
                        // cooldown.
                        data.setToggle(toggleId, false);
                    } else {
                        setToggle(player, data, new FormAbility(ability), false, true);
                    }
                    continue;
                }
                // Energy at or below 0.01 counts as empty, so rounding leftovers do not keep a
                // toggle running.
                boolean energyDead = !freeCast(player, data) && data.energy() <= 0.01f;
                if (suppressed || energyDead || !ability.config().enabled()) {
                    setToggle(player, data, entry, false, true);
                    continue;
                }
                ability.toggleTick(new AbilityContext(entry, player, data, 1f));
            }
        }

        // Periodic cooldown prune so the map doesn't accumulate expired entries.
        if (now % 100L == 0L) {
            data.pruneCooldowns(now);
        }
    }

    // ==================================================================
    //  Cancellation / cleanup
    // ==================================================================

    public static void cancelCharge(ServerPlayer player) {
        // Charges pay nothing until release, so cancelling spends nothing, refunds nothing and
        // starts no cooldown.
        ChargeState charge = CHARGING.remove(player.getUUID());
        if (charge != null) {
            setChargeSlow(player, false);
            charge.entry.ability().onChargeCancel(player);
            ServerFx.chargeStop(player, charge.entry.ability(), false);
            ServerFx.stopAnimation(player);
        }
    }

    /** Cancel all in-progress actions and active toggles. Does NOT reset cooldowns. */
    public static void cancelAll(ServerPlayer player) {
        cancelCharge(player);
        // The interrupted channel still gets its cooldown and XP through endChannel. Combos and
        // busy-locks are dropped without a cooldown.
        endChannel(player, true);
        COMBOS.remove(player.getUUID());
        BUSY_UNTIL.remove(player.getUUID());
        PlayerFruitData data = DFAttachments.data(player);
        // Toggles are cleared directly, and their off hook runs without starting a cooldown,
        // unlike setToggle.
        for (ResourceLocation id : List.copyOf(data.activeToggles())) {
            Ability ability = AbilityRegistry.get(id);
            data.setToggle(id, false);
            if (ability != null) {
                FormAbility entry = entryFor(data, ability);
                ability.onToggle(new AbilityContext(
                        entry != null ? entry : new FormAbility(ability), player, data, 1f), false);
            }
        }
    }

    /**
     * Cancel only the actions whose ability is not part of {@code target} — used when the player
     * switches to a form that still shares some abilities, so holds on kept abilities survive the
     * swap. Kept toggles are untouched; toggles dropped by the swap are turned off and start
     * their cooldown.
     */
    public static void cancelNotIn(ServerPlayer player, FruitForm target) {
        UUID id = player.getUUID();
        ChargeState charge = CHARGING.get(id);
        // Each action is kept when the target form still places its ability, and cancelled
        // otherwise.
        if (charge != null && target.find(charge.entry.ability().id()) == null) {
            cancelCharge(player);
        }
        ChannelState channel = CHANNELLING.get(id);
        if (channel != null && target.find(channel.entry.ability().id()) == null) {
            endChannel(player, true);
        }
        ComboState combo = COMBOS.get(id);
        if (combo != null && target.find(combo.entry.ability().id()) == null) {
            // A dropped combo is removed without starting its cooldown.
            COMBOS.remove(id);
        }
        PlayerFruitData data = DFAttachments.data(player);
        for (ResourceLocation toggleId : List.copyOf(data.activeToggles())) {
            if (target.find(toggleId) == null) {
                Ability ability = AbilityRegistry.get(toggleId);
                if (ability == null) {
                    data.setToggle(toggleId, false);
                } else {
                    FormAbility entry = entryFor(data, ability);
                    setToggle(player, data, entry != null ? entry : new FormAbility(ability), false, true);
                }
            }
        }
    }

    /**
     * Purge all server-side state for a player without firing stop hooks or clearing cooldowns.
     */
    public static void forget(UUID player) {
        // Only the maps are cleared. Data kept on the player, such as toggles, energy and
        // cooldowns, is not changed.
        CHARGING.remove(player);
        CHANNELLING.remove(player);
        RELEASE_PENDING.remove(player);
        COMBOS.remove(player);
        BUSY_UNTIL.remove(player);
    }

    // ==================================================================
    //  State queries
    // ==================================================================

    public static boolean isCharging(Player player) {
        return CHARGING.containsKey(player.getUUID());
    }

    @Nullable
    public static Ability chargingAbility(Player player) {
        ChargeState state = CHARGING.get(player.getUUID());
        return state == null ? null : state.entry.ability();
    }

    @Nullable
    public static Ability channellingAbility(Player player) {
        ChannelState state = CHANNELLING.get(player.getUUID());
        return state == null ? null : state.entry.ability();
    }

    /** True if the player is mid-charge, mid-channel or locked by {@link #setBusy(ServerPlayer, int)}. */
    public static boolean isOccupied(ServerPlayer player) {
        UUID id = player.getUUID();
        // A pending combo or an active toggle does not count as occupied.
        return CHARGING.containsKey(id) || CHANNELLING.containsKey(id) || isBusy(player, player.level().getGameTime());
    }

    /** Lock the player's abilities for the given ticks. */
    public static void setBusy(ServerPlayer player, int ticks) {
        // Overwrites any existing lock. A tick count of 0 or less gives a lock that isBusy already
        // treats as expired.
        BUSY_UNTIL.put(player.getUUID(), player.level().getGameTime() + ticks);
    }

    /** Drop a busy-lock before it expires. */
    public static void clearBusy(ServerPlayer player) {
        BUSY_UNTIL.remove(player.getUUID());
    }

    private static boolean isBusy(ServerPlayer player, long now) {
        Long until = BUSY_UNTIL.get(player.getUUID());
        // The lock holds while now is before the stored tick and ends exactly at it.
        return until != null && until > now;
    }

    public static boolean freeCast(Player player, PlayerFruitData data) {
        // Free when either the creative rule applies or the current form's config makes all its
        // abilities free.
        return freeEnergy(player) || (data.form() != null && data.form().config().freeAbilities());
    }

    public static boolean freeEnergy(Player player) {
        // Requires both creative mode and the config flag.
        return player.isCreative() && CoreConfig.CREATIVE_FREE_ENERGY.get();
    }

    private static void setChargeSlow(ServerPlayer player, boolean slow) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Players without a movement-speed attribute are left unchanged.
        if (speed == null) {
            return;
        }
        if (slow) {
            // ADD_MULTIPLIED_TOTAL with -0.45 cuts final speed by 45%. Updating by the same id
            // means repeated starts never stack.
            speed.addOrUpdateTransientModifier(new AttributeModifier(CHARGE_SLOW, -0.45,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            speed.removeModifier(CHARGE_SLOW);
        }
    }

    private static void feedback(ServerPlayer player, PlayerFruitData data, FormAbility entry, CastResult result) {
        Ability ability = entry.ability();
        DevilFruit fruit = data.fruit();
        Component message = switch (result) {
            // Remaining ticks become seconds with one decimal; for example, 30 ticks shows as 1.5.
            case COOLDOWN -> Component.translatable(result.messageKey, ability.displayName(),
                    String.format(Locale.ROOT, "%.1f",
                            data.cooldownTicksLeft(ability.id(), player.level().getGameTime()) / 20f));
            // The message quotes the zero-charge cost, rounded up. With no fruit there is no
            // message.
            case NO_ENERGY -> fruit == null ? null
                    : fruit.message("no_energy", Mth.ceil(energyCost(entry, 0f)));
            case LOCKED -> Component.translatable(result.messageKey, ability.displayName(),
                    ability.config().requiredMastery());
            case DISABLED -> Component.translatable(result.messageKey, ability.displayName());
            case SUPPRESSED -> Component.translatable(result.messageKey);
            // Other results, such as BUSY, COOLDOWN from combos or REQUIREMENT (already shown by
            // check), produce no message here.
            default -> null;
        };
        if (message == null) return;
        player.displayClientMessage(message.copy().withStyle(
                result == CastResult.SUPPRESSED ? ChatFormatting.BLUE : ChatFormatting.RED), true);
        // Suppression is shown in blue instead of red and also plays a suppression effect at the
        // player's position.
        if (result == CastResult.SUPPRESSED) {
            ServerFx.send(player, CoreFx.SUPPRESSED, player.position(), Vec3.ZERO, 1f, 0L, 0);
        }
    }

    public static List<String> describe(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        UUID id = player.getUUID();
        // Produces one readable line per charge, channel or combo the player currently has,
        // including the combo's step index.
        if (CHARGING.containsKey(id)) out.add("charging " + CHARGING.get(id).entry.ability().id());
        if (CHANNELLING.containsKey(id)) out.add("channelling " + CHANNELLING.get(id).entry.ability().id());
        if (COMBOS.containsKey(id)) out.add("combo " + COMBOS.get(id).entry.ability().id() + " step " + COMBOS.get(id).step);
        return out;
    }
}
