/*
 * Runs the server side of players whose fruit has a Logia profile. The tick method turns
 * per-counter timers into an active-counter bitmask and derived flags (suppression, blocked
 * abilities, power, energy drain, slow), then advances a body state machine among SOLID, PARTIAL,
 * SUPPRESSED, ELEMENTAL_BODY and REFORMING. Per-player state lives in the LogiaData attachment,
 * plus one static in-memory map of forced-suppression countdowns keyed by UUID. Entry points such
 * as setElemental, awaken, partial, trigger and forceState edit that data and push a
 * LogiaStatePayload to the player and trackers. Elemental form hands per-tick movement to
 * LogiaMovement and leaves through beginReform, which ends any movement session before the reform
 * countdown starts.
 */
package com.dravozo.core.logia;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.config.LogiaFruitConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.core.network.LogiaStatePayload;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side Logia handling: body state, partial transformation, counters,
 * elemental energy drain and reformation.
 */
public final class LogiaManager {
    private LogiaManager() {
    }

    /**
     * Identifies the one transient movement-speed modifier that applySlow adds, updates and
     * removes. Because it is a single id, several slowing counters never stack: only the largest
     * penalty of the tick is applied.
     */
    private static final ResourceLocation SLOW_ID = DravoZo.id("logia_counter_slow");

    // ---- queries --------------------------------------------------------------

    /** The fruit's Logia profile, or {@code null} for non-logia users. */
    @Nullable
    public static LogiaProfile profile(Player player) {
        // Checked first, so a player without the attachment reads as non-logia and returns null.
        if (!player.hasData(DFAttachments.PLAYER_DATA)) {
            return null;
        }
        DevilFruit fruit = DFAttachments.data(player).fruit();
        return fruit == null ? null : fruit.logia();
    }

    public static boolean isLogia(Player player) {
        return profile(player) != null;
    }

    public static LogiaState state(Player player) {
        // Non-logia players always read as SOLID, whatever LogiaData may still hold.
        return isLogia(player) ? DFAttachments.data(player).logia().state() : LogiaState.SOLID;
    }

    /** {@code true} when the body is not suppressed and may transform. */
    public static boolean bodyReady(Player player) {
        if (!isLogia(player)) {
            return false;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        // Three separate blocks apply: an explicit SUPPRESSED state, the suppression flag written
        // by tick, and sea suppression checked live. The live check means fresh seawater contact
        // blocks transformation before the next tick updates the flag.
        return logia.state() != LogiaState.SUPPRESSED
                && !logia.intangibilitySuppressed()
                && !Weakness.seaSuppressed(player);
    }

    /** {@code true} when the manual intangibility switch is on. */
    public static boolean intangible(Player player) {
        return isLogia(player) && DFAttachments.data(player).logia().intangible();
    }

    /** Toggle the manual intangibility switch. */
    public static void setIntangible(ServerPlayer player, boolean on) {
        if (!isLogia(player)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        // Returning early on an unchanged value avoids a needless sync and a repeated action-bar
        // message.
        if (data.logia().intangible() == on) {
            return;
        }
        data.logia().setIntangible(on);
        data.markDirty();
        CoreEvents.syncNow(player);
        // The true argument shows the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(on
                        ? "message.dravozo.logia.intangible_on"
                        : "message.dravozo.logia.intangible_off")
                .withStyle(on ? ChatFormatting.AQUA : ChatFormatting.GOLD), true);
    }

    public static boolean abilitiesBlocked(Player player) {
        // Unlike the checks above, this and abilityPower only need the attachment, so they read
        // stored values even without a Logia profile. tick resets those values once the profile is
        // gone.
        return player.hasData(DFAttachments.PLAYER_DATA)
                && DFAttachments.data(player).logia().abilitiesBlocked();
    }

    public static float abilityPower(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA)
                ? DFAttachments.data(player).logia().abilityPower() : 1F;
    }

    /** Regeneration multiplier for the current medium (source/opposite bonuses). */
    public static double regenMultiplier(Player player) {
        LogiaProfile profile = profile(player);
        if (profile == null) {
            return 1;
        }
        // When the fruit config has a logia section, its values replace the profile's built-in
        // environment numbers.
        LogiaFruitConfig config = DFAttachments.data(player).fruit().config().logia();
        double m = 1;
        // The two bonuses multiply. For example, a source regen of 2.0 combined with an opposed
        // regen of 0.5 yields 1.0 for a player who is both at a source and opposed.
        if (profile.environment().atSource(player)) {
            m *= config == null ? profile.environment().sourceRegen() : config.sourceRegen();
        }
        if (profile.environment().opposed(player)) {
            m *= config == null ? profile.environment().opposedRegen() : config.opposedRegen();
        }
        return m;
    }

    /** Whether the named counter is currently active. */
    public static boolean counterActive(Player player, String id) {
        LogiaProfile profile = profile(player);
        if (profile == null) {
            return false;
        }
        int index = profile.counterIndex(id);
        // Bit i of activeCounters marks the counter at index i of profile.counters(), as built by
        // tick. A negative index (unknown id) reads as inactive; index 2 tests mask 0b100.
        return index >= 0 && (DFAttachments.data(player).logia().activeCounters() & (1 << index)) != 0;
    }

    // ---- tick -----------------------------------------------------------------

    /** Server tick for one player. */
    public static void tick(ServerPlayer player, PlayerFruitData data) {
        LogiaData logia = data.logia();
        LogiaProfile profile = profile(player);
        if (profile == null) {
            // Once the fruit has no Logia profile, leftover state is cleared a single time. Later
            // ticks skip this block because the data is then default and no counters are active.
            if (!logia.isDefault() || logia.activeCounters() != 0) {
                logia.reset();
                removeSlow(player);
                sync(player, data);
            }
            return;
        }

        // Snapshot taken before any change, so the end of the tick can tell whether client-visible
        // fields moved.
        int before = signature(logia);
        LogiaFruitConfig config = data.fruit().config().logia();
        // Free energy exempts the player from counter drain and from elemental upkeep below.
        boolean free = AbilityManager.freeEnergy(player);

        // --- counters ---
        int active = 0;
        boolean suppress = false;
        boolean block = false;
        boolean reform = false;
        float power = 1F;
        float drain = 0F;
        float slow = 0F;
        Map<String, Integer> timers = logia.counterTimers();
        // The loop index is also the counter's bit in the active mask, so iteration must follow
        // the same profile list order that counterIndex uses.
        for (int i = 0; i < profile.counters().size(); i++) {
            LogiaCounter counter = profile.counters().get(i);
            LogiaFruitConfig.CounterConfig cc = config == null ? null : config.counter(counter.id());
            // A counter disabled in config drops its timer, so it cannot stay active from an
            // earlier window.
            if (cc != null && !cc.enabled().get()) {
                timers.remove(counter.id());
                continue;
            }
            int linger = cc == null ? counter.lingerTicks() : cc.lingerTicks().get();
            // Clamped to at least 1, so any trigger yields at least one active tick.
            linger = Math.max(1, linger);
            for (CounterTrigger trigger : counter.triggers()) {
                if (trigger.isEvent()) {
                    continue; // fed by trigger() instead of polling
                }
                if (trigger.kind() == CounterTrigger.Kind.SEASTONE_NEAR && player.tickCount % 10 != 0) {
                    continue; // throttled
                }
                if (trigger.test(player)) {
                    // SEASTONE_NEAR is only polled every 10 ticks, so its window is raised to at
                    // least 10 to bridge polls; a linger of 4 becomes 10. Merging with max never
                    // shortens a longer window already running.
                    int keep = trigger.kind() == CounterTrigger.Kind.SEASTONE_NEAR ? Math.max(linger, 10) : linger;
                    timers.merge(counter.id(), keep, Math::max);
                }
            }
            Integer left = timers.get(counter.id());
            // A timer counts active ticks left. With linger 3 triggered once at tick t, the
            // counter is active at t, t+1 and t+2 (3→2→1→0), then removed at t+3.
            if (left == null || left <= 0) {
                timers.remove(counter.id());
                continue;
            }
            timers.put(counter.id(), left - 1);
            active |= (1 << i);
            // Across active counters, action flags combine with OR, ability power takes the
            // minimum, slow takes the maximum and energy drain sums.
            suppress |= counter.has(LogiaCounter.Action.SUPPRESS_INTANGIBILITY);
            block |= counter.has(LogiaCounter.Action.BLOCK_ABILITIES);
            reform |= counter.has(LogiaCounter.Action.FORCE_REFORM);
            if (counter.has(LogiaCounter.Action.DRAIN_ENERGY)) {
                drain += cc == null ? counter.energyDrainPerSecond() : cc.energyDrain().get().floatValue();
            }
            if (counter.has(LogiaCounter.Action.WEAKEN_ABILITIES)) {
                power = Math.min(power, cc == null ? counter.abilityPower() : cc.abilityPower().get().floatValue());
            }
            if (counter.has(LogiaCounter.Action.SLOW)) {
                slow = Math.max(slow, cc == null ? counter.speedPenalty() : cc.speedPenalty().get().floatValue());
            }
            // Every 10 ticks the effects are reapplied with a 40-tick duration, so they stay up
            // while the counter is active and fade about two seconds after it ends.
            if (counter.has(LogiaCounter.Action.DEBUFF) && player.tickCount % 10 == 0) {
                for (Holder<MobEffect> effect : counter.debuffs()) {
                    player.addEffect(new MobEffectInstance(
                            effect, 40, 0, true, false, true));
                }
            }
        }
        // Suppression forced through forceState
        if (FORCED_SUPPRESS.getOrDefault(player.getUUID(), 0) > 0) {
            // Remapping to null drops the entry on its last tick, so forceState with 5 ticks keeps
            // suppression for exactly 5 ticks (5,4,3,2,1).
            FORCED_SUPPRESS.computeIfPresent(player.getUUID(), (k, v) -> v > 1 ? v - 1 : null);
            suppress = true;
        }
        // Sea suppression is environmental, not a counter.
        boolean held = suppress || Weakness.seaSuppressed(player);
        // These flags are rewritten every tick, so they reflect only the counters active on this
        // tick.
        logia.setActiveCounters(active);
        logia.setIntangibilitySuppressed(held);
        logia.setAbilitiesBlocked(block);
        logia.setAbilityPower(power);
        if (drain > 0 && !free) {
            // Drain is per second, so it is divided by 20 per tick: 4 per second removes 0.2
            // energy each tick, never below 0.
            data.setEnergy(Math.max(0F, data.energy() - drain / 20F));
        }
        // Called even when the slow is 0, so the modifier is removed as soon as no slowing counter
        // remains.
        applySlow(player, slow);

        // --- body state machine ---
        switch (logia.state()) {
            case ELEMENTAL_BODY -> {
                // Elemental form costs the fruit's upkeep.
                LogiaMovement.Session session = LogiaMovement.session(player);
                boolean own = session != null && session.mode.forcesBody(); // the mode drains its own energy
                if (!free && !own) {
                    double perSecond = config == null ? profile.elementalDrain() : config.elementalDrain();
                    data.setEnergy((float) Math.max(0, data.energy() - perSecond / 20D));
                }
                // Reform happens when the player is held, a counter forces it, energy is gone
                // (unless a body-forcing mode or free energy covers it), or the player is dead.
                // Otherwise the movement session advances.
                if (held || reform || (data.energy() <= 0 && !own && !free) || !player.isAlive()) {
                    beginReform(player);
                } else {
                    LogiaMovement.tick(player);
                }
            }
            case REFORMING -> {
                // reformTicks is set by beginReform. On reaching zero, the body settles into
                // SUPPRESSED if held, PARTIAL if limbs are set, or SOLID otherwise.
                logia.setReformTicks(logia.reformTicks() - 1);
                if (logia.reformTicks() <= 0) {
                    logia.setState(held ? LogiaState.SUPPRESSED
                            : logia.limbs() != 0 ? LogiaState.PARTIAL : LogiaState.SOLID);
                }
            }
            default -> {
                // This default branch covers SOLID, PARTIAL and SUPPRESSED. Partial limbs expire
                // with their countdown: partialTicks 1 drops to 0, limbs clear and the state
                // becomes SOLID below.
                if (logia.partialTicks() > 0) {
                    logia.setPartialTicks(logia.partialTicks() - 1);
                    if (logia.partialTicks() == 0) {
                        logia.setLimbs(0);
                    }
                }
                // Suppression cancels any partial transformation at once.
                if (held) {
                    logia.setLimbs(0);
                    logia.setPartialTicks(0);
                }
                // The state is recomputed every tick, so SUPPRESSED lifts to SOLID as soon as
                // nothing holds the body.
                logia.setState(held ? LogiaState.SUPPRESSED
                        : logia.limbs() != 0 ? LogiaState.PARTIAL : LogiaState.SOLID);
            }
        }

        // Counter timers, partial and reform countdowns and energy are not in the signature, so
        // their ticking alone never sends a payload.
        if (signature(logia) != before) {
            sync(player, data);
        }
    }

    private static int signature(LogiaData logia) {
        return Objects.hash(logia.state(), logia.limbs(), logia.activeCounters(),
                logia.intangibilitySuppressed(), logia.abilitiesBlocked(), logia.abilityPower(),
                logia.movementMode());
    }

    // ---- transformation API -----------------------------------------------------

    /** Dissipation puff for a failed transformation. */
    public static final ResourceLocation FIZZLE =
            DravoZo.id("logia/fizzle");

    /** Ticks an awakening holds the elemental body before settling (1.5s). */
    public static final int AWAKEN_TICKS = 30;

    /** Sends the fizzle effect to nearby players. */
    public static void fizzle(ServerPlayer player) {
        ServerFx.sendNear(player.serverLevel(), FIZZLE,
                player.getId(), player.position(), Vec3.ZERO, 1F, 0L, 0, 32.0);
    }

    /**
     * Enter or leave elemental body form. Entering is refused without error
     * when blocked (seawater, counters), which plays the fizzle effect.
     */
    public static boolean setElemental(ServerPlayer player, boolean on) {
        LogiaProfile profile = profile(player);
        if (profile == null) {
            return false;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        if (on) {
            // These refusals are silent; only a bodyReady failure plays the fizzle.
            if (!profile.allowsElementalBody() || logia.state() == LogiaState.ELEMENTAL_BODY
                    || player.isSpectator()) {
                return false;
            }
            if (!bodyReady(player)) { // seawater etc. blocks transformation
                fizzle(player);
                return false;
            }
            // With zero energy the tick would reform the body right away, so entry is refused
            // unless free energy applies.
            if (data.energy() <= 0 && !AbilityManager.freeEnergy(player)) {
                return false;
            }
            logia.setState(LogiaState.ELEMENTAL_BODY);
            // All six limb bits set: the whole body is elemental.
            logia.setLimbs(0b111111);
            logia.setPartialTicks(0);
            sync(player, data);
            return true;
        }
        // Leaving only works from ELEMENTAL_BODY; any other state returns false.
        if (logia.state() != LogiaState.ELEMENTAL_BODY) {
            return false;
        }
        beginReform(player);
        return true;
    }

    /**
     * Awakened form: enter the elemental body and hold it for
     * {@link #AWAKEN_TICKS} before reforming. No-op for non-users.
     */
    public static void awaken(ServerPlayer player) {
        if (!isLogia(player)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        // Unlike setElemental, this skips the bodyReady, energy and allowsElementalBody checks.
        // The next tick can still reform the body if it is held or out of energy.
        logia.setState(LogiaState.ELEMENTAL_BODY);
        logia.setLimbs(0b111111);
        logia.setPartialTicks(0);
        sync(player, data);
        // After AWAKEN_TICKS the task reforms only if the player is still present, still Logia and
        // still elemental.
        ServerScheduler.later(player.serverLevel(), AWAKEN_TICKS, () -> {
            if (player.isRemoved() || !isLogia(player) || state(player) != LogiaState.ELEMENTAL_BODY) {
                return;
            }
            // Don't cut an active movement session short.
            if (LogiaMovement.session(player) != null) {
                return;
            }
            beginReform(player);
        });
    }

    /** Start reformation. */
    public static void beginReform(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        // The movement session ends first, so its end hook places the player at a reform spot
        // before the limbs clear.
        LogiaMovement.end(player, false);
        logia.setLimbs(0);
        logia.setReformTicks(CoreConfig.LOGIA_REFORM_TICKS.get());
        // A configured reform time of 0 or less skips REFORMING and goes straight to SOLID.
        logia.setState(logia.reformTicks() > 0 ? LogiaState.REFORMING : LogiaState.SOLID);
        sync(player, data);
    }

    /** Turn the given limbs (a limb bitmask) elemental for a few ticks. */
    public static void partial(ServerPlayer player, int limbs, int ticks) {
        if (!isLogia(player)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        // Only SOLID or PARTIAL bodies can add limbs; elemental, reforming and suppressed bodies
        // ignore the call.
        if ((logia.state() != LogiaState.SOLID && logia.state() != LogiaState.PARTIAL)
                || !bodyReady(player)) {
            return;
        }
        // Limbs OR together and the countdown keeps the longer window. partial(0b01, 20) followed
        // by partial(0b10, 10) leaves 0b11 with the first call's remaining time.
        logia.setLimbs(logia.limbs() | limbs);
        logia.setPartialTicks(Math.max(logia.partialTicks(), ticks));
        logia.setState(LogiaState.PARTIAL);
        sync(player, data);
    }

    /**
     * Arms event counters of the given kind: starts their lingering window
     * immediately. {@link CounterTrigger.Kind#DAMAGE_TYPE} triggers also need a
     * matching damage source.
     */
    public static void trigger(ServerPlayer player, CounterTrigger.Kind kind,
                               @Nullable DamageSource source) {
        LogiaProfile profile = profile(player);
        if (profile == null) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaFruitConfig config = data.fruit().config().logia();
        for (LogiaCounter counter : profile.counters()) {
            LogiaFruitConfig.CounterConfig cc = config == null ? null : config.counter(counter.id());
            if (cc != null && !cc.enabled().get()) {
                continue;
            }
            for (CounterTrigger trigger : counter.triggers()) {
                // The kind must match. DAMAGE_TYPE also needs a non-null source whose type is in
                // the trigger's damage-type set; other kinds ignore the source.
                boolean match = trigger.kind() == kind
                        && (kind != CounterTrigger.Kind.DAMAGE_TYPE
                        || (source != null && trigger.damageTypes() != null
                        && source.is(trigger.damageTypes())));
                if (match) {
                    int linger = Math.max(1, cc == null ? counter.lingerTicks() : cc.lingerTicks().get());
                    // The timer is only armed here; the tick loop then marks the counter active
                    // and counts it down like a polled trigger.
                    data.logia().counterTimers().merge(counter.id(), linger, Math::max);
                    data.markDirty();
                }
            }
        }
    }

    /** Force the given body state; {@code ticks} bounds the partial and suppressed states. */
    public static void forceState(ServerPlayer player, LogiaState state, int ticks) {
        if (!isLogia(player)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        switch (state) {
            case ELEMENTAL_BODY -> {
                logia.setState(LogiaState.ELEMENTAL_BODY);
                logia.setLimbs(0b111111);
            }
            case REFORMING -> beginReform(player);
            case PARTIAL -> {
                logia.setState(LogiaState.PARTIAL);
                // Only bits 2 and 3 of the limb mask are set.
                logia.setLimbs(0b001100);
                logia.setPartialTicks(Math.max(1, ticks));
            }
            case SUPPRESSED -> {
                // The countdown makes tick hold the body suppressed for that many ticks, at least
                // 1.
                FORCED_SUPPRESS.put(player.getUUID(), Math.max(1, ticks));
                LogiaMovement.end(player, false);
                logia.setState(LogiaState.SUPPRESSED);
                logia.setLimbs(0);
            }
            case SOLID -> {
                // Clears any forced countdown so tick does not drop back to SUPPRESSED; counters
                // or the sea can still suppress the body.
                FORCED_SUPPRESS.remove(player.getUUID());
                LogiaMovement.end(player, false);
                logia.setState(LogiaState.SOLID);
                logia.setLimbs(0);
                logia.setPartialTicks(0);
            }
        }
        sync(player, data);
    }

    /** Set the named counter's timer directly. */
    public static boolean forceCounter(ServerPlayer player, String id, int ticks) {
        LogiaProfile profile = profile(player);
        // Unknown ids are rejected. The value is stored as given and not synced here; the next
        // tick uses it, and a value of 0 or less is simply removed there.
        if (profile == null || profile.counter(id) == null) {
            return false;
        }
        DFAttachments.data(player).logia().counterTimers().put(id, ticks);
        return true;
    }

    /**
     * Lives only in memory, outside the attachment. Entries leave on forced SOLID, on expiry, on
     * death, on power removal and in forget.
     */
    private static final Map<UUID, Integer> FORCED_SUPPRESS = new HashMap<>();

    // ---- resets & sync ----------------------------------------------------------

    /** Settle into a solid body. */
    public static void settle(ServerPlayer player) {
        if (!isLogia(player)) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        LogiaData logia = data.logia();
        LogiaMovement.end(player, false);
        // Only elemental or reforming bodies are moved to a safe spot and made solid; other states
        // are kept but still synced.
        if (logia.state() == LogiaState.ELEMENTAL_BODY || logia.state() == LogiaState.REFORMING) {
            // Never reform out of a wall.
            LogiaReform.settleSafely(player);
            logia.setState(LogiaState.SOLID);
            logia.setLimbs(0);
            logia.setPartialTicks(0);
        }
        sync(player, data);
    }

    /** Full clear on death. */
    public static void onDeath(ServerPlayer player) {
        PlayerFruitData data = DFAttachments.data(player);
        LogiaMovement.end(player, false);
        FORCED_SUPPRESS.remove(player.getUUID());
        LogiaData logia = data.logia();
        logia.setState(LogiaState.SOLID);
        logia.setLimbs(0);
        logia.setPartialTicks(0);
        // Cleared so no counter window carries over past death.
        logia.counterTimers().clear();
        removeSlow(player);
        // Only marks the data urgent; unlike sync, no payload is sent from here.
        data.markUrgent();
    }

    /** Power removal: everything Logia resets. */
    public static void onPowerRemoved(ServerPlayer player) {
        LogiaMovement.end(player, false);
        FORCED_SUPPRESS.remove(player.getUUID());
        removeSlow(player);
        PlayerFruitData data = DFAttachments.data(player);
        // Captured before the reset, so clients are told only when something actually changed.
        boolean was = !data.logia().isDefault();
        data.logia().reset();
        if (was) {
            sync(player, data);
        }
    }

    public static void forget(ServerPlayer player) {
        // Drops in-memory state without reforming, placing or syncing.
        FORCED_SUPPRESS.remove(player.getUUID());
        LogiaMovement.forget(player);
    }

    /** Send the body state to the user and clients tracking them (urgent). */
    public static void sync(ServerPlayer player, PlayerFruitData data) {
        data.markUrgent();
        LogiaData logia = data.logia();
        // The payload carries the state as its enum ordinal and the movement mode as its
        // registration index (-1 for none). Both orders must therefore agree wherever the payload
        // is decoded.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player, logia));
    }

    /**
     * Sends to one tracker only; non-logia users send nothing.
     */
    public static void sendTo(ServerPlayer tracker, ServerPlayer user) {
        if (!isLogia(user)) {
            return;
        }
        DFNetwork.sendTo(tracker, payload(user, DFAttachments.data(user).logia()));
    }

    private static LogiaStatePayload payload(ServerPlayer player, LogiaData logia) {
        return new LogiaStatePayload(player.getId(), logia.state().ordinal(), logia.limbs(),
                logia.activeCounters(), LogiaMovement.index(logia.movementMode()));
    }

    // ---- counter slow (single transient modifier) -------------------------------

    private static void applySlow(ServerPlayer player, float penalty) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // A penalty of zero or less removes the modifier if present.
        if (penalty <= 0) {
            if (speed.getModifier(SLOW_ID) != null) {
                speed.removeModifier(SLOW_ID);
            }
            return;
        }
        // No-op when nothing changed, so an idle tick never dirties the
        // attribute instance.
        AttributeModifier current = speed.getModifier(SLOW_ID);
        // ADD_MULTIPLIED_TOTAL with -penalty scales final speed by (1 - penalty), so a penalty of
        // 0.3 leaves 70% speed. The comparison holds because the stored amount is the value this
        // method wrote last.
        if (current == null || current.amount() != -penalty) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(SLOW_ID, -penalty,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeSlow(ServerPlayer player) {
        applySlow(player, 0F);
    }
}
