package com.dravozo.core.ability;

import com.dravozo.core.config.AbilityConfig;
import com.dravozo.core.config.FruitConfigs;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.physics.PhysicsProfile;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;

/**
 * One move of a fruit: how it is cast (see {@link CastType}), its default numbers, and
 * the hooks for each cast type.
 *
 * <p>Its lang key is {@code ability.<namespace>.<path>} (with {@code /} replaced by
 * {@code .}), its description key adds {@code .desc}, and its icon sprite is
 * {@code ability/<path>}.
 */
public abstract class Ability {

    private final ResourceLocation id;
    private final CastType castType;
    private final AbilityStats defaults;

    /**
     * The defaults are fixed here and later feed physics(). Live numbers come from config().
     */
    protected Ability(ResourceLocation id, CastType castType, AbilityStats defaults) {
        this.id = id;
        this.castType = castType;
        this.defaults = defaults;
    }

    public final ResourceLocation id() {
        return id;
    }

    /** The ability's name — the last path segment of its id. */
    public final String name() {
        String path = id.getPath();
        // Without a '/', lastIndexOf returns -1, so the whole path is kept. For example,
        // "fire/fist" gives "fist" and "fist" stays "fist".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public final CastType castType() {
        return castType;
    }

    /** Code defaults for this ability's numbers. */
    public final AbilityStats defaults() {
        return defaults;
    }

    /** The config for this ability. */
    public final AbilityConfig config() {
        // The config is looked up through FruitConfigs on every call; nothing is cached on the
        // ability.
        return FruitConfigs.ability(this);
    }

    /** The fruit this ability was registered under. Throws if it is not part of a registered fruit. */
    public final DevilFruit fruit() {
        DevilFruit fruit = AbilityRegistry.owner(this);
        // A null owner means AbilityRegistry has no fruit for this ability, so callers never
        // receive null.
        if (fruit == null) {
            throw new IllegalStateException("Ability " + id + " is not part of a registered fruit");
        }
        return fruit;
    }

    /** The GUI icon sprite. */
    public ResourceLocation iconSprite() {
        // Unlike the lang key, the sprite path keeps its slashes. For example, "mod:fire/fist"
        // gives "mod:ability/fire/fist".
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "ability/" + id.getPath());
    }

    /** Lang key for this ability's name. */
    public final String translationKey() {
        // For example, "mod:fire/fist" gives "ability.mod.fire.fist".
        return "ability." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** Lang key for this ability's description. */
    public final String descriptionKey() {
        return translationKey() + ".desc";
    }

    /** The ability's translated display name. */
    public final Component displayName() {
        return Component.translatable(translationKey());
    }

    /** Damage type for this ability's cast; {@code null} uses the fruit's. */
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return null;
    }

    // -- Cost & cooldown --------------------------------------------------

    /**
     * Energy cost of this ability at the given charge level (0..1). The default reads
     * the config's {@code energyCost}.
     */
    public float energyCost(float charge) {
        // The charge is ignored here, so every charge level costs the same unless this is
        // overridden.
        return config().energyCost();
    }

    /** Cooldown at the given charge (0..1). The default reads the config. */
    public int cooldownTicks(float charge) {
        return config().cooldownTicks();
    }

    /**
     * Mastery XP this ability pays at the given charge. The default scales with the
     * energy cost.
     */
    public float masteryXp(float charge) {
        // Base 3 XP plus a fifth of the energy cost. A cost of 20 pays 3 + 4 = 7 XP. Overriding
        // energyCost changes this too.
        return 3f + energyCost(charge) * 0.2f;
    }

    /**
     * Whether this ability's hits can be coated with Armament Haki (see
     * {@link AbilityContext#hurt}). Default {@code false}.
     */
    public boolean coatable() {
        return false;
    }

    /**
     * The physics profile of this ability's technique (see {@link PhysicsProfile}). The
     * default derives it from {@link #defaults()}.
     */
    public PhysicsProfile physics() {
        // Derived from the code defaults, not from the live config, so config edits do not change
        // the profile.
        return PhysicsProfile.derive(defaults);
    }

    // -- Requirements -----------------------------------------------------

    /**
     * Optional gate for casting. Return a short, player-facing reason when the cast can't
     * proceed, or {@code null} to allow it. Default: no gate.
     */
    @Nullable
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return null;
    }

    // -- Lifecycle & hooks -------------------------------------------------

    /** Perform the cast immediately. Override for an {@link CastType#INSTANT} ability (the default does nothing). */
    public void activate(AbilityContext ctx) {}

    // CHARGE lifecycle

    /** Maximum hold duration, in ticks, for a {@link CastType#CHARGE} ability. */
    public int maxChargeTicks() {
        // 40 ticks is 2 seconds at 20 ticks per second.
        return 40;
    }

    /** A charge has started. */
    public void onChargeStart(AbilityContext ctx) {}

    /** Called each tick while a charge is held. */
    public void onChargeTick(AbilityContext ctx, int ticksHeld) {}

    /** The charge was released. */
    public void release(AbilityContext ctx) {}

    /** The charge was aborted without releasing. */
    public void onChargeCancel(ServerPlayer player) {}

    // CHANNEL lifecycle

    /** Maximum channel duration, in ticks, for a {@link CastType#CHANNEL} ability. */
    public int maxChannelTicks() {
        // 100 ticks is 5 seconds at 20 ticks per second.
        return 100;
    }

    /** Minimum ticks before a channel may end voluntarily. */
    public int minChannelTicks() {
        // 0 lets a channel end voluntarily on any tick.
        return 0;
    }

    /** A channel has started. */
    public void onChannelStart(AbilityContext ctx) {}

    /** Called each tick while channeling; return {@code false} to end the channel. */
    public boolean channelTick(AbilityContext ctx, int ticksChanneled) {
        return true;
    }

    /** The channel ended. */
    public void onChannelEnd(AbilityContext ctx, int ticksChanneled, boolean interrupted) {}

    // TOGGLE lifecycle

    /** The toggle was flipped on or off. */
    public void onToggle(AbilityContext ctx, boolean nowActive) {}

    /** Called each tick while a toggle is active. */
    public void toggleTick(AbilityContext ctx) {}

    /** Whether this ability pauses regeneration while active. Default {@code true}. */
    public boolean pausesRegeneration() {
        return true;
    }

    // COMBO lifecycle

    /** Maximum number of combo steps. */
    public int maxComboSteps() {
        return 3;
    }

    /** Window, in ticks, in which the next combo step must be pressed. */
    public int comboWindowTicks() {
        // 16 ticks is 0.8 seconds at 20 ticks per second.
        return 16;
    }

    /**
     * Energy the given combo step costs (default: the full-charge energy cost).
     */
    public float comboStepCost(int step) {
        // The step index is ignored, so every step costs the same. This follows any override of
        // energyCost.
        return energyCost(1f);
    }

    /** Combo step {@code step} (0-based) has fired. */
    public void comboStep(AbilityContext ctx, int step) {}

    // World interaction

    /**
     * A player started tracking {@code user}. Empty default.
     */
    public void onStartTracking(ServerPlayer user, ServerPlayer tracker) {}

    @Override
    public String toString() {
        return id.toString();
    }
}
