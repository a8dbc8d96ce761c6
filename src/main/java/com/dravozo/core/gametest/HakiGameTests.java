package com.dravozo.core.gametest;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gametest.fixture.DebugLogia;
import com.dravozo.core.haki.HakiClash;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.haki.HakiConfig;
import com.dravozo.core.haki.HakiFormParts;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.haki.HakiParts;
import com.dravozo.core.haki.HakiTier;
import com.dravozo.core.haki.HakiTraining;
import com.dravozo.core.haki.PlayerHakiData;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaBypassSource;
import com.dravozo.core.logia.LogiaDamage;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Haki walked through end to end on a platform: training only from fist
 * kills with novelty decay, tiers opening parts and Ryuo, the coat reaching
 * into Logia bodies, and Haki ignoring devil fruit weaknesses.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class HakiGameTests {

    private static final String PLATFORM = "platform";

    private static FakePlayer fighter(GameTestHelper helper, BlockPos relative, int level) {
        // Damage decisions are checked on real hurt calls, so this fighter must be able to take
        // any source.
        var player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "haki_test")) {
            @Override
            public boolean isInvulnerableTo(DamageSource source) {
                return false;
            }
        };
        // Survival, so the game mode itself grants no immunity.
        player.setGameMode(GameType.SURVIVAL);
        // A fresh spawn is grace-immune; a test fighter is not on a respawn.
        ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "spawnInvulnerableTime");
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // Level 0 leaves Haki locked, which gives a plain victim or a fresh clone target.
        if (level > 0) {
            HakiManager.unlock(player);
            HakiManager.setLevel(player, level);
        }
        return player;
    }

    /**
     * Call this last in every test that made fighters; it clears Haki, Logia state and fruit power
     * before succeeding, so the next test in the batch starts clean.
     */
    private static void done(GameTestHelper helper, FakePlayer... players) {
        for (var p : players) {
            HakiManager.reset(p);
            LogiaManager.forget(p);
            FruitRules.removePower(p);
        }
        // Return any fruit a fixture held to the world's free pool, so the
        // registry starts every test the same.
        for (var fruit : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        }
        helper.succeed();
    }

    /**
     * Trains through the real death event: a fist kill teaches, a weapon
     * kill does not.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void fistKillsTeachWeaponKillsDoNot(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 1);

        var fist = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 3));
        // 1000 damage makes sure of the kill, so the XP comes through the real death event and not
        // a direct call.
        fist.hurt(player.damageSources().playerAttack(player), 1000f);
        float afterFist = HakiManager.data(player).xp();
        helper.assertTrue(afterFist > 0, "a bare-fist kill teaches Haki: " + afterFist);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        var sword = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 3));
        sword.hurt(player.damageSources().playerAttack(player), 1000f);
        // Exact equality: a kill with the sword in the main hand must add zero, not merely less.
        helper.assertTrue(HakiManager.data(player).xp() == afterFist, "a sword kill teaches nothing");

        done(helper, player);
    }

    /**
     * Scanty experience from the same opponent over and over; none from
     * creatures of no interest.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void repeatingTheSameOpponentTeachesLess(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 1);
        var zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 3));
        var fist = player.damageSources().playerAttack(player);
        long now = helper.getLevel().getGameTime();

        float first = HakiTraining.killXp(player, zombie, fist, now);
        // Twenty ticks later is one second, still counted as the same opponent in a row.
        float second = HakiTraining.killXp(player, zombie, fist, now + 20);
        helper.assertTrue(first > 0 && second < first, "the second zombie in a row teaches less: " + first + " then " + second);

        var chicken = helper.spawnWithNoFreeWill(EntityType.CHICKEN, new BlockPos(1, 2, 3));
        helper.assertTrue(HakiTraining.killXp(player, chicken, fist, now) == 0, "a chicken teaches nothing");
        // killXp is called directly and kills nothing, so both mobs are removed by hand.
        zombie.discard();
        chicken.discard();

        done(helper, player);
    }

    /**
     * The levels turn on what they open: XP to the next one, parts by tier,
     * and Ryuo at the top.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void levelsOpenPartsAndRyuo(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 1);

        // Adding exactly the amount needed from level 1 must land on level 2, with nothing left
        // over to skip a level.
        HakiManager.addXp(player, HakiManager.xpToNext(1));
        helper.assertTrue(HakiManager.level(player) == 2, "XP for level 1 makes level 2");
        // 0xc: both arms
        helper.assertTrue((HakiParts.allowed(HakiTier.of(3)) & 0xc) == 0,
                "a novice coats no arms");
        helper.assertTrue((HakiParts.allowed(HakiTier.of(4)) & 0xc)
                == 12, "an adept coats the arms");
        helper.assertTrue(!HakiTier.of(6).ryuo() && HakiTier.of(7).ryuo(), "Ryuo opens at level 7");

        helper.assertTrue(HakiManager.coatOn(player), "the coat goes on");
        // 259: both fists and the weapon
        helper.assertTrue(HakiManager.mask(player)
                == 259,
                "a novice coats the fists and the weapon");
        // 511 is all nine bits set; a novice's pick is clipped to what the tier allows.
        HakiManager.select(player, 511);
        helper.assertTrue(HakiManager.mask(player)
                == 259,
                "and no more, whatever is picked");
        // At level 7 the same full pick is no longer clipped.
        HakiManager.setLevel(player, 7);
        HakiManager.select(player, 511);
        helper.assertTrue(HakiManager.mask(player) == 511, "an expert hardens the whole body");

        done(helper, player);
    }

    /**
     * A coated blow reaches a Logia body a bare fist never touches, and the
     * reach grows with the level.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void coatedBlowsReachLogiaBodies(GameTestHelper helper) {
        var victim = fighter(helper, new BlockPos(2, 2, 3), 0);
        FruitRules.grantPower(victim, DebugLogia.fruit(), false);

        var attacker = fighter(helper, new BlockPos(2, 2, 1), 1);
        var fist = attacker.damageSources().playerAttack(attacker);

        // The coat is not on yet, so this is the plain Logia rule.
        helper.assertTrue(LogiaDamage.decide(victim, fist).rule() == HitRule.PASS,
                "a bare fist passes through");

        HakiManager.coatOn(attacker);
        var low = LogiaDamage.decide(victim, fist);
        // At level 1 the coat lands only partly: a factor below 1 scales the hit.
        helper.assertTrue(low.bypass() == LogiaBypassSource.HAKI && low.rule() == HitRule.PARTIAL
                        && low.factor() < 1, "a novice's coated fist reaches part of the way: " + low);

        // Between levels 1 and 4 the rule changes from a partial hit to a full one.
        HakiManager.setLevel(attacker, 4);
        var full = LogiaDamage.decide(victim, fist);
        helper.assertTrue(full.bypass() == LogiaBypassSource.HAKI && full.rule() == HitRule.CONNECT
                        && full.factor() == 1, "an adept's lands in full");

        // The victim is passed too, so its Logia fruit is taken away and freed.
        done(helper, attacker, victim);
    }

    /**
     * Haki passes through every weakness the player carries: soaked to the
     * bone and holding seastone, the coat still goes on and still hits.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void hakiIgnoresDevilFruitWeaknesses(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 4);
        FruitRules.grantPower(player, DebugLogia.fruit(), false);
        // Starts the drenching; the ticks below let the water land.
        LogiaManager.trigger(player, CounterTrigger.Kind.WATER_BUCKET, null);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(DFItems.SEASTONE_INGOT.get()));
        var data = DFAttachments.data(player);
        for (int i = 0; i < 5; i++) {
            CoreEvents.tickServer(player, data); // the water lands: drenched
        }

        helper.assertTrue(HakiManager.coatOn(player), "wet and holding seastone, the coat still goes on");
        // A second of ticks with both the wet state and the seastone in hand; the coat must
        // survive it.
        for (int i = 0; i < 20; i++) {
            CoreEvents.tickServer(player, data);
            HakiManager.tick(player);
        }
        helper.assertTrue(HakiManager.mask(player) != 0, "and stays on");
        helper.assertTrue(HakiCombat.coatedStrike(player.damageSources().playerAttack(player)), "its blows are coated");

        done(helper, player);
    }

    /**
     * A second scroll teaches instead of waking twice.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void aSecondScrollTeaches(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 0);
        // A stack of two: each use takes one, so the stack is empty after both reads.
        ItemStack scroll = new ItemStack(DFItems.HAKI_SCROLL.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, scroll);

        scroll.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(HakiManager.unlocked(player) && HakiManager.level(player) == 1, "the first scroll awakens it");

        scroll.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        // Either result is accepted, since the scroll's XP may be enough to push past a level.
        helper.assertTrue(HakiManager.level(player) > 1 || HakiManager.data(player).xp() > 0,
                "the second one teaches");
        helper.assertTrue(scroll.isEmpty(), "both read");

        done(helper, player);
    }

    /**
     * Saved with the player, and kept through death.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void hakiIsSavedAndSurvivesDeath(GameTestHelper helper) {
        var player = fighter(helper, new BlockPos(2, 2, 2), 6);
        // Odd XP on top of a set level, so the round trip checks the level and the XP separately.
        HakiManager.addXp(player, 37f);
        var data = HakiManager.data(player);

        // A JSON round trip through the codec, the same shape as save and load.
        var copy = PlayerHakiData.CODEC.parse(JsonOps.INSTANCE,
                PlayerHakiData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow()).getOrThrow();
        helper.assertTrue(copy.armament() && copy.level() == 6 && copy.xp() == data.xp(),
                "saved and loaded the same");

        // The clone starts at level 0, so level 6 can only come from the copy on death.
        var reborn = fighter(helper, new BlockPos(2, 2, 2), 0);
        // true marks the clone as following a death, not a return from the End.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, player, true));
        helper.assertTrue(HakiManager.level(reborn) == 6, "kept through death");

        done(helper, player, reborn);
    }

    /**
     * The coat follows the user: each form's own part names map to Haki parts,
     * Zoan avatar forms support arms, and a form without a map no-ops instead
     * of guessing.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void formsMapTheCoatToTheirParts(GameTestHelper helper) {
        var seiryu = DravoZo.id("uo_uo_seiryu");

        // Hybrid: a fist is the claw's hand; the arm takes its forearm too.
        var claw = HakiFormParts.parts(seiryu, "hybrid", 1);
        helper.assertTrue(claw.contains("right_hand") && !claw.contains("right_forearm"),
                "the Hybrid's right fist is its hand: " + claw);
        helper.assertTrue(HakiFormParts.parts(seiryu, "hybrid", 4).contains("right_forearm"),
                "its arm takes the forearm too");

        // Dragon: the weapon is the tail, the torso the body.
        var tail = HakiFormParts.parts(seiryu, "dragon", 256);
        helper.assertTrue(tail.contains("tail") && tail.contains("tail_tip"), "the Dragon's weapon is its tail: " + tail);
        helper.assertTrue(HakiFormParts.parts(seiryu, "dragon", 64).contains("body"),
                "its torso is the whole body");

        // A Zoan avatar supports arms.
        helper.assertTrue((HakiFormParts.support(seiryu, "hybrid") & 0xc)
                == 12, "the Hybrid can show coated arms");

        // A form without a map no-ops instead of wrapping the wrong part.
        helper.assertTrue(HakiFormParts.parts(seiryu, "unknown", 511).isEmpty(), "an unknown form maps nothing");

        // No fighters or fruits were made, so there is nothing to clean up.
        helper.succeed();
    }

    /**
     * The clash: the stronger will wins, and a novice guarding against a
     * master loses.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void theStrongerHakiWinsTheClash(GameTestHelper helper) {
        // A fixed seed keeps the clash rolls the same on every run.
        var random = RandomSource.create(7);
        helper.assertTrue(HakiClash.resolve(10, 1f, false, 2, 0.1f, 1f, random).attackerWins(),
                "a master beats a novice");
        // The same two sides as above with their values swapped, so each wins from either role.
        helper.assertTrue(!HakiClash.resolve(2, 0.1f, false, 10, 1f, 1f, random).attackerWins(),
                "a novice loses to a master's guard");
        helper.succeed();
    }

    /**
     * Spent stays spent: a level drop that leaves none of the coated parts takes the coat off, and
     * a Ryuo paid from a pool its windup has drained below the cost leaves the pool empty, not full.
     */
    @GameTest(template = PLATFORM, batch = "haki")
    public static void aCoatLeftWithNothingEndsAndSpentSpiritStaysSpent(GameTestHelper helper) {
        var legs = fighter(helper, new BlockPos(2, 2, 2), 4);
        HakiManager.coatOn(legs);
        // An adept may coat the legs alone; a novice may not coat them.
        HakiManager.select(legs, HakiParts.LEGS);
        HakiManager.setLevel(legs, 1);
        helper.assertTrue(!HakiManager.data(legs).active(), "the level drop takes the coat off");

        var striker = fighter(helper, new BlockPos(2, 2, 3), 7);
        var data = HakiManager.data(striker);
        float cost = HakiConfig.RYUO_COST.get().floatValue();
        // The coat drains the pool to just above the cost, enough for the press.
        HakiManager.coatOn(striker);
        while (data.spirit() >= cost + 0.5f) {
            HakiManager.tick(striker);
        }
        HakiManager.ryuoStart(striker);
        for (int i = 0; i < HakiConfig.RYUO_CHARGE_TICKS.get(); i++) {
            HakiManager.tick(striker);
        }
        HakiManager.ryuoRelease(striker);
        HakiManager.tick(striker);
        helper.assertTrue(data.spirit() < cost, "the spent pool is not refilled: " + data.spirit());

        done(helper, legs, striker);
    }

}
