/*
 * Declares the mod's core server settings as one NeoForge config spec. The fields cover fruit loss
 * and reincarnation, casket gacha, weaknesses, forms, energy, mastery, terrain damage, combat and
 * Logia hit rules. The static initializer defines each field on a single builder, grouping keys
 * into nested sections with paired push and pop calls, then builds SPEC. Code elsewhere reads the
 * live values through each field's get(). A few helpers turn the raw values into answers: XP per
 * level, tier weights, whether a rolled tier is announced, and the Logia rule for a damage
 * category.
 */
package com.dravozo.core.config;

import com.dravozo.core.gacha.CasketLootModifier;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.HitRule;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Core config: fruit rules, caskets, weaknesses, forms, energy, mastery, world interaction, combat and Logia rules.
 */
public final class CoreConfig {

    /**
     * Built only after every field below is defined, since the builder turns all entries pushed so
     * far into this single spec.
     */
    public static final ModConfigSpec SPEC;

    // --- fruit rules ---
    public static final ModConfigSpec.BooleanValue ONE_PER_WORLD;
    public static final ModConfigSpec.BooleanValue LOSE_ON_DEATH;
    /**
     * Read together with REINCARNATION_RADIUS, which only matters for NEARBY_CHEST.
     */
    public static final ModConfigSpec.EnumValue<ReincarnationMode> REINCARNATION_MODE;
    public static final ModConfigSpec.IntValue REINCARNATION_RADIUS;
    public static final ModConfigSpec.BooleanValue KEEP_MASTERY_ON_LOSS;
    public static final ModConfigSpec.BooleanValue SECOND_FRUIT_KILLS;
    public static final ModConfigSpec.DoubleValue LOOT_CHANCE_MULTIPLIER;

    public enum ReincarnationMode {
        /** A random container near the death spot holds the fruit. */
        NEARBY_CHEST,
        /** The fruit drops at the death spot, free to pick up. */
        DROP,
        /** The fruit simply exists again: the next opened casket may roll it. */
        LOOT_POOL
    }

    // --- gacha ---
    public static final ModConfigSpec.BooleanValue CASKET_LOOT;
    /**
     * Each entry is a "<loot table>=<chance>" string; the validator in the static block keeps only
     * strings CasketLootModifier.parseEntry accepts.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CASKET_TABLE_CHANCES;

    public enum DebrisMode {
        /** Blocks fly away as debris and the terrain heals after a delay. */
        TEMPORARY,
        /** Blocks are really destroyed (air), permanent. */
        PERMANENT
    }

    /**
     * Constants other than NONE are turned into a GachaTier by name in announces, so each must
     * match a GachaTier constant exactly.
     */
    public enum AnnounceFrom {
        NONE, LEGENDARY, RARE, UNCOMMON, COMMON
    }

    /**
     * Private and filled in the static block with one IntValue per GachaTier, read through
     * gachaTierWeight.
     */
    private static final Map<GachaTier, ModConfigSpec.IntValue> GACHA_TIER_WEIGHTS = new EnumMap<>(GachaTier.class);
    public static final ModConfigSpec.DoubleValue CASKET_OPEN_SECONDS;
    public static final ModConfigSpec.DoubleValue CASKET_REVEAL_SECONDS;
    public static final ModConfigSpec.BooleanValue CASKET_KEY_CONSUMED;
    public static final ModConfigSpec.EnumValue<AnnounceFrom> CASKET_ANNOUNCE_FROM;
    public static final ModConfigSpec.BooleanValue CASKET_CINEMATIC;

    // --- weakness ---
    public static final ModConfigSpec.BooleanValue WATER_WEAKNESS;
    public static final ModConfigSpec.DoubleValue SINK_SPEED;
    public static final ModConfigSpec.BooleanValue SEASTONE_WEAKNESS;
    // --- forms ---
    public static final ModConfigSpec.BooleanValue REVERT_ON_DEATH;
    public static final ModConfigSpec.BooleanValue REVERT_IN_WATER;
    public static final ModConfigSpec.BooleanValue REVERT_ON_DEPLETION;
    // --- energy ---
    public static final ModConfigSpec.IntValue COMBAT_SECONDS;
    public static final ModConfigSpec.BooleanValue CREATIVE_FREE_ENERGY;
    // --- mastery ---
    public static final ModConfigSpec.DoubleValue XP_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue XP_PER_HIT;
    /**
     * Values are positive integers, but the list length is not enforced; xpForLevel clamps its
     * index so a short or long list still works.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Integer>> XP_CURVE;
    public static final ModConfigSpec.DoubleValue DAMAGE_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue RANGE_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue COOLDOWN_REDUCTION_PER_LEVEL;

    // --- world interaction ---
    public static final ModConfigSpec.BooleanValue BLOCK_DESTRUCTION;
    public static final ModConfigSpec.BooleanValue RESPECT_MOB_GRIEFING;
    public static final ModConfigSpec.EnumValue<DebrisMode> DEBRIS_MODE;
    public static final ModConfigSpec.IntValue RESTORE_DELAY_SECONDS;
    public static final ModConfigSpec.IntValue MAX_BLOCKS_PER_CAST;
    public static final ModConfigSpec.IntValue MAX_DEBRIS_ENTITIES_PER_CAST;
    public static final ModConfigSpec.DoubleValue MAX_BLOCK_HARDNESS;
    public static final ModConfigSpec.BooleanValue DROP_BLOCKS;

    // --- combat ---
    public static final ModConfigSpec.BooleanValue AFFECT_PLAYERS;
    public static final ModConfigSpec.DoubleValue GLOBAL_DAMAGE_MULTIPLIER;

    // --- logia ---
    public static final ModConfigSpec.BooleanValue LOGIA_INTANGIBILITY;
    /**
     * Filled in the static block for every DamageCategory except ALWAYS; logiaRule falls back to
     * CONNECT for any key it lacks.
     */
    private static final Map<DamageCategory, ModConfigSpec.EnumValue<HitRule>> LOGIA_RULES =
            new EnumMap<>(DamageCategory.class);
    public static final ModConfigSpec.DoubleValue LOGIA_PARTIAL_FACTOR;
    public static final ModConfigSpec.DoubleValue LOGIA_NEGATE_ENERGY;
    public static final ModConfigSpec.DoubleValue LOGIA_NEGATE_ENERGY_PER_DAMAGE;
    public static final ModConfigSpec.BooleanValue LOGIA_SEASTONE_WEAPONS_BYPASS;
    public static final ModConfigSpec.BooleanValue LOGIA_ARMAMENT_BYPASS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> LOGIA_BYPASS_DAMAGE_TYPES;
    public static final ModConfigSpec.IntValue LOGIA_REFORM_TICKS;
    // Elemental dash: short relocation through the elemental body.
    public static final ModConfigSpec.DoubleValue LOGIA_DASH_RANGE;
    public static final ModConfigSpec.IntValue LOGIA_DASH_COOLDOWN;
    public static final ModConfigSpec.DoubleValue LOGIA_DASH_ENERGY;
    public static final ModConfigSpec.DoubleValue LOGIA_DASH_SPEED;

    static {
        // One builder serves every section; each push opens a named table and must be matched by a
        // pop before the next sibling section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Devil Fruit rules (anime-faithful defaults).").push("fruit");
        // Every value is assigned here rather than at declaration, because each comes from a
        // define call made on the builder in order.
        ONE_PER_WORLD = b.comment("Each Devil Fruit exists only once per world: a casket cannot roll it while it is held, carried or eaten.")
                .define("onePerWorld", true);
        LOSE_ON_DEATH = b.comment("When a user dies the power is lost and the fruit reincarnates. If false the power survives death.")
                .define("loseOnDeath", true);
        REINCARNATION_MODE = b.comment("Where a reincarnated fruit appears: NEARBY_CHEST (random container near the death spot, falls back to DROP), "
                        + "DROP (at the death spot) or LOOT_POOL (free again: a casket may roll it).")
                .defineEnum("reincarnationMode", ReincarnationMode.NEARBY_CHEST);
        REINCARNATION_RADIUS = b.comment("Search radius in blocks for NEARBY_CHEST reincarnation.")
                .defineInRange("reincarnationRadius", 64, 8, 256);
        KEEP_MASTERY_ON_LOSS = b.comment("Keep mastery level/XP when the power is lost (so re-eating the same fruit restores it).")
                .define("keepMasteryOnLoss", false);
        SECOND_FRUIT_KILLS = b.comment("Eating a second Devil Fruit (any item in #dravozo:devil_fruits) kills the eater.")
                .define("secondFruitKills", true);
        LOOT_CHANCE_MULTIPLIER = b.comment("Multiplier applied to the chances in data/dravozo/loot_modifiers/*.json.")
                .defineInRange("lootChanceMultiplier", 1.0, 0.0, 100.0);
        b.pop();

        b.comment("Devil Fruit Caskets: dungeon chests hold caskets, a Golden Key in the off hand opens one and only then a fruit is rolled.",
                        "A fruit's rarity is its own gacha tier (each fruit file: [fruit] gachaTier), never the chest it came from.")
                .push("gacha");
        CASKET_LOOT = b.comment("Dungeon chests may contain Devil Fruit Caskets.").define("casketLoot", true);
        // The supplier gives the value used when a new list element is added, and the validator
        // rejects any element that is not a String or that parseEntry returns null for.
        CASKET_TABLE_CHANCES = b.comment("Chance of a casket per chest, \"<loot table>=<chance>\" (x lootChanceMultiplier). Common dungeons are low,",
                        "rare dungeons higher; archaeology tables replace the brushed item. Tables not listed use the chance in",
                        "data/dravozo/loot_modifiers/casket_in_*.json.")
                .defineListAllowEmpty("tableChances", CasketLootModifier.defaultChanceEntries(),
                        () -> "minecraft:chests/simple_dungeon=0.04",
                        v -> v instanceof String s && CasketLootModifier.parseEntry(s) != null);
        // Opens a subsection inside "gacha", so the tier keys sit in a nested table and are closed
        // by the pop that follows the loop.
        b.comment("Weights of the tiers when a casket opens; tiers without a free fruit are skipped and the rest renormalised.").push("tierWeights");
        for (GachaTier tier : GachaTier.values()) {
            // Keys are the tier names lowercased with Locale.ROOT, so LEGENDARY becomes
            // "legendary" no matter what language the server's locale uses; each weight may be set
            // from 0 to 10000.
            GACHA_TIER_WEIGHTS.put(tier, b.defineInRange(tier.name().toLowerCase(java.util.Locale.ROOT), tier.defaultWeight(), 0, 10000));
        }
        b.pop();
        CASKET_OPEN_SECONDS = b.comment("Seconds the use key is held to unlock a casket.").defineInRange("openSeconds", 2.5, 0.5, 10.0);
        CASKET_REVEAL_SECONDS = b.comment("Seconds of the reveal before the fruit lands in the inventory.").defineInRange("revealSeconds", 3.0, 0.5, 10.0);
        CASKET_KEY_CONSUMED = b.comment("Opening a casket uses up the Golden Key.").define("keyConsumed", true);
        CASKET_ANNOUNCE_FROM = b.comment("From which tier on everybody reads \"X opened a casket and found Y\" in chat (NONE: never).")
                .defineEnum("announceFromTier", AnnounceFrom.LEGENDARY);
        CASKET_CINEMATIC = b.comment("The reveal plays as a cinematic (light, rings, camera; each client's VFX quality still applies).",
                        "Off: every client plays the simple vanilla-particle reveal.")
                .define("cinematic", true);
        b.pop();

        b.comment("Devil Fruit weaknesses.").push("weakness");
        WATER_WEAKNESS = b.comment("Submerged deeper than one block: Slowness, Weakness, sinking and no abilities.")
                .define("waterWeakness", true);
        SINK_SPEED = b.comment("Downward speed (blocks/tick) forced on a submerged user.").defineInRange("sinkSpeed", 0.08, 0.0, 1.0);
        SEASTONE_WEAKNESS = b.comment("Holding seastone (#dravozo:seastone items) or standing on seastone blocks suppresses the powers like deep water.")
                .define("seastoneWeakness", true);
        b.pop();

        b.comment("Forms (Zoan transformations and other alternate forms).").push("forms");
        REVERT_ON_DEATH = b.comment("Return to the base form on death.").define("revertOnDeath", true);
        REVERT_IN_WATER = b.comment("Return to the base form when the powers are suppressed (deep water, seastone).").define("revertInWater", true);
        REVERT_ON_DEPLETION = b.comment("Return to the base form when a form's energy drain empties the energy bar.").define("revertOnDepletion", true);
        b.pop();

        b.comment("Energy (amounts and regeneration are set per fruit).").push("energy");
        COMBAT_SECONDS = b.comment("Seconds after dealing/taking damage or casting during which the user counts as in combat.")
                .defineInRange("combatSeconds", 6, 0, 600);
        CREATIVE_FREE_ENERGY = b.comment("Creative-mode players do not consume energy (cooldowns still apply).").define("creativeFreeEnergy", true);
        b.pop();

        b.comment("Mastery (levels 1-10).").push("mastery");
        XP_MULTIPLIER = b.comment("Multiplier for all mastery XP gains (each fruit has its own multiplier on top).")
                .defineInRange("xpMultiplier", 1.0, 0.0, 100.0);
        XP_PER_HIT = b.comment("Mastery XP per entity hit by an ability.").defineInRange("xpPerHit", 2.0, 0.0, 1000.0);
        // The validator accepts only Integer elements above zero, and the supplier adds 100 as the
        // new element.
        XP_CURVE = b.comment("XP needed to go from level N to N+1 (9 entries for levels 1->10).")
                .defineList("xpCurve", List.of(100, 180, 300, 450, 650, 900, 1200, 1600, 2100), () -> 100,
                        v -> v instanceof Integer i && i > 0);
        DAMAGE_PER_LEVEL = b.comment("Damage bonus per mastery level above 1 (0.12 = +12%).").defineInRange("damagePerLevel", 0.12, 0.0, 10.0);
        RANGE_PER_LEVEL = b.comment("Radius/reach bonus per mastery level above 1.").defineInRange("rangePerLevel", 0.06, 0.0, 10.0);
        // The upper bound is 0.1 per level, far tighter than the other per-level bonuses.
        COOLDOWN_REDUCTION_PER_LEVEL = b.comment("Cooldown reduction per mastery level above 1 (0.03 = -3%).").defineInRange("cooldownReductionPerLevel", 0.03, 0.0, 0.1);
        b.pop();

        b.comment("Terrain interaction.").push("world");
        BLOCK_DESTRUCTION = b.comment("Abilities may tear out / shatter blocks.").define("blockDestruction", true);
        RESPECT_MOB_GRIEFING = b.comment("Also require the mobGriefing game rule for block destruction.").define("respectMobGriefing", true);
        DEBRIS_MODE = b.comment("TEMPORARY: torn-out blocks fly as debris and the terrain heals after restoreDelaySeconds. PERMANENT: blocks are destroyed.")
                .defineEnum("debrisMode", DebrisMode.TEMPORARY);
        RESTORE_DELAY_SECONDS = b.comment("Seconds before TEMPORARY terrain damage heals (staggered per block).").defineInRange("restoreDelaySeconds", 12, 1, 3600);
        MAX_BLOCKS_PER_CAST = b.comment("Upper bound of blocks affected by a single cast.").defineInRange("maxBlocksPerCast", 160, 0, 4096);
        MAX_DEBRIS_ENTITIES_PER_CAST = b.comment("Upper bound of flying debris entities spawned by a single cast (the rest only produces particles).")
                .defineInRange("maxDebrisEntitiesPerCast", 40, 0, 512);
        // Bounded from 0 to 100, so the obsidian example of 50 sits inside the range.
        MAX_BLOCK_HARDNESS = b.comment("Blocks harder than this are never affected by block changes that have no rule of their own (stone = 1.5, obsidian = 50). "
                        + "Block-breaking techniques ignore it: they break everything but #dravozo:resists_techniques.")
                .defineInRange("maxBlockHardness", 6.0, 0.0, 100.0);
        DROP_BLOCKS = b.comment("PERMANENT mode only: destroyed blocks drop as items.").define("dropBlocks", false);
        b.pop();

        b.comment("Combat.").push("combat");
        AFFECT_PLAYERS = b.comment("Abilities can hurt other players (still subject to the server PvP setting and teams).").define("affectPlayers", true);
        GLOBAL_DAMAGE_MULTIPLIER = b.comment("Multiplier for all ability damage.").defineInRange("globalDamageMultiplier", 1.0, 0.0, 100.0);
        b.pop();

        b.comment("Logia fruits: the body is the element. A fruit's own file can override rules per element and tunes its counters.").push("logia");
        LOGIA_INTANGIBILITY = b.comment("Logia bodies let hits pass through (off = Logia users are hit like anybody).").define("intangibility", true);
        LOGIA_PARTIAL_FACTOR = b.comment("Damage factor of hits a Logia body only softens (rule PARTIAL).").defineInRange("partialFactor", 0.5, 0.0, 1.0);
        LOGIA_NEGATE_ENERGY = b.comment("Optional balancing: energy each negated hit costs. 0 (default) = intangibility is free, like in the story;",
                "above 0 an exhausted user is hit.").defineInRange("energyPerNegatedHit", 0.0, 0.0, 1000.0);
        LOGIA_NEGATE_ENERGY_PER_DAMAGE = b.comment("Optional balancing: extra energy per point of damage a negated hit would have dealt (0 = free).")
                .defineInRange("energyPerNegatedDamage", 0.0, 0.0, 100.0);
        LOGIA_SEASTONE_WEAPONS_BYPASS = b.comment("Weapons in #dravozo:seastone_weapon hit a Logia body.").define("seastoneWeaponsBypass", true);
        LOGIA_ARMAMENT_BYPASS = b.comment("Attackers under the Armament Coating effect hit a Logia body.").define("armamentBypass", true);
        // Each entry only has to be a String containing a colon; the list may be empty, which is
        // the default.
        LOGIA_BYPASS_DAMAGE_TYPES = b.comment("Damage type ids that always hit a Logia body (besides the tag #dravozo:logia_bypass).")
                .defineListAllowEmpty("bypassDamageTypes", List.of(), () -> "minecraft:generic", v -> v instanceof String s && s.contains(":"));
        LOGIA_REFORM_TICKS = b.comment("Ticks an elemental body takes to reform.").defineInRange("reformTicks", 8, 0, 100);
        LOGIA_DASH_RANGE = b.comment("Elemental dash: longest relocation in blocks.").defineInRange("dashRange", 8.0, 1.0, 64.0);
        LOGIA_DASH_COOLDOWN = b.comment("Elemental dash: cooldown in ticks.").defineInRange("dashCooldownTicks", 40, 0, 1200);
        LOGIA_DASH_ENERGY = b.comment("Elemental dash: energy cost.").defineInRange("dashEnergy", 10.0, 0.0, 1000.0);
        // The lower bound of 0.3 keeps the speed above zero.
        LOGIA_DASH_SPEED = b.comment("Elemental dash: average speed of the flowing body in blocks per tick (the body really travels the way).")
                .defineInRange("dashSpeed", 1.0, 0.3, 4.0);

        // Opens a section nested inside "logia", which stays open until the second pop below.
        b.comment("What a Logia body does with each kind of harm: PASS (goes through), PARTIAL (softened), CONNECT (hits).",
                        "Damage that bypasses invulnerability, the void, the border, starvation, suffocation, cramming and drowning always connect.")
                .push("rules");
        for (DamageCategory category : DamageCategory.values()) {
            // ALWAYS gets no config key, so it cannot be set to PASS or PARTIAL; logiaRule finds
            // no entry for it and returns CONNECT.
            if (category == DamageCategory.ALWAYS) continue;
            // The key comes from each category's configName and the default from defaultRule, so
            // adding a category adds a key with no other change here.
            LOGIA_RULES.put(category, b.defineEnum(category.configName(), defaultRule(category)));
        }
        // The first pop closes "rules" and the second closes "logia", leaving the builder at the
        // top level before build.
        b.pop();
        b.pop();

        SPEC = b.build();
    }

    /**
     * Gives the XP needed to rise from the given level to the next one, taken from the configured
     * curve.
     */
    public static int xpForLevel(int level) {
        List<? extends Integer> curve = XP_CURVE.get();
        // Fallback for an empty list: level 3 then needs 300.
        if (curve.isEmpty()) return 100 * level;
        // Clamps level minus one into the list's index range; with the nine default entries, level
        // 3 reads index 2 (300), while level 0 or below reads index 0 and level 15 reads index 8
        // (2100).
        int idx = Math.max(0, Math.min(curve.size() - 1, level - 1));
        // Ensures the result is at least 1.
        return Math.max(1, curve.get(idx));
    }

    /**
     * The static loop stored an entry for every GachaTier, so the map lookup always finds one, and
     * the result lies between 0 and 10000.
     */
    public static int gachaTierWeight(GachaTier tier) {
        return GACHA_TIER_WEIGHTS.get(tier).get();
    }

    /** Does this rolled tier get announced server-wide? */
    public static boolean announces(GachaTier tier) {
        // Reads the configured announcement threshold once per call.
        AnnounceFrom from = CASKET_ANNOUNCE_FROM.get();
        // NONE returns false before the name lookup; any other threshold is mapped to the
        // GachaTier of the same name, and the rolled tier is announced when tier.atLeast says it
        // reaches that threshold.
        return from != AnnounceFrom.NONE && tier.atLeast(GachaTier.valueOf(from.name()));
    }

    /**
     * Gives the default rule for each damage category when its config key is first written; it is
     * called only from the loop in the static block.
     */
    private static HitRule defaultRule(DamageCategory category) {
        // The switch expression has no default branch, so every DamageCategory constant must be
        // listed in one of the cases for this to compile.
        return switch (category) {
            case MELEE, PROJECTILE, EXPLOSION, FALL, ENVIRONMENT -> HitRule.PASS;
            case FIRE, LIGHTNING, FREEZE, ABILITY -> HitRule.PARTIAL;
            // ALWAYS is listed only to satisfy the switch, since the loop skips it and never asks
            // for its default.
            case MAGIC, WATER, ALWAYS, OTHER -> HitRule.CONNECT;
        };
    }

    /**
     * Gives the configured hit rule for a category, and CONNECT for ALWAYS or any category without
     * an entry.
     */
    public static HitRule logiaRule(DamageCategory category) {
        ModConfigSpec.EnumValue<HitRule> rule = LOGIA_RULES.get(category);
        // A null entry means no config key exists, so the hit connects instead of passing through.
        return rule == null ? HitRule.CONNECT : rule.get();
    }

    /**
     * All members are static, so the constructor is private to stop instances from being made.
     */
    private CoreConfig() {}
}
