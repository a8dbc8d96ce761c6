package com.dravozo.core.ability;

import com.dravozo.core.config.AbilityConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.AbilityModifiers;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.haki.HakiConfig;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Everything an {@link Ability} needs to execute once, server-side: the user, their fruit
 * state, the mastery tier, the ability's {@link AbilityConfig} values, the charge
 * fraction, and a block {@link CastBudget} shared across the cast.
 *
 * <p>Abilities read their tunables through typed accessors ({@link #damage}, {@link #range},
 * {@link #knockback}, {@link #extra}) rather than holding them as fields.
 */
public final class AbilityContext {

    private final FormAbility entry;
    private final ServerPlayer player;
    private final PlayerFruitData data;
    private final float charge;

    /**
     * The separate seeded flag is needed because 0 is a valid seed and cannot mark "not drawn
     * yet".
     */
    private long seed;
    private boolean seeded;
    private CastBudget budget;

    public AbilityContext(FormAbility entry, ServerPlayer player, PlayerFruitData data, float charge) {
        this.entry = entry;
        this.player = player;
        this.data = data;
        this.charge = charge;
    }

    public Ability ability() {
        return entry.ability();
    }

    public FormAbility entry() {
        return entry;
    }

    /** This entry's modifiers — identical to {@code entry().modifiers()}, here for easy access. */
    public AbilityModifiers modifiers() {
        return entry.modifiers();
    }

    /** The entry's variant, from its modifiers. */
    public String variant() {
        return entry.modifiers().variant();
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return player.serverLevel();
    }

    public PlayerFruitData data() {
        return data;
    }

    public DevilFruit fruit() {
        // Throws IllegalStateException when the ability has no registered fruit (see
        // Ability.fruit).
        return entry.ability().fruit();
    }

    /** This ability's config values. */
    public AbilityConfig config() {
        return entry.ability().config();
    }

    /** The user's current mastery tier. */
    public int mastery() {
        return data.mastery();
    }

    /** The charge fraction for this cast. */
    public float charge() {
        return charge;
    }

    /** The user's random source. */
    public RandomSource random() {
        return player.getRandom();
    }

    /**
     * A seed for this cast, drawn once from the user's random source so repeated calls
     * return the same value.
     */
    public long seed() {
        // Only the first call draws from the player's random source; later calls return the same
        // seed and leave that source untouched.
        if (!seeded) {
            seed = player.getRandom().nextLong();
            seeded = true;
        }
        return seed;
    }

    /**
     * This cast's shared block budget, raised to at least {@code minimum}. The budget
     * object is the same one {@link #budget()} returns.
     */
    public CastBudget budget(int minimum) {
        // Calling budget() first creates the budget if needed, so the field read below is never
        // null. atLeast acts on the one shared object, so the raise applies to the rest of the
        // cast.
        budget().atLeast(minimum);
        return budget;
    }

    /**
     * The lazily created block budget shared across this cast, initialised from config.
     */
    public CastBudget budget() {
        // Created on first use, so a cast that never touches blocks never builds a budget.
        if (budget == null) {
            budget = CastBudget.fromConfig();
        }
        return budget;
    }

    /**
     * Whether this cast may break blocks: the ability's {@code blockDamage} config and
     * {@link TerrainDestruction#destructionAllowed} for the level must both allow it.
     */
    public boolean blockDamageAllowed() {
        // The config flag is checked first; when it is off, the level check is skipped.
        return config().blockDamage()
                && TerrainDestruction.destructionAllowed(level());
    }

    // -- Typed accessors for the common tunables ----------------------

    /**
     * The ability's base damage, scaled by the user's mastery tier, the entry's damage
     * modifier and the user's Logia ability power.
     */
    public float damage() {
        // For example, config damage 10, mastery multiplier 1.5, entry modifier 1.2 and Logia
        // power 1.0 give 10 × 1.5 × 1.2 × 1.0 = 18.
        return (float) config().damage() * Mastery.damageMultiplier(mastery()) * modifiers().damage()
                * LogiaManager.abilityPower(player);
    }

    /** The ability's base range, scaled by the user's mastery tier and the entry's range modifier. */
    public float range() {
        // Unlike damage(), range is not scaled by Logia ability power.
        return (float) config().range() * Mastery.rangeMultiplier(mastery()) * modifiers().range();
    }

    /** The ability's base knockback, scaled by the entry's knockback modifier. */
    public float knockback() {
        // Knockback is scaled by neither mastery nor Logia ability power.
        return (float) config().knockback() * modifiers().knockback();
    }

    /** A numeric tunable from the config. */
    public double extra(String name) {
        return config().extra(name);
    }

    /** A boolean tunable from the config. */
    public boolean flag(String name) {
        return config().flag(name);
    }

    /** The animation to play: the entry's override, else the given base id. */
    public ResourceLocation animation(ResourceLocation fallback) {
        ResourceLocation override = modifiers().animation();
        return override != null ? override : fallback;
    }

    // -- Aim interface ------------------------------------------------

    /** The user's eye position. */
    public Vec3 eye() {
        return player.getEyePosition();
    }

    /** Unit look direction, full 3-D (pitch included). */
    public Vec3 look() {
        return AimHelper.look(player);
    }

    /** Unit aim direction from a casting origin. */
    public Vec3 aimFrom(Vec3 origin) {
        return AimHelper.lookFrom(player, origin);
    }

    /** Horizontal-only look — for placements that must lie flat on the ground. */
    public Vec3 horizontalLook() {
        Vec3 look = look();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A squared horizontal length under 1.0E-4 means a horizontal length under 0.01, which is
        // a pitch within roughly 0.6° of straight up or down. Normalizing there would be unstable.
        if (flat.lengthSqr() < 1.0E-4) {
            // Looking straight up or down: fall back to the yaw.
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        // Dropping y shortens the vector, so it is rescaled to unit length.
        return flat.normalize();
    }

    /**
     * The damage type to use for this cast: the ability's own override, else the fruit
     * default.
     */
    public ResourceKey<DamageType> damageType() {
        ResourceKey<DamageType> own = ability().damageType();
        // fruit() is only reached, and can only throw, when the ability has no damage type of its
        // own.
        return own != null ? own : fruit().damageType();
    }

    /**
     * Deal {@code amount} to {@code target} with this cast's damage type, attributed to
     * the caster. When the ability is coatable and the user coats the technique with
     * haki, the amount is multiplied by config {@code haki.abilityMultiplier} and dealt
     * as a technique hit; otherwise plain {@code amount} is dealt.
     */
    public boolean hurt(Entity target, float amount) {
        if (ability().coatable() && HakiCombat.coatsTechnique(player)) {
            // The multiplier is read on every coated hit, so config changes apply at once. Amount
            // 10 with multiplier 1.5 deals 15. The result is held in its own variable because the
            // lambda needs an effectively final value.
            float coated = amount * HakiConfig.ABILITY_MULTIPLIER.get().floatValue();
            return HakiCombat.techniqueHurt(player, () ->
                    Targeting.hurt(player, target, coated, damageType()));
        }
        return Targeting.hurt(player, target, amount, damageType());
    }
}
