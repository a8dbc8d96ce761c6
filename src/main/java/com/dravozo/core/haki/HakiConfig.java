/*
 * Declares the Haki settings as one static block that builds four TOML sections (progression,
 * spirit, combat, loot) and keeps each value's handle in a public static final field. Other code
 * reads a setting by calling get() on its field, which returns the loaded value; values outside
 * the range given here are corrected when the file loads. Order inside the block matters: each
 * comment() attaches to the next define or push, and each define goes into the section opened by
 * the latest push that has not yet been popped.
 */
package com.dravozo.core.haki;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The Haki tree: how it is trained, how Spirit burns, what the coat and Ryuo hit for, and what
 * the world hands out.
 *
 * <p><b>Spirit</b> is Haki's own energy. Its maximum grows with the level, it drains per
 * second of coating and an activation costs a lump, and it regenerates after the coat comes off.
 *
 * <p><b>Combat numbers</b> group the damage, the defence, the Logia rule, the clash and Ryuo.
 *
 * <p><b>Progression</b> covers training XP, with diminishing returns on the same kind of target
 * and a daily soft cap.
 */
public final class HakiConfig {

    /**
     * Assigned last, after all four sections are closed, so the finished spec holds every value
     * defined below.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.DoubleValue XP_BASE;
    public static final ModConfigSpec.DoubleValue XP_EXPONENT;
    public static final ModConfigSpec.DoubleValue XP_PER_HEALTH;
    public static final ModConfigSpec.DoubleValue XP_PER_FIST_HIT;
    public static final ModConfigSpec.DoubleValue XP_COATED_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue XP_LOGIA_VICTIM;
    public static final ModConfigSpec.DoubleValue XP_HAKI_VICTIM;
    public static final ModConfigSpec.DoubleValue XP_BOSS;
    public static final ModConfigSpec.DoubleValue XP_MIN_VICTIM_HEALTH;
    public static final ModConfigSpec.IntValue   XP_SAME_TYPE_WINDOW;
    public static final ModConfigSpec.DoubleValue XP_SAME_TYPE_FALLOFF;
    public static final ModConfigSpec.BooleanValue XP_FROM_SPAWNERS;
    public static final ModConfigSpec.DoubleValue XP_DAILY_SOFT_CAP;
    public static final ModConfigSpec.DoubleValue XP_OVER_CAP;

    public static final ModConfigSpec.DoubleValue SPIRIT_BASE;
    public static final ModConfigSpec.DoubleValue SPIRIT_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue DRAIN_PER_SECOND;
    public static final ModConfigSpec.DoubleValue ACTIVATION_COST;
    public static final ModConfigSpec.DoubleValue REGEN_PER_SECOND;
    public static final ModConfigSpec.IntValue   REGEN_DELAY;
    public static final ModConfigSpec.DoubleValue DRAIN_NOVICE;
    public static final ModConfigSpec.DoubleValue DRAIN_ADEPT;
    public static final ModConfigSpec.DoubleValue DRAIN_EXPERT;
    public static final ModConfigSpec.DoubleValue DRAIN_MASTER;

    public static final ModConfigSpec.DoubleValue ATTACK_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue DEFENSE_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue LOGIA_FRACTION_BASE;
    public static final ModConfigSpec.DoubleValue LOGIA_FRACTION_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue LOGIA_ELEMENT_REDUCTION;
    public static final ModConfigSpec.DoubleValue ABILITY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CLASH_BONUS;
    public static final ModConfigSpec.DoubleValue CLASH_PENALTY;
    public static final ModConfigSpec.DoubleValue CLASH_JITTER;

    public static final ModConfigSpec.IntValue   RYUO_CHARGE_TICKS;
    public static final ModConfigSpec.DoubleValue RYUO_COST;
    public static final ModConfigSpec.DoubleValue RYUO_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue RYUO_INTERNAL;
    public static final ModConfigSpec.DoubleValue RYUO_INTERNAL_MASTER;

    public static final ModConfigSpec.BooleanValue SCROLL_LOOT;
    public static final ModConfigSpec.DoubleValue SCROLL_LOOT_CHANCE;
    public static final ModConfigSpec.DoubleValue SCROLL_REPEAT_XP;
    public static final ModConfigSpec.BooleanValue LIBRARIAN_TRADE;
    public static final ModConfigSpec.IntValue   LIBRARIAN_PRICE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The comment string becomes the header text of the progression table that push opens, and
        // every define up to the next pop goes into that table.
        b.comment("Training Armament Haki: XP to the next level is xpBase * level ^ xpExponent.")
         .push("progression");
        // With the defaults, level 1 needs 120 * 1^1.5 = 120 XP and level 4 needs 120 * 4^1.5 =
        // 120 * 8 = 960; an exponent of 0 makes every level cost xpBase.
        XP_BASE = b.defineInRange("xpBase", 120.0D, 1.0D, 100_000.0D);
        XP_EXPONENT = b.defineInRange("xpExponent", 1.5D, 0.0D, 4.0D);
        XP_PER_HEALTH = b.comment("XP per point of the victim's maximum health for a bare-fist kill.")
                         .defineInRange("xpPerHealth", 1.0D, 0.0D, 100.0D);
        XP_PER_FIST_HIT = b.comment("XP for every bare-fist blow that lands.")
                           .defineInRange("xpPerFistHit", 0.5D, 0.0D, 100.0D);
        XP_COATED_MULTIPLIER = b.comment("XP multiplier while training with the coat on.")
                                .defineInRange("coatedMultiplier", 2.0D, 0.0D, 100.0D);
        // These two have no comment string, so the file shows only their key, default and range.
        XP_LOGIA_VICTIM = b.defineInRange("logiaVictimMultiplier", 3.0D, 0.0D, 100.0D);
        XP_HAKI_VICTIM = b.defineInRange("hakiVictimMultiplier", 3.0D, 0.0D, 100.0D);
        XP_BOSS = b.comment("Multiplier for #c:bosses.").defineInRange("bossMultiplier", 5.0D, 0.0D, 100.0D);
        XP_MIN_VICTIM_HEALTH = b.comment("Victims with less maximum health give no XP.")
                                .defineInRange("minVictimHealth", 6.0D, 0.0D, 1000.0D);
        // At 0 no earlier kill counts against the next one; the upper bound of 86_400 is one real
        // day in seconds.
        XP_SAME_TYPE_WINDOW = b.comment("Seconds a kill of an entity type counts against the next kills of that type.")
                               .defineInRange("sameTypeWindowSeconds", 300, 0, 86_400);
        // If the factor is applied once per recent kill, two recent kills of the same type leave
        // 0.85 * 0.85 ≈ 0.72 of the XP.
        XP_SAME_TYPE_FALLOFF = b.comment("XP multiplier per recent kill of the same type (diminishing returns).")
                                .defineInRange("sameTypeFalloff", 0.85D, 0.0D, 1.0D);
        // A plain boolean define with no range; the default is false.
        XP_FROM_SPAWNERS = b.comment("Whether mobs from spawners give XP.").define("spawnerXp", false);
        // If the over-cap multiplier scales whatever is earned past this cap, then 100 XP earned
        // beyond 2,500 in one day yields 25.
        XP_DAILY_SOFT_CAP = b.comment("XP per in-game day before the rest is reduced.")
                             .defineInRange("dailySoftCap", 2_500.0D, 0.0D, 10_000_000.0D);
        XP_OVER_CAP = b.defineInRange("overCapMultiplier", 0.25D, 0.0D, 1.0D);
        // pop closes progression so the spirit keys are not nested inside it, and every push needs
        // its own pop.
        b.pop();

        // With the defaults, level 0 has a maximum of 60 and level 5 has 60 + 12 * 5 = 120; the
        // spiritBase minimum of 1 keeps the maximum positive.
        b.comment("Spirit, Haki's own energy. Maximum = base + perLevel * level.").push("spirit");
        SPIRIT_BASE = b.defineInRange("spiritBase", 60.0D, 1.0D, 10_000.0D);
        SPIRIT_PER_LEVEL = b.defineInRange("spiritPerLevel", 12.0D, 0.0D, 1000.0D);
        // The two strings are joined into one comment. A fifth of the default 6 is a floor of 1.2
        // per second for a partial coat.
        DRAIN_PER_SECOND = b.comment("Drain per second of a full-body coat (scaled by the coated share, " +
                                     "at least a fifth of it).")
                            .defineInRange("spiritDrainPerSecond", 6.0D, 0.0D, 1000.0D);
        ACTIVATION_COST = b.defineInRange("activationCost", 8.0D, 0.0D, 1000.0D);
        REGEN_PER_SECOND = b.defineInRange("regenPerSecond", 4.0D, 0.0D, 1000.0D);
        // 20 ticks is one second at the game's 20 ticks per second; the 1_200 ceiling is one
        // minute.
        REGEN_DELAY = b.comment("Ticks after the coat comes off before spirit regenerates.")
                       .defineInRange("regenDelayTicks", 20, 0, 1_200);
        // Only this first tier carries the shared comment. If the tier multiplier scales the base
        // drain, a full-body novice coat drains 6 * 1.6 = 9.6 per second and a master one drains 6
        // * 0.6 = 3.6.
        DRAIN_NOVICE = b.comment("Drain multipliers per tier.").defineInRange("drainNovice", 1.6D, 0.0D, 10.0D);
        DRAIN_ADEPT = b.defineInRange("drainAdept", 1.2D, 0.0D, 10.0D);
        DRAIN_EXPERT = b.defineInRange("drainExpert", 0.9D, 0.0D, 10.0D);
        DRAIN_MASTER = b.defineInRange("drainMaster", 0.6D, 0.0D, 10.0D);
        b.pop();

        // This push has no comment, so the combat table gets no header text.
        b.push("combat");
        // 1 + 0.06 * 10 = 1.6, which matches the level-10 figure in the comment.
        ATTACK_PER_LEVEL = b.comment("Damage bonus of a coated strike per level (level 10: x1.6).")
                            .defineInRange("attackPerLevel", 0.06D, 0.0D, 10.0D);
        // 0.05 * 10 = 0.5 gives the stated 50 % at level 10; the 0.10 ceiling limits the step that
        // is allowed per level.
        DEFENSE_PER_LEVEL = b.comment("Damage reduction on a coated part per level (level 10: 50 %).")
                             .defineInRange("defensePerLevel", 0.05D, 0.0D, 0.10D);
        // 0.20 + 0.20 * 4 = 1.0 is why the share reaches full at level 4; level 1 gives 0.4 and
        // level 2 gives 0.6.
        LOGIA_FRACTION_BASE = b.comment("Share of a coated strike that reaches a Logia body: "
                                      + "base + perLevel * level, at most 1 (full from level 4).")
                               .defineInRange("logiaFractionBase", 0.20D, 0.0D, 1.0D);
        LOGIA_FRACTION_PER_LEVEL = b.defineInRange("logiaFractionPerLevel", 0.20D, 0.0D, 1.0D);
        LOGIA_ELEMENT_REDUCTION = b.comment("Extra reduction of Logia element techniques against a coated body.")
                                   .defineInRange("logiaElementReduction", 0.15D, 0.0D, 1.0D);
        // The lower bound of 1.0 means this setting can never make a coated technique weaker.
        ABILITY_MULTIPLIER = b.comment("Damage multiplier of coatable techniques used with the coat on.")
                              .defineInRange("abilityMultiplier", 1.25D, 1.0D, 10.0D);
        CLASH_BONUS = b.comment("Damage bonus of the side that wins a clash.")
                       .defineInRange("clashBonus", 0.25D, 0.0D, 10.0D);
        // This is the share that remains: 0.5 halves the blow, 1.0 leaves it whole and 0 cancels
        // it.
        CLASH_PENALTY = b.comment("Damage share left when the defender wins a clash.")
                         .defineInRange("clashPenalty", 0.5D, 0.0D, 1.0D);
        CLASH_JITTER = b.comment("Random spread added to each side of a clash.")
                        .defineInRange("clashJitter", 1.0D, 0.0D, 10.0D);
        // 30 ticks is 1.5 seconds, and the minimum of 1 keeps the full-charge length above zero.
        RYUO_CHARGE_TICKS = b.comment("Ticks for a full Ryuo charge.").defineInRange("ryuoChargeTicks", 30, 1, 200);
        RYUO_COST = b.defineInRange("ryuoCost", 20.0D, 0.0D, 1000.0D);
        RYUO_MULTIPLIER = b.comment("Damage multiplier of a fully charged Ryuo strike.")
                           .defineInRange("ryuoMultiplier", 1.8D, 1.0D, 20.0D);
        // With the default 0.35, a 10-damage strike deals another 3.5 inside the target; the next
        // setting has no comment and a larger default of 0.6.
        RYUO_INTERNAL = b.comment("Share of the strike dealt again inside the target, ignoring armour (Expert).")
                         .defineInRange("ryuoInternal", 0.35D, 0.0D, 5.0D);
        RYUO_INTERNAL_MASTER = b.defineInRange("ryuoInternalMaster", 0.6D, 0.0D, 5.0D);
        b.pop();

        b.push("loot");
        // The two strings are joined into one comment, and the boolean define has no range.
        SCROLL_LOOT = b.comment("Armament scrolls in pillager outpost, ancient city, stronghold library, "
                              + "end city and bastion treasure chests.")
                       .define("scrollLoot", true);
        // 0.04 is a 4 % chance, and the range keeps it a valid probability from 0 to 1.
        SCROLL_LOOT_CHANCE = b.defineInRange("scrollLootChance", 0.04D, 0.0D, 1.0D);
        SCROLL_REPEAT_XP = b.comment("Haki XP an Armament scroll gives once Armament Haki is already awakened.")
                            .defineInRange("scrollRepeatXp", 400.0D, 0.0D, 100_000.0D);
        LIBRARIAN_TRADE = b.comment("Master (level 5) librarians sell an Armament scroll.")
                           .define("librarianTrade", true);
        // The range of 1 to 64 keeps the price within one emerald stack; HakiEvents adds the book
        // as a second cost.
        LIBRARIAN_PRICE = b.comment("Emeralds (plus a book) the librarian asks for a scroll.")
                           .defineInRange("librarianPrice", 32, 1, 64);
        b.pop();

        // build() comes after the last pop, so the spec is built with every section closed.
        SPEC = b.build();
    }

    /**
     * The constructor is private because the class only holds static config handles.
     */
    private HakiConfig() {}
}
