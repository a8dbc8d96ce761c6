/*
 * Declares the physics reaction settings as one NeoForge config spec, built once in the static
 * initializer. The spec is grouped into four sections: general switches, per-category toggles,
 * strength multipliers, and anti-lag and anti-exploit limits. Each public field is a handle whose
 * current value is read with get() wherever it is used. enabledFor combines the master switch with
 * the per-fruit opt-out list.
 */
package com.dravozo.core.physics;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tuning and anti-exploit limits of the physics reactions.
 */
public final class PhysicsConfig {

    /**
     * Assigned last in the static block, after every value has been defined and every section
     * popped, so the built spec contains all entries below.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Holds fruit ids as plain strings, and is compared against ResourceLocation.toString() in
     * enabledFor.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_FRUITS;
    public static final ModConfigSpec.BooleanValue OTHER_PLAYERS_STRUCTURES;

    public static final ModConfigSpec.BooleanValue BLOCK_DAMAGE;
    public static final ModConfigSpec.BooleanValue IMPULSES;
    public static final ModConfigSpec.BooleanValue REACTIONS;
    public static final ModConfigSpec.BooleanValue LANDINGS;
    public static final ModConfigSpec.BooleanValue PLAIN_JUMPS;
    public static final ModConfigSpec.BooleanValue DRAG_EFFECTS;
    public static final ModConfigSpec.BooleanValue INHERIT_VELOCITY;
    public static final ModConfigSpec.BooleanValue SAND_ON_STRUCTURES;
    public static final ModConfigSpec.BooleanValue EMPOWERED_MELEE;

    public static final ModConfigSpec.DoubleValue IMPULSE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue REACTION_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue BLOCK_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue ARMAMENT_BLOCK_BONUS;

    /**
     * Three separate caps on pushing: per single hit (impulse units), per structure per tick, and
     * per structure per second (both as velocity change in blocks/s).
     */
    public static final ModConfigSpec.DoubleValue MAX_IMPULSE_PER_HIT;
    public static final ModConfigSpec.DoubleValue MAX_VELOCITY_CHANGE_PER_TICK;
    public static final ModConfigSpec.DoubleValue IMPULSE_BUDGET_PER_SECOND;
    public static final ModConfigSpec.IntValue MAX_BLOCKS_PER_CAST;
    /**
     * The lower bound is 1, unlike maxBlocksPerCast which may be 0, so this per-tick limit can
     * never be set to zero.
     */
    public static final ModConfigSpec.IntValue MAX_BLOCKS_PER_TICK;
    /**
     * The lower bound of 512 keeps any configured scan area query from being shrunk below that
     * many cells.
     */
    public static final ModConfigSpec.IntValue MAX_SCAN_VOLUME;
    public static final ModConfigSpec.DoubleValue MIN_MASS_FOR_REACTION;
    /**
     * Range 0 to 1, so striking your own structure can only weaken a hit, never strengthen it.
     */
    public static final ModConfigSpec.DoubleValue SELF_HIT_FACTOR;
    public static final ModConfigSpec.BooleanValue SELF_HIT_CONSERVES_MOMENTUM;
    public static final ModConfigSpec.IntValue MAX_SELF_HITS_PER_SECOND;

    public static final ModConfigSpec.DoubleValue PLAYER_MASS;
    public static final ModConfigSpec.DoubleValue LANDING_FACTOR;
    public static final ModConfigSpec.DoubleValue LANDING_MIN_FALL;
    public static final ModConfigSpec.DoubleValue DRAGON_SEGMENT_WEIGHT;
    public static final ModConfigSpec.DoubleValue MASS_SCALE;
    /**
     * Expressed as acceleration in blocks/s^2 rather than as mass, so it bounds the added downward
     * acceleration regardless of how heavy the body is.
     */
    public static final ModConfigSpec.DoubleValue MAX_LOAD_ACCELERATION;

    /** Whether the reactions apply to this fruit's abilities. */
    public static boolean enabledFor(ResourceLocation fruit) {
        // The master switch is checked first, so with it off every fruit, including a null one, is
        // reported as disabled.
        if (!ENABLED.get()) return false;
        // A null fruit counts as enabled whenever the master switch is on. Entries must match the
        // id text exactly: "dravozo:gura_gura" in the list disables only that fruit.
        return fruit == null || !DISABLED_FRUITS.get().contains(fruit.toString());
    }

    static {
        // Fields are final and assigned here in order; the define order also fixes the order of
        // keys in the generated config file.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Physics structures (Sable sub-levels). Only used when Sable is installed.").push("general");
        ENABLED = b.comment("Master switch: abilities break, push and ride physics structures.").define("enabled", true);
        // An empty list is the default. The supplier gives the value for a newly added entry, and
        // the validator rejects any element that is not a String containing a colon.
        DISABLED_FRUITS = b.comment("Fruit ids whose abilities leave physics structures alone (e.g. \"dravozo:gura_gura\").")
            .defineListAllowEmpty("disabledFruits", List.of(), () -> "dravozo:gura_gura",
                o -> o instanceof String s && s.contains(":"));
        OTHER_PLAYERS_STRUCTURES = b.comment("Abilities affect any structure. Off: a player only affects the structure they stand on",
            "(Sable keeps no owner of a structure, so 'aboard' is the only safe test).")
            .define("allowOnOtherPlayersStructures", true);
        // Closes the "general" section. Every push below is matched by a pop before the next
        // section begins.
        b.pop();

        b.comment("Categories.").push("categories");
        BLOCK_DAMAGE = b.comment("Destructive abilities break structure blocks (permanently: structures never heal).")
            .define("blockDamage", true);
        IMPULSES = b.comment("Strikes shove and spin structures.").define("impulses", true);
        REACTIONS = b.comment("Jumps, leaps and dashes push back on the structure under the caster.").define("reactionForces", true);
        LANDINGS = b.comment("Landing on a structure pushes it down (mass x impact speed).").define("landings", true);
        PLAIN_JUMPS = b.comment("Ordinary jumps push back too (gently).").define("plainJumps", true);
        DRAG_EFFECTS = b.comment("Vortices, storms and sand whirls drag and spin light structures.").define("dragEffects", true);
        INHERIT_VELOCITY = b.comment("Projectiles and waves launched from a moving structure keep its velocity.")
            .define("inheritVelocity", true);
        SAND_ON_STRUCTURES = b.comment("Sand blocks of structures count as sand for the Suna Suna (its sand source).")
            .define("sandOnStructures", false);
        EMPOWERED_MELEE = b.comment("Haki-coated or quake-infused bare hands shove (and with Haki chip) the structure block they punch.")
            .define("empoweredMelee", true);
        b.pop();

        b.comment("Multipliers.").push("multipliers");
        IMPULSE_MULTIPLIER = b.comment("All strike impulses.").defineInRange("impulseMultiplier", 1.0, 0.0, 100.0);
        REACTION_MULTIPLIER = b.comment("Jump / dash / landing reaction impulses.").defineInRange("reactionMultiplier", 1.0, 0.0, 100.0);
        // Acts as a chance factor, not as a damage amount. 1 matches ordinary terrain and 0 stops
        // structure blocks from breaking.
        BLOCK_DAMAGE_MULTIPLIER = b.comment("Chance factor of a structure block inside an attack to break (1 = like terrain).")
            .defineInRange("blockDamageMultiplier", 1.0, 0.0, 10.0);
        // Combined with blockDamageMultiplier to form a break chance. With defaults of 0.25 and
        // 1.0, a coated punch chips the block with probability 0.25.
        ARMAMENT_BLOCK_BONUS = b.comment("Extra block damage of Haki-coated hits on structures (0.25 = +25%).")
            .defineInRange("armamentBlockBonus", 0.25, 0.0, 10.0);
        b.pop();

        b.comment("Limits (anti-lag, anti-exploit).").push("limits");
        MAX_IMPULSE_PER_HIT = b.comment("Largest impulse one hit may apply (mass units x blocks/s).")
            .defineInRange("maxImpulsePerHit", 25_000.0, 0.0, 10_000_000.0);
        MAX_VELOCITY_CHANGE_PER_TICK = b.comment("Largest velocity change (blocks/s) all hits together may give one structure in one tick.")
            .defineInRange("maxVelocityChangePerTick", 14.0, 0.0, 1000.0);
        IMPULSE_BUDGET_PER_SECOND = b.comment("Velocity change budget (blocks/s) of one structure per second; further hits that second do not push.")
            .defineInRange("impulseBudgetPerSecond", 40.0, 0.0, 10_000.0);
        MAX_BLOCKS_PER_CAST = b.comment("Structure blocks one cast may break.").defineInRange("maxBlocksPerCast", 96, 0, 4096);
        MAX_BLOCKS_PER_TICK = b.comment("Structure blocks broken per structure per tick (the rest follows on the next ticks).")
            .defineInRange("maxBlocksPerTick", 48, 1, 4096);
        MAX_SCAN_VOLUME = b.comment("Block cells scanned per structure per area query (larger areas are sampled).")
            .defineInRange("maxScanVolume", 24_576, 512, 1_048_576);
        MIN_MASS_FOR_REACTION = b.comment("Structures lighter than this get no reaction forces (a lone block under the feet is not a launch pad).")
            .defineInRange("minStructureMassForReaction", 4.0, 0.0, 1_000_000.0);
        SELF_HIT_FACTOR = b.comment("Strikes on the structure the attacker stands on hit with this factor.")
            .defineInRange("selfHitFactor", 0.5, 0.0, 1.0);
        SELF_HIT_CONSERVES_MOMENTUM = b.comment("A strike on your own structure also pushes back through your feet: no net push, only spin",
            "(no flying a ship by punching it from aboard).")
            .define("selfHitConservesMomentum", true);
        MAX_SELF_HITS_PER_SECOND = b.comment("Strikes per second on the attacker's own structure that push at all.")
            .defineInRange("maxSelfHitsPerSecond", 3, 0, 100);
        PLAYER_MASS = b.comment("Mass of a player for reaction / landing forces (a block weighs about 1).")
            .defineInRange("playerMass", 2.0, 0.0, 1000.0);
        // Worked example: with playerMass 2, an impact speed of 10 blocks/s and a factor of 0.6,
        // the landing impulse is 2 × 10 × 0.6 = 12.
        LANDING_FACTOR = b.comment("Landing impulse = playerMass x impact speed x this.")
            .defineInRange("landingFactor", 0.6, 0.0, 100.0);
        LANDING_MIN_FALL = b.comment("Shortest fall (blocks) that pushes the structure when landing.")
            .defineInRange("landingMinFall", 1.2, 0.0, 64.0);
        DRAGON_SEGMENT_WEIGHT = b.comment("Weight of one dragon body segment resting on a structure (mass units).")
            .defineInRange("dragonSegmentWeight", 0.6, 0.0, 100.0);
        // Worked example: a body changed to 140 kg, with playerMass 2 and massScale 1, weighs 2 ×
        // 140 / 70 × 1 = 4 structure mass units.
        MASS_SCALE = b.comment("Bodies whose weight a fruit changes (Kilo Kilo): their mass in structure units = playerMass x kg / 70 x this.")
            .defineInRange("massScale", 1.0, 0.0, 100.0);
        MAX_LOAD_ACCELERATION = b.comment("Largest extra downward acceleration (blocks/s^2) a body's standing weight may give a structure.")
            .defineInRange("maxLoadAcceleration", 25.0, 0.0, 1000.0);
        b.pop();

        SPEC = b.build();
    }

    /**
     * Private constructor: the class is only a holder of static config handles and is never
     * instantiated.
     */
    private PhysicsConfig() {}
}
