package com.dravozo.fruits.kilo_kilo.weight;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.EntityMassProvider;
import com.dravozo.core.rules.DFGameRules;
import com.dravozo.core.util.AirTime;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloFx;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves.Tuning;
import com.dravozo.registry.DFAttachments;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side body-weight authority: walks the ramp, drains energy away from
 * normal weight, and applies the curve as attribute modifiers.
 */
public final class WeightManager {
    public static final ResourceLocation MODIFIER = KiloKilo.id("weight");

    /** At or above this weight a player ignores pushing, when the
        heavyIgnoresPushing flag allows it. */
    public static final double IMMOVABLE_KG = 3000.0;

    /**
     * Keyed weakly on the player, holding the kg last applied. Removing an entry forces the next
     * applyAttributes to re-apply everything.
     */
    private static final Map<Player, Double> APPLIED = new WeakHashMap<>();

    private static Tuning tuning = Tuning.DEFAULT;
    /**
     * MIN_VALUE means never read, so the first call always loads.
     */
    private static long tuningAt = Long.MIN_VALUE;

    /** Reports a Kilo user's body weight as their mass. */
    public static final EntityMassProvider MASS = new EntityMassProvider() {
        @Override
        public double massKg(Entity entity) {
            if (entity instanceof Player player) {
                // getExistingData does not create the attachment. Without one, the result is NaN.
                Optional<BodyWeight> w = player.getExistingData(KiloKilo.WEIGHT);
                if (w.isPresent()) {
                    return w.get().kg();
                }
            }
            return Double.NaN;
        }

        @Override
        public boolean immovable(Entity entity) {
            // The config flag is read only for players already at or above 3000 kg.
            return entity instanceof Player player
                    && player.getExistingData(KiloKilo.WEIGHT).map(w -> w.kg() >= IMMOVABLE_KG).orElse(false)
                    && WeightManager.flag("heavyIgnoresPushing", true);
        }
    };

    private WeightManager() {}

    /**
     * Curve settings, re-read at most once a second; falls back to the defaults
     * if a setting can't be read.
     */
    public static Tuning tuning() {
        long now = System.currentTimeMillis();
        // The time is stamped before the read, so a failing config is retried after a second, not
        // every tick. One bad key resets every field to the defaults.
        if (tuningAt == Long.MIN_VALUE || now - tuningAt > 1000L) {
            tuningAt = now;
            try {
                tuning = new Tuning(
                        setting("lightJumpBlocks"),
                        setting("lightTerminalSpeed"),
                        setting("heavyGravityMultiplier"),
                        setting("maxFallSpeed"),
                        setting("lightSpeedBonus"),
                        setting("heavySpeedMultiplier"),
                        setting("lightStepHeight"),
                        setting("maxKnockbackMultiplier"),
                        setting("lightDrainPerSecond"),
                        setting("heavyDrainPerSecond"),
                        setting("drainDeadZone")
                );
            } catch (RuntimeException unreadable) {
                tuning = Tuning.DEFAULT;
            }
        }
        return tuning;
    }

    /**
     * Throws when the key can't be read. Use the two-argument form where a fallback is wanted.
     */
    public static double setting(String key) {
        return KiloKilo.fruit().config().setting(key);
    }

    /** Setting by key, or {@code fallback} if it can't be read. */
    public static double setting(String key, double fallback) {
        try {
            return setting(key);
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }

    /** Config flag by key, or {@code fallback} if it can't be read. */
    public static boolean flag(String key, boolean fallback) {
        try {
            return KiloKilo.fruit().config().flag(key);
        } catch (RuntimeException unreadable) {
            return fallback;
        }
    }

    /** Full-range transition rate from the config. */
    public static double defaultRate() {
        // The default 3 s is about 0.1535 per tick, 60 ticks end to end.
        return WeightCurves.rate(setting("rampSecondsFullRange", 3.0));
    }

    /** Weight a mode heads for. */
    public static double targetOf(int mode) {
        return switch (mode) {
            case BodyWeight.LIGHT -> WeightCurves.MIN_KG;
            case BodyWeight.HEAVY -> WeightCurves.MAX_KG;
            default -> WeightCurves.NORMAL_KG;
        };
    }

    /** What the toggles ask for. */
    public static int wantedMode(PlayerFruitData data) {
        // One Kilo is checked first, so it wins when both toggles are on.
        if (data.isToggleActive(KiloAbilities.ONE_KILO.id())) {
            return BodyWeight.LIGHT;
        }
        if (data.isToggleActive(KiloAbilities.PRESS.id())) {
            return BodyWeight.HEAVY;
        }
        return BodyWeight.NORMAL;
    }

    /** Walk the ramp, drain upkeep, refresh attributes. */
    public static void tick(ServerPlayer player) {
        Optional<BodyWeight> existing = player.getExistingData(KiloKilo.WEIGHT);
        // Only players who still carry the attachment are touched. The reset and sync happen only
        // when the body is off normal, and clearAttributes returns at once if nothing was applied.
        if (!KiloKilo.isUser(player)) {
            if (existing.isPresent()) {
                if (!existing.get().normal()) {
                    existing.get().reset();
                    sync(player);
                }
                clearAttributes(player);
                HeavyBody.forget(player);
            }
            return;
        }

        BodyWeight w = KiloKilo.weight(player);
        PlayerFruitData data = DFAttachments.data(player);
        Tuning t = tuning();
        boolean changed = false;

        // The toggles pick the mode; out of energy, the return to normal is timed separately.
        int mode = wantedMode(data);
        if (mode != w.mode()) {
            double rate = 0.0;
            // Only a drop to NORMAL with no energy and no free cast gets a fitted rate. That
            // return takes exhaustedReturnSeconds from any weight. Every other case uses rate 0,
            // the default.
            if (mode == BodyWeight.NORMAL && data.energy() <= 0.01f
                    && !AbilityManager.freeCast(player, data)) {
                rate = WeightCurves.rateBetween(w.kg(), WeightCurves.NORMAL_KG,
                        setting("exhaustedReturnSeconds", 2.0));
            }
            // This syncs immediately, and changed makes tick sync again.
            aim(player, w, mode, rate, false);
            changed = true;
        }

        if (w.advance(defaultRate())) {
            // Clears the fitted rate after arrival, so the synced state shows the default rate
            // again.
            w.setRate(0.0);
            ServerFx.send(player, KiloFx.RAMP_DONE, player.position(), Vec3.ZERO,
                    (float) w.scale(), player.getRandom().nextLong(), 0);
            changed = true;
        }

        // Upkeep for holding a weight away from normal.
        double drain = WeightCurves.drainPerSecond(w.kg(), t);
        if (drain > 0.0 && !AbilityManager.freeCast(player, data)) {
            // The per-second drain is spread over 20 ticks, and energy is floored at 0.
            data.setEnergy((float) Math.max(0.0, data.energy() - drain / 20.0));
        }

        // Does nothing unless the weight moved by more than a 1e-4 log step.
        applyAttributes(player, w.kg(), t);

        // While ramping, sync every fourth tick.
        if (changed || w.ramping() && player.tickCount % 4 == 0) {
            sync(player);
        }

        HeavyBody.tick(player, w, t);

        // Lightness above 0.1 means under about 45.8 kg (70 × e^-0.425).
        if (WeightCurves.lightness(w.kg()) > 0.1 && !player.onGround()) {
            AirTime.keepAirborne(player);
        }
    }

    /** Point the body at a mode, send the start effect and sync. */
    public static void aim(ServerPlayer player, BodyWeight w, int mode, double rate, boolean instant) {
        double target = targetOf(mode);
        // The start effect gets the target's scale: -1, 0 or +1.
        w.aim(mode, target, rate);
        // The last argument flags a fast ramp to the effect.
        ServerFx.send(player, KiloFx.RAMP_START, player.position(), Vec3.ZERO,
                (float) WeightCurves.scale(target), player.getRandom().nextLong(), instant ? 1 : 0);
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        player.syncData(KiloKilo.WEIGHT);
    }

    /**
     * Apply the curve as attribute modifiers, re-applied only when the weight
     * has moved by more than a tiny log step.
     */
    public static void applyAttributes(Player player, double kg, Tuning t) {
        Double last = APPLIED.get(player);
        // 1e-4 in logs is about 0.01% of the weight. A player with no entry always gets the
        // modifiers applied.
        if (last != null && Math.abs(Math.log(last) - Math.log(kg)) < 1.0e-4) {
            return;
        }
        // Recorded before the modifiers, so clearAttributes knows something may need removing.
        APPLIED.put(player, kg);

        set(player, Attributes.GRAVITY, WeightCurves.gravity(kg, t) / WeightCurves.GRAVITY - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.JUMP_STRENGTH, WeightCurves.jumpStrength(kg, t) / WeightCurves.JUMP - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.SAFE_FALL_DISTANCE, WeightCurves.safeFallDistance(kg) - WeightCurves.SAFE_FALL,
                AttributeModifier.Operation.ADD_VALUE);
        // Users of the fruit take no fall damage.
        set(player, Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.MOVEMENT_SPEED, WeightCurves.speedMultiplier(kg, t) - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.STEP_HEIGHT, WeightCurves.stepHeight(kg, t) - 0.6,
                AttributeModifier.Operation.ADD_VALUE);
        // Both knockback attributes get the same value.
        double resist = WeightCurves.knockbackResistance(kg);
        set(player, Attributes.KNOCKBACK_RESISTANCE, resist, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, resist, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void set(Player player, Holder<Attribute> attribute, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.getModifier(MODIFIER);
        // A matching modifier is left in place rather than replaced.
        if (old != null && Math.abs(old.amount() - amount) < 1.0e-9 && old.operation() == op) {
            return;
        }
        instance.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, amount, op));
    }

    public static void clearAttributes(Player player) {
        // Without an APPLIED entry, nothing was added through applyAttributes, so this call costs
        // almost nothing.
        if (APPLIED.remove(player) == null) {
            return;
        }
        for (Holder<Attribute> a : List.of(Attributes.GRAVITY, Attributes.JUMP_STRENGTH,
                Attributes.SAFE_FALL_DISTANCE, Attributes.FALL_DAMAGE_MULTIPLIER,
                Attributes.MOVEMENT_SPEED, Attributes.STEP_HEIGHT, Attributes.KNOCKBACK_RESISTANCE,
                Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) {
            AttributeInstance instance = player.getAttribute(a);
            if (instance != null) {
                instance.removeModifier(MODIFIER);
            }
        }
    }

    /** Resets the body, or, when the weight persists, keeps the mode and re-arms its toggle. */
    public static void settle(ServerPlayer player) {
        if (!KiloKilo.isUser(player)) {
            return;
        }
        BodyWeight w = KiloKilo.weight(player);
        PlayerFruitData data = DFAttachments.data(player);
        // Re-arming the toggle keeps wantedMode on the same mode, so the next tick does not aim
        // back to normal. Plunging is cleared either way.
        if (persists(player) && w.mode() != BodyWeight.NORMAL) {
            data.setToggle((w.mode() == BodyWeight.LIGHT
                    ? KiloAbilities.ONE_KILO : KiloAbilities.PRESS).id(), true);
            w.setPlunging(false);
        } else {
            w.reset();
        }
        // Dropping the cache makes applyAttributes re-add every modifier, even at an unchanged
        // weight.
        APPLIED.remove(player);
        applyAttributes(player, w.kg(), tuning());
        HeavyBody.forget(player);
        sync(player);
    }

    /** Whether the weight is kept: the keepWeightWithKeepFruit flag (default
        off) together with the keep-fruit rule. */
    public static boolean persists(ServerPlayer player) {
        // The flag is read first, so the game rule is only checked when the flag is on.
        return flag("keepWeightWithKeepFruit", false) && DFGameRules.keepFruit(player);
    }
}
