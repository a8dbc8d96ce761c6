/*
 * Manages a player's switch between the forms of their fruit, and the form's effect on the
 * player's stats. request is the single entry point, and revert and cycle route through it. A
 * deliberate switch into a non-base form first passes validate, then either applies at once or
 * waits through a timed windup. A windup is held in the static WINDUPS map, keyed by player UUID;
 * tickWindup checks it on each tick and then calls validate and apply. tick also runs the
 * automatic reverts and the energy drain for the active form, and the attribute helpers swap form
 * modifiers while keeping the player's health.
 */
package com.dravozo.core.form;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFTriggers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * Owns the form lifecycle: switching in and out of forms, the optional
 * windup before a form applies, revert triggers (water, dimension,
 * condition, depletion) and the form attribute modifiers.
 */
public final class FormManager {

    /**
     * Modifier id placed on the creative-flight attribute by applyAttributes when the form can
     * fly, and taken off again by removeModifiers.
     */
    private static final ResourceLocation FLIGHT_ID = DravoZo.id("form/flight");
    /**
     * Id of the movement slow added during a windup and removed in endWindup; -0.6 with
     * ADD_MULTIPLIED_TOTAL scales the final speed by 0.4, e.g. 0.1 becomes 0.04.
     */
    private static final ResourceLocation WINDUP_SLOW =
        DravoZo.id("form_windup_slow");

    /**
     * Decides which rules run. Only PLAYER is validated, pays energy, can start a windup and
     * starts the cooldown. LOGIN, DEATH and POWER_LOST play no effects, and WATER, DEPLETED,
     * DIMENSION and CONDITION show a "reverted" message.
     */
    public enum Reason {
        /** Deliberate request by the player. */
        PLAYER,
        /**
         * Handled like any other non-player reason: no validation, entry cost, windup or cooldown.
         */
        COMMAND,
        /** Death: no landing ramp, no FX. */
        DEATH,
        /** Water (only if {@code REVERT_IN_WATER=true}). */
        WATER,
        /** Energy depleted (only if {@code REVERT_ON_DEPLETION=true}). */
        DEPLETED,
        /**
         * DIMENSION and CONDITION are raised by tick when the active form is no longer allowed in
         * the current dimension or no longer meets its condition.
         */
        DIMENSION,
        CONDITION,
        /** Fruit power lost: no FX. */
        POWER_LOST,
        LOGIN
    }

    /**
     * Returned by request, cycle and check; feedback turns LOCKED, COOLDOWN, NO_ENERGY,
     * SUPPRESSED, DIMENSION and CONDITION into action-bar messages.
     */
    public enum Result {
        SWITCHED,
        /** Already in that form: nothing to do. */
        ALREADY,
        NO_FRUIT,
        UNKNOWN_FORM,
        LOCKED,
        COOLDOWN,
        NO_ENERGY,
        SUPPRESSED,
        /** Windup in progress or abilities occupied. */
        BUSY,
        /**
         * DIMENSION and CONDITION here are refusals from validate, unlike the Reason constants of
         * the same names.
         */
        DIMENSION,
        CONDITION,
        /** Committed: the switch will take effect after the windup. */
        WINDUP,
        /** The player's request canceled the running windup. */
        CANCELLED
    }

    /**
     * A pending switch: the form to enter and the game tick at which the cast completes.
     */
    private record Windup(FruitForm target, long endTick) {
    }

    /**
     * At most one windup per player; having an entry counts as busy. Entries leave only through
     * endWindup, which is reached from cancelWindup, tickWindup and forget.
     */
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();

    private FormManager() {
    }

    /**
     * An empty formName means the base form. Reverting to base and every non-player reason skip
     * validation, so only a deliberate awakening can be refused by the rules.
     */
    public static Result request(ServerPlayer player, String formName, Reason reason) {
        PlayerFruitData data = DFAttachments.data(player);
        DevilFruit fruit = data.fruit();
        if (fruit == null) {
            return Result.NO_FRUIT;
        }
        FruitForm target = formName.isEmpty() ? fruit.baseForm() : fruit.form(formName);
        if (target == null) {
            return Result.UNKNOWN_FORM;
        }
        // Windup in progress: a player request for another form is refused; anything else cancels it
        if (WINDUPS.containsKey(player.getUUID())) {
            // With a windup running, a player asking for another non-base form gets BUSY, and a
            // player asking for base gets CANCELLED with no switch. Any other reason cancels the
            // windup and then goes on to switch.
            if (reason == Reason.PLAYER && !target.isBase()) {
                return Result.BUSY;
            }
            cancelWindup(player);
            if (reason == Reason.PLAYER) {
                return Result.CANCELLED;
            }
        }
        FruitForm current = fruit.formOrBase(data.formName());
        // Forms are compared by reference, so the target must be the same instance the fruit
        // returns.
        if (current == target) {
            return Result.ALREADY;
        }
        // Deliberate awakenings respect every rule
        if (reason == Reason.PLAYER && !target.isBase()) {
            // Single-slot array used as an out parameter: validate stores the condition's message
            // here alongside the Result.
            Component[] conditionMessage = new Component[1];
            Result refusal = validate(player, data, target, conditionMessage);
            if (refusal != null) {
                feedback(player, data, target, refusal, conditionMessage[0]);
                return refusal;
            }
            // The rules already passed here, and tickWindup checks them again when the cast ends,
            // because the state may change during the cast.
            int castTicks = target.config().castTicks();
            if (castTicks > 0) {
                startWindup(player, target, castTicks);
                return Result.WINDUP;
            }
        }
        // Non-player reasons and reverts to base arrive here unchecked.
        apply(player, data, fruit, current, target, reason);
        return Result.SWITCHED;
    }

    /** Reverts to base form ("" selects the base form). */
    public static Result revert(ServerPlayer player, Reason reason) {
        return request(player, "", reason);
    }

    /** Cycles base to first to second and so on. */
    public static Result cycle(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        DevilFruit fruit = data.fruit();
        if (fruit == null) {
            return Result.NO_FRUIT;
        }
        if (!fruit.hasForms()) {
            return Result.ALREADY;
        }
        // With three forms and the current index 2, (2 + 1) % 3 = 0 wraps around to
        // forms().get(0). The step goes through request as PLAYER, so it is validated and can hit
        // a windup or a cooldown.
        int index = fruit.formOrBase(data.formName()).index();
        FruitForm next = fruit.forms().get((index + 1) % fruit.forms().size());
        return request(player, next.isBase() ? "" : next.name(), Reason.PLAYER);
    }

    /** Dry rule check without switching. */
    public static Result check(ServerPlayer player, String formName) {
        PlayerFruitData data = DFAttachments.data(player);
        DevilFruit fruit = data.fruit();
        if (fruit == null) {
            return Result.NO_FRUIT;
        }
        FruitForm target = formName.isEmpty() ? fruit.baseForm() : fruit.form(formName);
        if (target == null) {
            return Result.UNKNOWN_FORM;
        }
        if (WINDUPS.containsKey(player.getUUID())) {
            return Result.BUSY;
        }
        if (fruit.formOrBase(data.formName()) == target) {
            return Result.ALREADY;
        }
        if (target.isBase()) {
            // Reverting to base is always allowed
            return Result.SWITCHED;
        }
        Result refusal = validate(player, data, target, new Component[1]);
        return refusal == null ? Result.SWITCHED : refusal;
    }

    /** The prerequisite checklist for entering a form. */
    @Nullable
    private static Result validate(ServerPlayer player, PlayerFruitData data, FruitForm target,
                                   Component[] conditionMessage) {
        // The first failing check wins, so a suppressed player who is also on cooldown gets
        // SUPPRESSED. Null means every check passed.
        long now = player.level().getGameTime();
        if (Weakness.isSuppressed(player)) {
            return Result.SUPPRESSED;
        }
        if (data.mastery() < target.config().requiredMastery()) {
            return Result.LOCKED;
        }
        if (AbilityManager.isOccupied(player)) {
            return Result.BUSY;
        }
        if (data.isOnCooldown(PlayerFruitData.FORM_COOLDOWN, now)) {
            return Result.COOLDOWN;
        }
        if (!target.allowedIn(player.level().dimension())) {
            return Result.DIMENSION;
        }
        // The assignment inside the test stores the condition's non-null message in slot 0, which
        // feedback later shows as the refusal text.
        if (target.condition() != null && (conditionMessage[0] = target.condition().check(player, data)) != null) {
            return Result.CONDITION;
        }
        // Skipped when energy is free. Otherwise entry needs energy of at least the cost: with 30
        // energy and a cost of 40 the result is NO_ENERGY.
        if (!AbilityManager.freeEnergy(player) && data.energy() < target.config().enterEnergyCost()) {
            return Result.NO_ENERGY;
        }
        return null;
    }

    private static void apply(ServerPlayer player, PlayerFruitData data, DevilFruit fruit,
                              FruitForm current, FruitForm target, Reason reason) {
        long now = player.level().getGameTime();
        AbilityManager.cancelNotIn(player, target);

        // The cost is charged under the same conditions validate checked it, so a free-energy
        // player pays nothing.
        if (reason == Reason.PLAYER && !target.isBase() && !AbilityManager.freeEnergy(player)) {
            data.setEnergy(data.energy() - target.config().enterEnergyCost());
        }

        // Landing-ramp decision BEFORE touching flight attributes
        boolean airborne = !player.onGround() && !player.isInWater() && !player.isPassenger();

        applyAttributes(player, target);

        // Base is stored as the empty name, matching request's convention.
        data.setForm(target.isBase() ? "" : target.name());
        // Clearing the flags drops flag 1, the boost flag, so boost drain stops after every
        // switch.
        data.setFlags(0);
        player.setForcedPose(target.forcedPose());

        // Safe landing is granted only when leaving a flying form for a non-flying one while in
        // the air, and never on death.
        if (current.canFly() && !target.canFly() && airborne && reason != Reason.DEATH) {
            SafeLanding.grant(player);
        }

        // Keeps the selected ability index in range: selection 3 with a 2-ability form becomes 1,
        // and a form with no abilities gives 0.
        if (data.selected() >= target.abilities().size()) {
            data.setSelected(Math.max(0, target.abilities().size() - 1));
        }

        if (reason == Reason.PLAYER) {
            // On deactivation the time applies to the form we LEAVE
            FruitForm timed = target.isBase() ? current : target;
            data.startCooldown(PlayerFruitData.FORM_COOLDOWN, now, timed.config().switchCooldownTicks());
        }

        player.refreshDimensions();

        // Falls back to the fruit's shared form-change effect when the form defines none.
        ResourceLocation fx = target.isBase() ? current.exitFx() : target.enterFx();
        if (fx == null) {
            fx = fruit.fx().formChange();
        }
        if (reason != Reason.LOGIN && reason != Reason.DEATH && reason != Reason.POWER_LOST) {
            // The float argument is 0 for a revert and 1 for an entry.
            ServerFx.send(player, fx, player.position(), Vec3.ZERO,
                target.isBase() ? 0f : 1f, player.getRandom().nextLong(), target.index());
            // Reverting plays the left form's exit animation, entering plays
            // the target's entrance animation
            ResourceLocation animation = target.isBase() ? current.exitAnimation() : target.enterAnimation();
            if (animation != null) {
                ServerFx.animate(player, animation);
            }
        }
        if (reason == Reason.WATER || reason == Reason.DEPLETED || reason == Reason.DIMENSION
            || reason == Reason.CONDITION) {
            // The key ends in the lower-cased reason, e.g.
            // "message.dravozo.form.reverted.water".
            player.displayClientMessage(Component.translatable(
                "message.dravozo.form.reverted." + reason.name().toLowerCase(Locale.ROOT),
                current.displayName()).withStyle(ChatFormatting.GRAY), true);
        }
        if (!target.isBase()) {
            DFTriggers.CHANGED_FORM.get().trigger(player, fruit.id(), target.name());
        }
        ServerFx.formState(player, reason == Reason.DEATH ? 128 : 0);
        CoreEvents.syncNow(player);
    }

    /**
     * Windup: the pose plays, the movement slows, and at the
     * end of the cast the form applies; if anything fails mid-windup the
     * cast is discarded.
     */
    private static void startWindup(ServerPlayer player, FruitForm target, int castTicks) {
        // With game time 1000 and castTicks 40, endTick is 1040, and tickWindup applies the form
        // on the first tick whose game time is 1040 or later. Busy is set for 41 ticks.
        WINDUPS.put(player.getUUID(), new Windup(target, player.level().getGameTime() + castTicks));
        AbilityManager.setBusy(player, castTicks + 1);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(WINDUP_SLOW,
                -0.6, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        ServerFx.chargeStart(player, target.id(), castTicks, player.getRandom().nextLong());
        // When a windup animation is played here, cancelWindup stops it.
        if (target.windupAnimation() != null) {
            ServerFx.animate(player, target.windupAnimation());
        }
    }

    /** The form being awakened right now, null if there is no windup. */
    @Nullable
    public static FruitForm windupTarget(ServerPlayer player) {
        // A player with no entry in WINDUPS gives null.
        Windup windup = WINDUPS.get(player.getUUID());
        return windup == null ? null : windup.target;
    }

    /**
     * Cancels the windup with the failed charge-stop effect. The animation is stopped only when
     * the target has a windup animation, mirroring startWindup.
     */
    public static void cancelWindup(ServerPlayer player) {
        Windup windup = endWindup(player);
        if (windup != null) {
            ServerFx.chargeStop(player, windup.target.id(), false);
            if (windup.target.windupAnimation() != null) {
                ServerFx.stopAnimation(player);
            }
        }
    }

    /**
     * Removes the entry and undoes the busy mark and the speed slow, but sends no effects; callers
     * choose cancel or success visuals. Returns null when no windup existed.
     */
    @Nullable
    private static Windup endWindup(ServerPlayer player) {
        Windup windup = WINDUPS.remove(player.getUUID());
        if (windup != null) {
            AbilityManager.clearBusy(player);
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                speed.removeModifier(WINDUP_SLOW);
            }
        }
        return windup;
    }

    /**
     * Called on every tick. It cancels when the fruit is gone or changed, the player is dead, or
     * the player is suppressed, and otherwise waits for endTick before finishing.
     */
    private static void tickWindup(ServerPlayer player, PlayerFruitData data) {
        Windup windup = WINDUPS.get(player.getUUID());
        if (windup == null) {
            return;
        }
        DevilFruit fruit = data.fruit();
        // If the situation changed mid-cast (suppression, lost fruit, death): cancel
        if (fruit == null || windup.target.fruit() != fruit || !player.isAlive()
            || Weakness.isSuppressed(player)) {
            cancelWindup(player);
            return;
        }
        if (player.level().getGameTime() < windup.endTick) {
            return;
        }
        // endWindup runs before validate, so the busy mark from startWindup is cleared before
        // validate asks AbilityManager.isOccupied.
        endWindup(player);
        // End-of-cast checklist: aborts if the rules failed during the cast
        Component[] conditionMessage = new Component[1];
        Result refusal = validate(player, data, windup.target, conditionMessage);
        if (refusal != null) {
            ServerFx.chargeStop(player, windup.target.id(), false);
            feedback(player, data, windup.target, refusal, conditionMessage[0]);
            return;
        }
        ServerFx.chargeStop(player, windup.target.id(), true);
        // The current form is read again at completion rather than remembered from the start of
        // the cast.
        apply(player, data, fruit, fruit.formOrBase(data.formName()), windup.target, Reason.PLAYER);
    }

    /** Drops the per-player windup and landing state. */
    public static void forget(ServerPlayer player) {
        // Removes the windup with no effects, then the landing state.
        endWindup(player);
        SafeLanding.forget(player.getUUID());
    }

    /** The boost flag: only set while the form is boostable and not suppressed. */
    public static void setBoosting(ServerPlayer player, boolean boosting) {
        FruitForm form = DFAttachments.data(player).form();
        // Requesting boost in a non-boostable form or while suppressed clears flag 1 instead of
        // setting it.
        FormFlags.set(player, 1,
            boosting && form != null && form.boostable() && !Weakness.isSuppressed(player));
    }

    /** Server tick: windup, landing, revert triggers and energy drain. */
    public static void tick(ServerPlayer player, PlayerFruitData data) {
        // Windup and landing run even without an active form; the revert checks below stop at the
        // first revert.
        tickWindup(player, data);
        SafeLanding.tick(player);

        FruitForm form = data.form();
        if (form == null || form.isBase()) {
            return;
        }
        // data.suppressed() reverts only when REVERT_IN_WATER is enabled.
        if (data.suppressed() && CoreConfig.REVERT_IN_WATER.get()) {
            revert(player, Reason.WATER);
            return;
        }
        if (!form.allowedIn(player.level().dimension())) {
            revert(player, Reason.DIMENSION);
            return;
        }
        // The condition is polled only when tickCount is a multiple of 20, i.e. once every 20
        // ticks.
        if (form.condition() != null && player.tickCount % 20 == 0
            && form.condition().check(player, data) != null) {
            revert(player, Reason.CONDITION);
            return;
        }
        double drain = drainPerSecond(form, data);
        // Free energy does not drain UNLESS the form has a time limit
        if (drain > 0 && (form.config().timeLimitSeconds() > 0 || !AbilityManager.freeEnergy(player))) {
            data.setEnergy((float) (data.energy() - drain / 20.0));
            // Energy may stay at zero or below when REVERT_ON_DEPLETION is off.
            if (data.energy() <= 0.0f && CoreConfig.REVERT_ON_DEPLETION.get()) {
                revert(player, Reason.DEPLETED);
            }
        }
    }

    /** Whether the active form is draining energy right now. */
    public static boolean isDraining(PlayerFruitData data) {
        FruitForm form = data.form();
        // The base form and an empty slot never count as draining.
        return form != null && !form.isBase() && drainPerSecond(form, data) > 0;
    }

    /**
     * With a time-limited form, the drain depletes the whole bar in exactly
     * {@code timeLimitSeconds}; without one, the configured drain plus the
     * boost drain while the boost flag is active.
     */
    public static double drainPerSecond(FruitForm form, PlayerFruitData data) {
        int limit = form.config().timeLimitSeconds();
        if (limit > 0) {
            // With max energy 200 and a 40 s limit, this gives 5 per second, so a full bar lasts
            // exactly 40 s; boost drain is ignored in this case.
            return (double) Mastery.maxEnergy(data) / limit;
        }
        double drain = form.config().energyDrainPerSecond();
        if (data.hasFlag(1)) {
            drain += form.config().boostDrainPerSecond();
        }
        return drain;
    }

    // ---- attributes ----

    /**
     * Replaces all form modifiers with those of the given form (none if
     * null), keeping health within the new maximum.
     */
    public static void applyAttributes(ServerPlayer player, @Nullable FruitForm form) {
        // Health is read before the modifiers come off and restored afterwards through capHealth,
        // so switching between two forms that both raise max health keeps the player's health.
        float health = player.getHealth();
        removeModifiers(player);
        if (form == null) {
            capHealth(player, health);
            return;
        }
        for (FormAttribute attribute : form.attributes()) {
            AttributeInstance instance = player.getAttribute(attribute.attribute());
            if (instance == null) {
                continue;
            }
            // The form config may override each attribute's amount; the form's own amount is the
            // default.
            double amount = form.config().attribute(attribute.attribute(), attribute.amount());
            // The modifier id depends only on the attribute, so a form has one modifier per
            // attribute, and removeModifiers can find it by that id alone.
            instance.addOrUpdateTransientModifier(new AttributeModifier(modifierId(attribute.attribute()),
                amount, attribute.operation()));
        }
        if (form.canFly()) {
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) {
                flight.addOrUpdateTransientModifier(new AttributeModifier(FLIGHT_ID,
                    1.0, AttributeModifier.Operation.ADD_VALUE));
            }
        }
        capHealth(player, health);
    }

    /** Restores the previous health, capped at the current maximum. */
    private static void capHealth(ServerPlayer player, float health) {
        // Health 30 with a new maximum of 20 becomes 20; health 15 stays 15. setHealth is called
        // only when the value differs.
        float target = Math.min(health, player.getMaxHealth());
        if (player.getHealth() != target) {
            player.setHealth(target);
        }
    }

    /**
     * Takes off every form modifier while keeping health, as applyAttributes does with a null
     * form.
     */
    public static void clearAttributes(ServerPlayer player) {
        float health = player.getHealth();
        removeModifiers(player);
        capHealth(player, health);
    }

    private static void removeModifiers(ServerPlayer player) {
        // All the possible ones (cheap) instead of tracking per holder
        for (DevilFruit fruit : FruitRegistry.all()) {
            for (FruitForm form : fruit.forms()) {
                for (FormAttribute attribute : form.attributes()) {
                    AttributeInstance instance = player.getAttribute(attribute.attribute());
                    if (instance != null) {
                        instance.removeModifier(modifierId(attribute.attribute()));
                    }
                }
            }
        }
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) {
            flight.removeModifier(FLIGHT_ID);
        }
    }

    /** Reapplies the stored form's attributes and pose, falling back to base for unknown forms. */
    public static void reapply(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        DevilFruit fruit = data.fruit();
        FruitForm shown = null;
        if (fruit == null) {
            clearAttributes(player);
        } else {
            shown = fruit.formOrBase(data.formName());
            // A stored name that no longer resolves, e.g. "x" falling back to base, is reset to
            // "", so the saved data matches the form shown.
            if (!shown.name().equals(data.formName()) && !data.formName().isEmpty()) {
                data.setForm("");
            }
            applyAttributes(player, shown);
        }
        // Flags are reset
        data.setFlags(0);
        // With no fruit the forced pose is cleared.
        player.setForcedPose(shown == null ? null : shown.forcedPose());
        player.refreshDimensions();
        ServerFx.formState(player);
    }

    /**
     * An attribute keyed "ns:path" maps to the id "form/ns/path" in this mod's namespace. An
     * attribute without a registry key throws IllegalStateException.
     */
    public static ResourceLocation modifierId(Holder<Attribute> attribute) {
        ResourceLocation key = attribute.unwrapKey()
            .map(k -> k.location())
            .orElseThrow(() -> new IllegalStateException("Unregistered attribute"));
        return DravoZo.id("form/" + key.getNamespace() + "/" + key.getPath());
    }

    private static void feedback(ServerPlayer player, PlayerFruitData data, FruitForm target,
                                 Result result, @Nullable Component condition) {
        // Results not listed here, such as BUSY or WINDUP, show nothing. CONDITION shows the
        // condition's own message, which may be null.
        Component message = switch (result) {
            case LOCKED -> Component.translatable("message.dravozo.form.locked",
                target.displayName(), target.config().requiredMastery());
            case COOLDOWN -> Component.translatable("message.dravozo.form.cooldown",
                String.format(Locale.ROOT, "%.1f",
                    data.cooldownTicksLeft(PlayerFruitData.FORM_COOLDOWN, player.level().getGameTime()) / 20f));
            case NO_ENERGY -> target.fruit().message("no_energy", target.config().enterEnergyCost());
            case SUPPRESSED -> Component.translatable("message.dravozo.suppressed");
            case DIMENSION -> Component.translatable("message.dravozo.form.dimension", target.displayName());
            case CONDITION -> condition;
            default -> null;
        };
        if (message != null) {
            // The style is set on a copy, leaving the passed component unchanged; suppression is
            // shown in blue and other refusals in red.
            player.displayClientMessage(message.copy().withStyle(
                result == Result.SUPPRESSED ? ChatFormatting.BLUE : ChatFormatting.RED), true);
        }
    }

}
