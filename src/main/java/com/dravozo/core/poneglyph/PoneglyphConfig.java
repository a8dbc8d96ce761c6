/*
 * Declares the server-tunable settings for poneglyph rubbing, the decipher puzzle, literacy
 * progression, Primer sources, world generation and Seastone gear, all built into one
 * ModConfigSpec inside a static initializer. Each section is opened with push and closed with pop,
 * so its keys land in their own table of the config file, and the comment strings become the
 * comments written into that file. Other classes read the live values through get() on the public
 * fields, as the librarian trade hook does for the Primer price.
 */
package com.dravozo.core.poneglyph;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PoneglyphConfig {

    /**
     * The finished specification, assigned last in the static block because build() only captures
     * the values defined on the builder before it.
     */
    public static final ModConfigSpec SPEC;

    // Rubbing
    public static final ModConfigSpec.IntValue RUB_TICKS;
    public static final ModConfigSpec.BooleanValue CONSUME_PAPER;
    public static final ModConfigSpec.BooleanValue CONSUME_INK;
    public static final ModConfigSpec.IntValue CELL_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue RUB_NOISE_AMBUSH;
    public static final ModConfigSpec.IntValue AMBUSH_RADIUS;

    // Puzzle
    public static final ModConfigSpec.EnumValue<CipherMode> CIPHER_MODE;
    public static final ModConfigSpec.BooleanValue HARD_MODE;
    public static final ModConfigSpec.IntValue ROUNDS;
    public static final ModConfigSpec.IntValue OPTIONS;
    public static final ModConfigSpec.IntValue MAX_MISTAKES;
    public static final ModConfigSpec.IntValue LOCKOUT_TICKS;

    // Literacy
    public static final ModConfigSpec.IntValue XP_BASE;
    public static final ModConfigSpec.DoubleValue XP_GROWTH;
    public static final ModConfigSpec.IntValue XP_RUB;
    public static final ModConfigSpec.IntValue XP_ROUND;
    public static final ModConfigSpec.IntValue XP_DECIPHER;
    public static final ModConfigSpec.IntValue L1_FEWER_DECOYS;
    public static final ModConfigSpec.DoubleValue L3_LOCKOUT_FACTOR;
    public static final ModConfigSpec.DoubleValue L3_RUB_FACTOR;

    // Primer sources
    public static final ModConfigSpec.BooleanValue LIBRARIAN_TRADE;
    public static final ModConfigSpec.IntValue LIBRARIAN_PRICE;
    public static final ModConfigSpec.DoubleValue PRIMER_SHIPWRECK;
    public static final ModConfigSpec.DoubleValue PRIMER_TREASURE;
    public static final ModConfigSpec.DoubleValue PRIMER_UNDERWATER_RUIN;
    public static final ModConfigSpec.DoubleValue PRIMER_PONEGLYPH_RUINS;

    // World
    public static final ModConfigSpec.DoubleValue RUINS_CHANCE;
    public static final ModConfigSpec.BooleanValue SEASTONE_ORE;
    public static final ModConfigSpec.DoubleValue LEAD_MAP_CHANCE;
    public static final ModConfigSpec.IntValue LEAD_MAP_RADIUS;

    // Knowledge + Seastone gear
    public static final ModConfigSpec.BooleanValue GATE_RECIPES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> UNGATED_KNOWLEDGE;
    public static final ModConfigSpec.BooleanValue GEAR_SUPPRESSES_HOLDER;
    public static final ModConfigSpec.BooleanValue ARMOR_SUPPRESSES_FRUIT_USER;
    public static final ModConfigSpec.DoubleValue ARMOR_FRUIT_DAMAGE_REDUCTION;
    public static final ModConfigSpec.IntValue HIT_SUPPRESS_TICKS;
    public static final ModConfigSpec.IntValue JITTE_STUN_TICKS;
    public static final ModConfigSpec.IntValue CUFFS_TICKS;

    /**
     * Stored in the config file by constant name; the option text under cipherMode below gives the
     * meaning of each constant.
     */
    public enum CipherMode { STANDARD, WORLDBOUND }

    static {
        // Every definition goes through this single builder, and the push/pop pairs must stay
        // balanced or later keys would land in the wrong table.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Taking rubbings: Paper in the main hand, an Ink Sac in the off hand, hold use on a carved poneglyph block.")
                .push("poneglyphRubbing");
        // Ticks run at 20 per second, so the default 60 is three seconds of holding use, and the
        // literacy 3 multiplier of 0.7 would bring it to 42 ticks.
        RUB_TICKS = b.comment("Ticks of rubbing per fragment (literacy 3 shortens it).")
                .defineInRange("rubTicks", 60, 10, 400);
        CONSUME_PAPER = b.comment("A finished rubbing uses one Paper (never in creative).")
                .define("consumePaper", true);
        CONSUME_INK = b.comment("A finished rubbing uses one Ink Sac (never in creative).")
                .define("consumeInk", true);
        // The range tops out at 86_400 seconds, one day; 0 means no wait before the same player
        // rubs the same block again.
        CELL_COOLDOWN_SECONDS = b.comment("Personal cooldown per carved block before the same player can rub it again.")
                .defineInRange("cellCooldownSeconds", 600, 0, 86_400);
        RUB_NOISE_AMBUSH = b.comment("A finished rubbing alerts pirates nearby (if the pirate mobs are present).")
                .define("rubNoiseAmbush", false);
        // Paired with rubNoiseAmbush above; it carries no option text of its own, so the file
        // shows only the key and its 4-96 range.
        AMBUSH_RADIUS = b.defineInRange("ambushRadius", 24, 4, 96);
        b.pop();

        b.comment("The Decipher Desk puzzle.").push("poneglyphPuzzle");
        CIPHER_MODE = b.comment("STANDARD: the vanilla Enchanting Table script letter for letter. "
                        + "WORLDBOUND: a per-world letter permutation (the Primer shows it).")
                .defineEnum("cipherMode", CipherMode.STANDARD);
        HARD_MODE = b.comment("Too many mistakes smudge and destroy the blueprint (otherwise the words are redrawn).")
                .define("hardMode", false);
        // Number of puzzle rounds, 1 to 6; like maxMistakes below it has no option text in the
        // file.
        ROUNDS = b.defineInRange("rounds", 3, 1, 6);
        // With the defaults, literacy 1 takes level1FewerDecoys = 2 away from the 10 options,
        // leaving 8 glyph words per round.
        OPTIONS = b.comment("Glyph words offered per round (literacy 1 removes some decoys).")
                .defineInRange("options", 10, 4, 12);
        MAX_MISTAKES = b.defineInRange("maxMistakes", 3, 1, 10);
        // 100 ticks is five seconds; at literacy 3 the default factor 0.5 halves it to 50 ticks.
        LOCKOUT_TICKS = b.comment("Input lockout after a wrong pick.").defineInRange("lockoutTicks", 100, 0, 1200);
        b.pop();

        // Worked with defaults: level 1 needs 40 XP (n = 0), level 2 needs 40 * 1.4 = 56, and
        // level 3 needs 40 * 1.96 = 78.4 before any rounding.
        b.comment("Poneglyph Literacy (levels 0-5). XP needed for level n+1: "
                        + "literacyXpBase * literacyXpGrowth^n.")
                .push("poneglyphLiteracy");
        XP_BASE = b.defineInRange("literacyXpBase", 40, 1, 10_000);
        // Growth is kept at 1.0 or more, so each level needs at least as much XP as the one before
        // it.
        XP_GROWTH = b.defineInRange("literacyXpGrowth", 1.4, 1.0, 4.0);
        XP_RUB = b.comment("XP per finished rubbing.").defineInRange("xpRubbing", 3, 0, 1000);
        XP_ROUND = b.comment("XP per solved round.").defineInRange("xpRound", 8, 0, 1000);
        XP_DECIPHER = b.comment("XP per deciphered blueprint.").defineInRange("xpDecipher", 50, 0, 10_000);
        L1_FEWER_DECOYS = b.comment("Literacy 1+: this many fewer decoys.").defineInRange("level1FewerDecoys", 2, 0, 6);
        // A factor of 0.0 removes the lockout entirely from literacy 3 on, while 1.0 leaves it
        // unchanged.
        L3_LOCKOUT_FACTOR = b.comment("Literacy 3+: lockout multiplier.")
                .defineInRange("level3LockoutFactor", 0.5, 0.0, 1.0);
        // The floor of 0.1 keeps a rubbing from becoming instant: at 0.1 the default 60 ticks
        // would still take 6.
        L3_RUB_FACTOR = b.comment("Literacy 3+: rubbing time multiplier.")
                .defineInRange("level3RubFactor", 0.7, 0.1, 1.0);
        b.pop();

        b.comment("Where the Primer of the Ancient Script comes from.").push("poneglyphSources");
        LIBRARIAN_TRADE = b.comment("Journeyman librarians sell the Primer.").define("primerTrade", true);
        // Emerald count for the Primer, read each time a librarian's trade offer is generated;
        // that offer also asks for one Book.
        LIBRARIAN_PRICE = b.defineInRange("primerPrice", 12, 1, 64);
        // Chances are probabilities from 0 to 1, so the default 0.04 is a 4% chance for
        // shipwrecks.
        PRIMER_SHIPWRECK = b.defineInRange("primerChanceShipwreck", 0.04, 0.0, 1.0);
        PRIMER_TREASURE = b.defineInRange("primerChanceBuriedTreasure", 0.08, 0.0, 1.0);
        PRIMER_UNDERWATER_RUIN = b.defineInRange("primerChanceUnderwaterRuin", 0.05, 0.0, 1.0);
        PRIMER_PONEGLYPH_RUINS = b.defineInRange("primerChancePoneglyphRuins", 0.25, 0.0, 1.0);
        b.pop();

        b.push("poneglyphWorld");
        // The default 0.75 means three of every four placement slots get ruins.
        RUINS_CHANCE = b.comment("Chance that a placement slot of the poneglyph ruins "
                        + "(structure set, spacing 64 chunks) really spawns one. 0 disables them.")
                .defineInRange("ruinsChance", 0.75, 0.0, 1.0);
        SEASTONE_ORE = b.comment("Seastone ore veins on the ocean floor.").define("seastoneOre", true);
        LEAD_MAP_CHANCE = b.comment("Chance that deciphering a blueprint also yields a Lead Map to the "
                        + "nearest undiscovered poneglyph ruins.")
                .defineInRange("leadMapChance", 0.5, 0.0, 1.0);
        // At the default 16 cells of 64 chunks each, the search reaches out 1024 chunks.
        LEAD_MAP_RADIUS = b.comment("Search radius of the Lead Map, in placement cells of the ruins "
                        + "(64 chunks each; vanilla explorer maps search 50-100).")
                .defineInRange("leadMapRadius", 16, 1, 64);
        b.pop();

        b.comment("Knowledge gating and Seastone gear.").push("poneglyphKnowledge");
        GATE_RECIPES = b.comment("Locked recipes need their knowledge. Off: every locked recipe is free.")
                .define("gateRecipes", true);
        // A list of plain strings: the validator only checks that each entry is a String, the
        // supplier gives the text a newly added entry starts with, and an empty list is allowed
        // and is the default.
        UNGATED_KNOWLEDGE = b.comment("Knowledge branches whose recipes are free for everyone, "
                        + "e.g. [\"dravozo:seastone_tools\"].")
                .defineListAllowEmpty("ungatedKnowledge", List.of(),
                        () -> "dravozo:seastone_tools", o -> o instanceof String);
        GEAR_SUPPRESSES_HOLDER = b.comment("Holding Seastone tools and weapons suppresses the holder's "
                        + "own fruit like any seastone.")
                .define("gearSuppressesHolder", true);
        ARMOR_SUPPRESSES_FRUIT_USER = b.comment("Wearing Seastone armour suppresses a fruit user (canon).")
                .define("armorSuppressesFruitUser", true);
        // Allowed per piece from 0 to 0.25; the default 0.10 is a tenth of the technique damage
        // for each piece.
        ARMOR_FRUIT_DAMAGE_REDUCTION = b.comment("Per worn piece: share of Devil Fruit technique damage "
                        + "absorbed (wearers without a fruit).")
                .defineInRange("armorFruitDamageReduction", 0.10, 0.0, 0.25);
        // 60 ticks is three seconds; 0 makes such hits apply no suppression time.
        HIT_SUPPRESS_TICKS = b.comment("A hit with Seastone gear or a Seastone arrow suppresses a fruit "
                        + "user for this long.")
                .defineInRange("hitSuppressTicks", 60, 0, 1200);
        JITTE_STUN_TICKS = b.comment("A blow of the Seastone Jitte (its tip is seastone) stuns a fruit " +
                        "user for this long; the jitte never suppresses",
                        "its own holder (only the tip is seastone).")
                .defineInRange("jitteStunTicks", 30, 0, 400);
        // The minimum is 20 ticks, one second; the default 600 is thirty seconds and the maximum
        // 12_000 is ten minutes.
        CUFFS_TICKS = b.comment("How long Seastone Cuffs restrain their target.")
                .defineInRange("cuffsTicks", 600, 20, 12_000);
        b.pop();

        SPEC = b.build();
    }

    /**
     * No instances; everything lives in the static fields.
     */
    private PoneglyphConfig() {}
}
