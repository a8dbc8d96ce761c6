/*
 * Declares every pirate setting as a NeoForge config value and assembles them into one spec inside
 * a single static initializer. The builder is pushed into five sections in turn (general,
 * deckhand, gunner, captain, weapons), and each section is popped before the next opens. The
 * section path scopes each key, so a name such as health or pistolDamage can repeat across
 * sections without clashing. The public handles give values only once the built spec has been
 * registered and its file loaded.
 */
package com.dravozo.mobs.pirate;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Settings of the pirates: spawning and hunting, the deckhand, the gunner, the captain and the
 * weapons in a player's hands.
 */
public final class PirateConfig {
    /**
     * Assigned as the static block's final step, so it holds every value defined before it; this
     * is the object to hand to the mod's config registration.
     */
    public static final ModConfigSpec SPEC;

    // ---- general ----
    public static final ModConfigSpec.DoubleValue SPAWN_CHANCE;
    public static final ModConfigSpec.IntValue MAX_NEARBY;
    public static final ModConfigSpec.BooleanValue CAPTAIN_CREW;
    /**
     * Each crew bound is checked alone against 0 to 16; the spec does not compare a minimum with
     * its maximum.
     */
    public static final ModConfigSpec.IntValue CREW_DECKHANDS_MIN;
    public static final ModConfigSpec.IntValue CREW_DECKHANDS_MAX;
    public static final ModConfigSpec.IntValue CREW_GUNNERS_MIN;
    public static final ModConfigSpec.IntValue CREW_GUNNERS_MAX;
    public static final ModConfigSpec.BooleanValue HUNT_VILLAGERS;
    public static final ModConfigSpec.BooleanValue HUNT_GOLEMS;
    public static final ModConfigSpec.BooleanValue HUNT_ILLAGERS;
    public static final ModConfigSpec.BooleanValue FRIENDLY_FIRE;
    /**
     * At 20 ticks per second, the default of 10 means a scan every half second; the lower bound of
     * 1 rules out a zero interval.
     */
    public static final ModConfigSpec.IntValue TARGET_SCAN_INTERVAL;
    /**
     * The default 0.085 is an 8.5 percent chance per pirate.
     */
    public static final ModConfigSpec.DoubleValue GEAR_DROP_CHANCE;

    // ---- deckhand ----
    public static final ModConfigSpec.DoubleValue DECKHAND_HEALTH;
    public static final ModConfigSpec.DoubleValue DECKHAND_DAMAGE;
    public static final ModConfigSpec.DoubleValue DECKHAND_SPEED;
    public static final ModConfigSpec.DoubleValue DECKHAND_COMBO_CHANCE;
    /**
     * The default of 120 ticks is 6 seconds; 0 is allowed.
     */
    public static final ModConfigSpec.IntValue DECKHAND_BARGE_COOLDOWN;
    /**
     * The value is a share of health, so with the default 24 health, 0.25 marks the point at 6
     * health.
     */
    public static final ModConfigSpec.DoubleValue DECKHAND_RETREAT_HEALTH;

    // ---- gunner ----
    public static final ModConfigSpec.DoubleValue GUNNER_HEALTH;
    public static final ModConfigSpec.DoubleValue GUNNER_SPEED;
    public static final ModConfigSpec.DoubleValue GUNNER_MUSKET_CHANCE;
    public static final ModConfigSpec.DoubleValue GUNNER_PISTOL_DAMAGE;
    public static final ModConfigSpec.DoubleValue GUNNER_MUSKET_DAMAGE;
    /**
     * Minimum and maximum range are bounded separately (1 to 64 and 2 to 64), so the spec alone
     * does not keep min below max.
     */
    public static final ModConfigSpec.DoubleValue GUNNER_MIN_RANGE;
    public static final ModConfigSpec.DoubleValue GUNNER_MAX_RANGE;
    /**
     * The default 14 ticks is 0.7 seconds.
     */
    public static final ModConfigSpec.IntValue GUNNER_AIM_TICKS;
    public static final ModConfigSpec.DoubleValue GUNNER_INACCURACY;

    // ---- captain ----
    public static final ModConfigSpec.DoubleValue CAPTAIN_HEALTH;
    public static final ModConfigSpec.DoubleValue CAPTAIN_DAMAGE;
    public static final ModConfigSpec.DoubleValue CAPTAIN_ARMOR;
    public static final ModConfigSpec.DoubleValue CAPTAIN_SPEED;
    public static final ModConfigSpec.DoubleValue CAPTAIN_SCALE;
    public static final ModConfigSpec.BooleanValue CAPTAIN_BOSS_BAR;
    /**
     * The captain's four cooldowns are in ticks: by default 140, 100, 90 and 320 are 7, 5, 4.5 and
     * 16 seconds.
     */
    public static final ModConfigSpec.IntValue CAPTAIN_SLAM_COOLDOWN;
    public static final ModConfigSpec.IntValue CAPTAIN_LUNGE_COOLDOWN;
    public static final ModConfigSpec.IntValue CAPTAIN_PISTOL_COOLDOWN;
    public static final ModConfigSpec.IntValue CAPTAIN_RALLY_COOLDOWN;
    public static final ModConfigSpec.DoubleValue CAPTAIN_SLAM_RADIUS;
    public static final ModConfigSpec.DoubleValue CAPTAIN_SLAM_DAMAGE;
    public static final ModConfigSpec.BooleanValue CAPTAIN_SLAM_BLOCK_DAMAGE;
    public static final ModConfigSpec.DoubleValue CAPTAIN_PISTOL_DAMAGE;
    /**
     * Like the deckhand's retreat value, this is a share of health; with the default 150 health,
     * 0.5 marks the point at 75.
     */
    public static final ModConfigSpec.DoubleValue CAPTAIN_ENRAGE_HEALTH;
    /**
     * The lower bound of 1.0 means enraging never slows cooldowns. Worked example: at 1.6, a
     * 140-tick slam cooldown running 1.6 times faster lasts 140 / 1.6 = 87.5 ticks.
     */
    public static final ModConfigSpec.DoubleValue CAPTAIN_ENRAGE_COOLDOWN_FACTOR;
    public static final ModConfigSpec.DoubleValue RALLY_RADIUS;
    /**
     * This one is in seconds, unlike the tick-based cooldowns around it; the default 6 equals 120
     * ticks.
     */
    public static final ModConfigSpec.IntValue RALLY_SECONDS;

    // ---- weapons ----
    public static final ModConfigSpec.DoubleValue PISTOL_DAMAGE;
    public static final ModConfigSpec.DoubleValue MUSKET_DAMAGE;
    /**
     * Both reload times have a lower bound of 1 tick, while the two cooldowns below may be 0.
     */
    public static final ModConfigSpec.IntValue PISTOL_RELOAD_TICKS;
    public static final ModConfigSpec.IntValue MUSKET_RELOAD_TICKS;
    public static final ModConfigSpec.IntValue PISTOL_COOLDOWN;
    public static final ModConfigSpec.IntValue MUSKET_COOLDOWN;
    public static final ModConfigSpec.DoubleValue PISTOL_SPREAD;
    public static final ModConfigSpec.DoubleValue MUSKET_SPREAD;
    /**
     * The default of 4 blocks per tick is 80 blocks per second.
     */
    public static final ModConfigSpec.DoubleValue BALL_SPEED;
    /**
     * Worked example: with the default 8 pistol damage, 0.25 gives 2 damage that ignores armour,
     * leaving 6 subject to it.
     */
    public static final ModConfigSpec.DoubleValue ARMOR_PIERCING;
    public static final ModConfigSpec.BooleanValue GUNPOWDER_PER_SHOT;
    public static final ModConfigSpec.BooleanValue BALL_PUSHES_STRUCTURES;

    static {
        // The builder keeps a stack of open sections; each push below is matched by a pop before
        // the next section starts, so the five sections sit side by side rather than nested.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // A comment set just before push attaches to the section itself, not to its first key.
        b.comment("Spawning and behaviour.").push("general");
        // This text names the biome modifier that holds the spawn weights, so this value only
        // gates an attempt after a pirate was already picked.
        SPAWN_CHANCE = b.comment("Chance a natural spawn attempt that picked a pirate goes ahead "
                        + "(the weights live in data/dravozo/neoforge/biome_modifier/pirates.json).")
                .defineInRange("spawnChance", 1.0D, 0.0D, 1.0D);
        MAX_NEARBY = b.comment("No natural pirate spawns where this many pirates are already within 64 blocks.")
                .defineInRange("maxNearby", 12, 0, 256);
        CAPTAIN_CREW = b.comment("A naturally spawned captain lands with a crew.").define("captainCrew", true);
        // These four keys are defined without a preceding comment call, so they get no description
        // in the file.
        CREW_DECKHANDS_MIN = b.defineInRange("crewDeckhandsMin", 2, 0, 16);
        CREW_DECKHANDS_MAX = b.defineInRange("crewDeckhandsMax", 4, 0, 16);
        CREW_GUNNERS_MIN = b.defineInRange("crewGunnersMin", 1, 0, 16);
        CREW_GUNNERS_MAX = b.defineInRange("crewGunnersMax", 2, 0, 16);
        HUNT_VILLAGERS = b.comment("Pirates attack villagers and wandering traders.").define("huntVillagers", true);
        HUNT_GOLEMS = b.comment("Pirates attack iron golems.").define("huntGolems", true);
        HUNT_ILLAGERS = b.comment("Pirates attack illagers (off: they leave each other alone).").define("huntIllagers", false);
        FRIENDLY_FIRE = b.comment("Pirate shots and blows can hurt other pirates.").define("friendlyFire", false);
        TARGET_SCAN_INTERVAL = b.comment("Ticks between target scans (performance).").defineInRange("targetScanInterval", 10, 1, 100);
        GEAR_DROP_CHANCE = b.comment("Chance a pirate drops its weapon (the captain's cutlass only comes from his loot table).")
                .defineInRange("gearDropChance", 0.085D, 0.0D, 1.0D);
        // Without this pop, the deckhand section would open inside general and its keys would move
        // to general.deckhand.
        b.pop();

        b.comment("Pirate Deckhand: a fast cutlass rusher.").push("deckhand");
        // This health key also appears in the gunner and captain sections; the enclosing section
        // keeps the three paths apart.
        DECKHAND_HEALTH = b.defineInRange("health", 24.0D, 1.0D, 1024.0D);
        DECKHAND_DAMAGE = b.defineInRange("damage", 5.0D, 0.0D, 1024.0D);
        DECKHAND_SPEED = b.defineInRange("speed", 0.26D, 0.05D, 2.0D);
        DECKHAND_COMBO_CHANCE = b.comment("Chance the first slash is followed by a second.").defineInRange("comboChance", 0.6D, 0.0D, 1.0D);
        DECKHAND_BARGE_COOLDOWN = b.defineInRange("bargeCooldownTicks", 120, 0, 2400);
        DECKHAND_RETREAT_HEALTH = b.comment("Below this share of health it backs off for a moment.").defineInRange("retreatHealth", 0.25D, 0.0D, 1.0D);
        b.pop();

        b.comment("Pirate Gunner: a flintlock pistol or (as a variant) a musket.").push("gunner");
        GUNNER_HEALTH = b.defineInRange("health", 20.0D, 1.0D, 1024.0D);
        GUNNER_SPEED = b.defineInRange("speed", 0.30D, 0.05D, 2.0D);
        GUNNER_MUSKET_CHANCE = b.defineInRange("musketChance", 0.30D, 0.0D, 1.0D);
        GUNNER_PISTOL_DAMAGE = b.defineInRange("pistolDamage", 6.0D, 0.0D, 1024.0D);
        GUNNER_MUSKET_DAMAGE = b.defineInRange("musketDamage", 12.0D, 0.0D, 1024.0D);
        GUNNER_MIN_RANGE = b.defineInRange("minRange", 8.0D, 1.0D, 64.0D);
        GUNNER_MAX_RANGE = b.defineInRange("maxRange", 16.0D, 2.0D, 64.0D);
        GUNNER_AIM_TICKS = b.comment("Aiming time before a shot (the musket takes twice as long).").defineInRange("aimTicks", 14, 0, 200);
        GUNNER_INACCURACY = b.defineInRange("inaccuracy", 2.5D, 0.0D, 30.0D);
        b.pop();

        b.comment("Pirate Captain: the mini-boss.").push("captain");
        CAPTAIN_HEALTH = b.defineInRange("health", 150.0D, 1.0D, 4096.0D);
        CAPTAIN_DAMAGE = b.defineInRange("damage", 10.0D, 0.0D, 1024.0D);
        CAPTAIN_ARMOR = b.defineInRange("armor", 8.0D, 0.0D, 30.0D);
        CAPTAIN_SPEED = b.defineInRange("speed", 0.30D, 0.05D, 2.0D);
        CAPTAIN_SCALE = b.comment("Size of the captain (1 = an illager).").defineInRange("scale", 1.35D, 0.5D, 3.0D);
        CAPTAIN_BOSS_BAR = b.define("bossBar", true);
        CAPTAIN_SLAM_COOLDOWN = b.defineInRange("slamCooldownTicks", 140, 0, 2400);
        CAPTAIN_LUNGE_COOLDOWN = b.defineInRange("lungeCooldownTicks", 100, 0, 2400);
        CAPTAIN_PISTOL_COOLDOWN = b.defineInRange("pistolCooldownTicks", 90, 0, 2400);
        CAPTAIN_RALLY_COOLDOWN = b.defineInRange("rallyCooldownTicks", 320, 0, 6000);
        CAPTAIN_SLAM_RADIUS = b.defineInRange("slamRadius", 4.5D, 1.0D, 16.0D);
        CAPTAIN_SLAM_DAMAGE = b.defineInRange("slamDamage", 14.0D, 0.0D, 1024.0D);
        // Its default of false leaves block damage off even where mobGriefing allows it.
        CAPTAIN_SLAM_BLOCK_DAMAGE = b.comment("The slam cracks weak blocks (also needs the mobGriefing game rule).")
                .define("slamBlockDamage", false);
        // This key name also appears in the gunner and weapons sections; the captain section keeps
        // it separate.
        CAPTAIN_PISTOL_DAMAGE = b.defineInRange("pistolDamage", 9.0D, 0.0D, 1024.0D);
        CAPTAIN_ENRAGE_HEALTH = b.defineInRange("enrageHealth", 0.5D, 0.0D, 1.0D);
        CAPTAIN_ENRAGE_COOLDOWN_FACTOR = b.comment("Cooldowns run this much faster once enraged.")
                .defineInRange("enrageCooldownSpeed", 1.6D, 1.0D, 10.0D);
        RALLY_RADIUS = b.defineInRange("rallyRadius", 12.0D, 1.0D, 64.0D);
        RALLY_SECONDS = b.defineInRange("rallySeconds", 6, 1, 120);
        b.pop();

        b.comment("Flintlock pistol and musket in a player's hands.").push("weapons");
        // The weapons section holds the player-side values, which are distinct from the gunner and
        // captain damages of the same names.
        PISTOL_DAMAGE = b.defineInRange("pistolDamage", 8.0D, 0.0D, 1024.0D);
        MUSKET_DAMAGE = b.defineInRange("musketDamage", 15.0D, 0.0D, 1024.0D);
        PISTOL_RELOAD_TICKS = b.defineInRange("pistolReloadTicks", 40, 1, 400);
        MUSKET_RELOAD_TICKS = b.defineInRange("musketReloadTicks", 70, 1, 600);
        PISTOL_COOLDOWN = b.defineInRange("pistolCooldownTicks", 10, 0, 400);
        MUSKET_COOLDOWN = b.defineInRange("musketCooldownTicks", 20, 0, 400);
        PISTOL_SPREAD = b.defineInRange("pistolSpread", 1.5D, 0.0D, 30.0D);
        MUSKET_SPREAD = b.defineInRange("musketSpread", 0.4D, 0.0D, 30.0D);
        BALL_SPEED = b.comment("Muzzle speed in blocks per tick.").defineInRange("ballSpeed", 4.0D, 0.5D, 10.0D);
        ARMOR_PIERCING = b.comment("Share of a ball's damage that ignores armour.").defineInRange("armorPiercing", 0.25D, 0.0D, 1.0D);
        GUNPOWDER_PER_SHOT = b.comment("Reloading also uses up one gunpowder.").define("gunpowderPerShot", true);
        BALL_PUSHES_STRUCTURES = b.comment("A ball gives a physics structure (Sable) a tiny shove where it hits; never breaks blocks.")
                .define("ballPushesStructures", true);
        b.pop();

        // Built only after the last pop, so every section is closed and every field above is
        // already assigned when the spec is made.
        SPEC = b.build();
    }

    /**
     * The private constructor prevents instances; the class is used only through its static
     * fields.
     */
    private PirateConfig() {
    }
}
