/*
 * Game tests for the Kilo Kilo weight power, in two kinds. Pure-math tests call WeightCurves
 * directly with the default tuning and trace values across the weight scale. World tests grant the
 * power to a fake player on the "platform" template, change its weight, and check attributes,
 * broken blocks and the physics adapter. World tests share three helpers: user places and empowers
 * a player, weigh sets a weight and applies its attributes at once, and done tears the player's
 * state down and then succeeds. The three block-breaking tests share the "kilo_smash" batch.
 */
package com.dravozo.fruits.kilo_kilo.gametest;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.physics.EntityMass;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.rules.DFGameRules;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.BodyWeight;
import com.dravozo.fruits.kilo_kilo.weight.HeavyBody;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;
import com.dravozo.fruits.kilo_kilo.weight.WeightManager;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Kilo Kilo: gravity, the weight ramp, smashing and the
 * physics adapter, run on a fake player.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class KiloGameTests {

    /**
     * Template shared by every test; with PrefixGameTestTemplate(false) the name is used as given,
     * not prefixed with the class name.
     */
    private static final String PLATFORM = "platform";
    /**
     * Default tuning for the pure-math checks. Test 5 compares an applied attribute with
     * WeightCurves.gravity(1, T), so it relies on WeightManager.tuning() giving the same gravity
     * for 1 kg.
     */
    private static final WeightCurves.Tuning T = WeightCurves.Tuning.DEFAULT;

    private static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        // A random UUID gives each call its own profile, so state that AbilityManager keys by UUID
        // does not carry over between tests.
        FakePlayer player = FakePlayerFactory.get(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "kilo_test"));
        BlockPos pos = helper.absolutePos(relative);
        // Template-relative positions are made absolute, and the player is centred on the block in
        // x and z with its feet at the block's base.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        // The fruit is marked free in the world data before it is granted, and done frees it
        // again, so each test starts and ends with it unclaimed.
        WorldFruitData.get(helper.getLevel().getServer()).setFree(KiloKilo.fruit());
        FruitRules.grantPower(player, KiloKilo.fruit(), false);
        return player;
    }

    /**
     * Sets the weight and applies its attributes in the same call, so a test can read attributes
     * straight away without waiting for a WeightManager tick.
     */
    private static void weigh(FakePlayer player, double kg) {
        KiloKilo.weight(player).setKg(kg);
        WeightManager.applyAttributes(player, kg, WeightManager.tuning());
    }

    private static void done(GameTestHelper helper, FakePlayer player) {
        // Teardown order: abilities are cancelled before the player's ability state is forgotten,
        // and heavy-body state is dropped before the power is removed. The last WeightManager tick
        // runs after removal, so the player is ticked once as a non-user before success.
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        HeavyBody.forget(player);
        FruitRules.removePower(player);
        WeightManager.tick(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(KiloKilo.fruit());
        helper.succeed();
    }

    // ---- 1: a kilogram still feels gravity ----------------------------

    /**
     * 1 kg sinks to the floor over several seconds instead of hanging in the air.
     */
    @GameTest(template = PLATFORM)
    public static void oneKiloStillFalls(GameTestHelper helper) {
        // Both runs use the 1 kg gravity over 200 ticks, which is 10 seconds at 20 ticks per
        // second. Only the second applies the fruit's keepFalling clamp.
        double g = WeightCurves.gravity(1, T);
        double hang = fallen(g, 200, false);
        double sink = fallen(g, 200, true);

        // Without the clamp, the first tick leaves v = -g·0.98. That is under the 0.003 dead zone,
        // so it is zeroed on every following tick and y never moves.
        helper.assertTrue(hang == 0, "vanilla alone: 1 kg hangs in the air: " + hang);
        // The upper bound is the distance of a body at terminal speed for all 200 ticks (0.1 × 200
        // = 20 blocks for 1 kg, per test 3), so sinking must be real but slower than that.
        helper.assertTrue(sink > 3 && sink < WeightCurves.terminal(g) * 200,
                "1 kg sinks slowly: " + sink + " blocks in 10 s");
        helper.succeed();
    }

    /** Fall from rest; {@code hook} applies the fruit's clamp every tick. */
    private static double fallen(double gravity, int ticks, boolean hook) {
        // Velocity is negative when falling, so y -= v makes y the distance fallen, counted as
        // positive.
        double y = 0, v = 0;
        for (int i = 0; i < ticks; i++) {
            // The clamp runs before the dead zone, so it can push a tiny velocity past 0.003
            // before vanilla would zero it.
            if (hook) v = WeightCurves.keepFalling(v);
            if (Math.abs(v) < 0.003) v = 0;   // vanilla zeroes tiny motion
            y -= v;
            // The position uses this tick's velocity before gravity and the 0.98 drag update it,
            // matching the integrator's order.
            v = (v - gravity) * 0.98;         // the integrator's order
        }
        return y;
    }

    // ---- 2: curves are monotonic and continuous, 70 kg unchanged ------

    /** Every curve moves the one way and in small steps rather than a cliff. */
    @GameTest(template = PLATFORM)
    public static void weightCurvesAreMonotonicAndContinuous(GameTestHelper helper) {
        // The starting values make the first sample pass the monotonic checks: quantities that
        // should rise start at 0 or -1, and those that should fall start at Double.MAX_VALUE.
        double prevG = 0, prevSpeed = Double.MAX_VALUE, prevJump = Double.MAX_VALUE;
        double prevStep = Double.MAX_VALUE, prevResist = -1, prevCap = Double.MAX_VALUE;
        double prevKg = 0;
        // There are 401 samples of the scale from -1 to 1 in steps of 0.005, each turned into a
        // weight by kgAt.
        for (int i = 0; i <= 400; i++) {
            double kg = WeightCurves.kgAt(-1 + i / 200.0);
            double g = WeightCurves.gravity(kg, T);
            double speed = WeightCurves.speedMultiplier(kg, T);
            double jump = WeightCurves.jumpHeight(kg, T);
            double step = WeightCurves.stepHeight(kg, T);
            double resist = WeightCurves.knockbackResistance(kg);
            double cap = WeightCurves.fallCap(kg, T);

            helper.assertTrue(kg > prevKg, "weights rise along the scale");
            // Gravity and knockback resistance must not fall and the others must not rise. The
            // small epsilons absorb floating-point noise where a curve is flat.
            helper.assertTrue(g >= prevG && speed <= prevSpeed + 1e-12
                            && jump <= prevJump + 1e-9 && step <= prevStep + 1e-12
                            && resist >= prevResist && cap <= prevCap + 1e-12,
                    "monotonic at " + kg + " kg");

            // The first sample is skipped because its previous values are only sentinels. Gravity
            // is compared as a log ratio, so a limit of 0.05 allows about a 5% change between
            // neighbouring samples at any size.
            if (i > 0) {   // no cliffs
                helper.assertTrue(Math.abs(Math.log(g / prevG)) < 0.05
                                && Math.abs(speed - prevSpeed) < 0.02
                                && Math.abs(jump - prevJump) < 0.05 * Math.max(1, jump)
                                && Math.abs(step - prevStep) < 0.02
                                && Math.abs(resist - prevResist) < 0.08
                                && Math.abs(cap - prevCap) < 0.05,
                        "continuous at " + kg + " kg");
            }
            prevKg = kg; prevG = g; prevSpeed = speed; prevJump = jump;
            prevStep = step; prevResist = resist; prevCap = cap;
        }
        // 70 kg is a Steve in every respect.
        helper.assertTrue(Math.abs(WeightCurves.gravity(70, T) - 0.08) < 1e-9
                        && Math.abs(WeightCurves.jumpStrength(70, T) - 0.42) < 1e-3,
                "70 kg is a vanilla body: " + WeightCurves.jumpStrength(70, T));
        // A round trip through scale and kgAt must return 1234 kg to within 1e-6.
        helper.assertTrue(Math.abs(WeightCurves.kgAt(WeightCurves.scale(1234)) - 1234) < 1e-6,
                "scale and kgAt are inverses");
        helper.succeed();
    }

    // ---- 3: the lightest jump peaks at 50 blocks ----------------------

    /** The lightest body jumps about 50 blocks and drifts back down slowly. */
    @GameTest(template = PLATFORM)
    public static void lightJumpPeaksAtFiftyBlocks(GameTestHelper helper) {
        double v = WeightCurves.jumpStrength(1, T);
        double g = WeightCurves.gravity(1, T);
        // apex combines takeoff strength and gravity; for 1 kg it must land within 3% of 50
        // blocks.
        double apex = WeightCurves.apex(v, g);

        helper.assertTrue(Math.abs(apex - 50.0) / 50.0 < 0.03,
                "apex " + apex + " at takeoff " + v);
        helper.assertTrue(Math.abs(WeightCurves.terminal(g) - 0.1) < 1e-6,
                "floaty fall at 0.1 blocks/tick: " + WeightCurves.terminal(g));
        // 32 is the top of the vanilla jump strength attribute's range, so the takeoff value can
        // be applied as an attribute.
        helper.assertTrue(v <= 32, "within the jump attribute's range");
        helper.succeed();
    }

    // ---- 4: very heavy falls get faster faster -------------------------

    /** Light bodies fall long and slow, heavy ones reach speed sooner, and the
     * cap holds. */
    @GameTest(template = PLATFORM)
    public static void fallSpeedIsCapped(GameTestHelper helper) {
        // At 10 t and a first argument of 500, the fall speed must equal the tuning's maxFallSpeed
        // exactly.
        double heavy = WeightCurves.fallSpeed(500, WeightCurves.gravity(10000, T),
                WeightCurves.fallCap(10000, T));
        helper.assertTrue(Math.abs(heavy - T.maxFallSpeed()) < 1e-9,
                "10 t falls at the cap: " + heavy);

        // Both bodies are given the same target of 2.9. The 10 t body must reach it in under a
        // quarter of the 70 kg distance.
        double heavyDrop = WeightCurves.fallDistanceFor(2.9,
                WeightCurves.gravity(10000, T), WeightCurves.fallCap(10000, T));
        double normalDrop = WeightCurves.fallDistanceFor(2.9,
                WeightCurves.gravity(70, T), WeightCurves.fallCap(70, T));
        helper.assertTrue(heavyDrop * 4 < normalDrop,
                "the heavier, the sooner fast: " + heavyDrop + " vs " + normalDrop);

        // The 10 t cap stays at or below 3.9, and a 1 kg body stays under 0.11, just above its 0.1
        // terminal speed.
        helper.assertTrue(WeightCurves.fallCap(10000, T) <= 3.9
                        && WeightCurves.fallSpeed(1000, WeightCurves.gravity(1, T),
                                WeightCurves.fallCap(1, T)) < 0.11,
                "the light body drifts down at its terminal speed");
        helper.succeed();
    }

    // ---- 5: attributes track the weight and fall damage is gone --------

    /** Fall damage is off at every weight, and the attributes follow the weight. */
    @GameTest(template = PLATFORM)
    public static void noFallDamageAtAnyWeight(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Weights span the scale from 1 kg to 10 t. Each one is applied through weigh, so the
        // multiplier is checked after a real attribute update.
        for (double kg : new double[]{1, 9, 70, 700, 10_000}) {
            weigh(player, kg);
            helper.assertTrue(player.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER) == 0,
                    "no fall damage at " + kg + " kg");
        }
        weigh(player, 10_000);
        // At 10 t, knockback resistance is effectively full and step height is effectively zero.
        helper.assertTrue(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 0.999
                        && player.getAttributeValue(Attributes.STEP_HEIGHT) < 1e-6,
                "10 t: immune to knockback, no step");
        weigh(player, 1);
        // At 1 kg, the applied gravity attribute must match the curve, and jump strength must
        // exceed 1.0.
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.GRAVITY) - WeightCurves.gravity(1, T)) < 1e-9
                        && player.getAttributeValue(Attributes.JUMP_STRENGTH) > 1.0,
                "1 kg: low gravity, a huge jump");
        done(helper, player);
    }

    // ---- 6: the ramp takes its time ------------------------------------

    /** 1 kg up to 10 t over the ramp time. */
    @GameTest(template = PLATFORM)
    public static void rampTakesItsTime(GameTestHelper helper) {
        // rate(3.0) is expected to cover the whole 1 kg to 10 t ramp in 3 seconds, which is 60
        // ticks.
        double rate = WeightCurves.rate(3.0);
        BodyWeight w = new BodyWeight();
        w.setKg(1);
        w.aim(2, 10_000, 0);
        int ticks = 0;
        double prev = w.kg();
        // The 1000-tick limit ends the loop if ramping never stops, so that failure shows up in
        // the tick-count assertion instead of a hang.
        while (w.ramping() && ticks < 1000) {
            w.advance(rate);
            // Each advance must strictly raise the weight, so the ramp never stalls partway.
            helper.assertTrue(w.kg() > prev, "rising every tick");
            prev = w.kg();
            ticks++;
        }
        // One tick of slack allows for rounding on the last step.
        helper.assertTrue(Math.abs(ticks - 60) <= 1, "1 kg to 10 t in 60 ticks: " + ticks);

        // The window matches a log-scale ramp: ln 70 / ln 10 000 ≈ 4.25 / 9.21 ≈ 0.461 of the
        // 60-tick ramp, which is about 27.7 ticks.
        int half = WeightCurves.rampTicks(70, 1, rate);
        helper.assertTrue(half >= 27 && half <= 28, "70 kg to 1 kg in proportion: " + half);

        // The Press switch's ramp, given as a duration.
        double fast = WeightCurves.rateBetween(70, 10_000, 0.35);
        // rateBetween turns a duration into a rate for that span: 0.35 s × 20 = 7 ticks.
        helper.assertTrue(WeightCurves.rampTicks(70, 10_000, fast) == 7,
                "the Press switch takes 0.35 s");
        helper.succeed();
    }

    // ---- 7: the energy price, and settling back ------------------------

    /** Energy cost grows with the distance from normal weight, and settling
     * resets the weight. */
    @GameTest(template = PLATFORM)
    public static void energyDrainAndReset(GameTestHelper helper) {
        // Weights 10 kg either side of 70 must cost nothing.
        helper.assertTrue(WeightCurves.drainPerSecond(70, T) == 0
                        && WeightCurves.drainPerSecond(80, T) == 0
                        && WeightCurves.drainPerSecond(60, T) == 0,
                "no drain near normal");
        // Drain must rise on both sides of normal: heavier above, and lighter below.
        helper.assertTrue(WeightCurves.drainPerSecond(10_000, T) > WeightCurves.drainPerSecond(1000, T)
                        && WeightCurves.drainPerSecond(1000, T) > 0
                        && WeightCurves.drainPerSecond(1, T) > WeightCurves.drainPerSecond(10, T),
                "drain grows with the log distance");

        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Pressing the Press ability should leave its toggle active in the player's attachment
        // data.
        AbilityManager.press(player, KiloAbilities.PRESS);
        helper.assertTrue(DFAttachments.data(player).isToggleActive(KiloAbilities.PRESS.id()),
                "the Press is on");
        float before = DFAttachments.data(player).energy();
        // 70 manager ticks leave ample room for the 7-tick Press ramp, and each one may drain
        // energy.
        for (int i = 0; i < 70; i++) WeightManager.tick(player);
        BodyWeight w = KiloKilo.weight(player);
        helper.assertTrue(w.kg() == 10_000 && DFAttachments.data(player).energy() < before,
                "ramped to 10 t, paying energy: " + w.kg());

        // settle is called directly in place of releasing the toggle. It must put the weight back
        // at 70 kg and flag it as normal.
        WeightManager.settle(player);            // the toggle's release
        helper.assertTrue(w.kg() == 70 && w.normal(), "settling resets to 70 kg");
        done(helper, player);
    }

    // ---- 8: impact energy turns into broken blocks ---------------------

    /** Kinetic energy pays for blocks by their cost; a normal body breaks none. */
    @GameTest(template = PLATFORM)
    public static void kineticEnergyMapsToBlockDamage(GameTestHelper helper) {
        // 1.8e7 matches ½·m·v² with 3 blocks per tick taken as 60 m/s: 0.5 × 10 000 × 60² = 18 000
        // 000. By the same formula, 1 t gives 1.8e6, and 70 kg at 1 block per tick gives 14 000.
        double e = WeightCurves.kineticEnergy(10_000.0, 3.0);
        helper.assertTrue(Math.abs(e - 1.8e7) < 1, "10 t at 3 blocks/tick = 18 MJ");
        // The first two arguments are vanilla stone's hardness 1.5 and blast resistance 6.0, and
        // glass's 0.3 and 0.3.
        double stone = WeightCurves.blockCost(1.5, 6.0, 120_000.0);
        double glass = WeightCurves.blockCost(0.3, 0.3, 120_000.0);
        helper.assertTrue(glass < stone, "glass is cheaper than stone");

        // A column of 200 equal stone costs is longer than any of these energies can clear. smash
        // returns how many blocks it pays for.
        double[] costs = new double[200];
        Arrays.fill(costs, stone);
        int heavy = WeightCurves.smash(e, costs, null);
        int light = WeightCurves.smash(WeightCurves.kineticEnergy(1000.0, 3.0), costs, null);
        int normal = WeightCurves.smash(WeightCurves.kineticEnergy(70.0, 1.0), costs, null);
        // The counts must order by energy, and the 70 kg body must not pay for even one stone.
        helper.assertTrue(heavy > 40 && light > 0 && light < heavy && normal == 0,
                "blocks smashed: 10 t " + heavy + ", 1 t " + light + ", 70 kg " + normal);
        // crushDamage must return exactly its second argument (60) at 18 MJ, so that argument acts
        // as the cap.
        helper.assertTrue(WeightCurves.impactRadius(e) > WeightCurves.impactRadius(e / 10)
                        && WeightCurves.crushDamage(e, 60.0) == 60,
                "the shockwave scales, crushing is capped");
        helper.succeed();
    }

    // ---- 9: punching through stops when the energy runs out ------------

    /** A short drop breaks one stone block and keeps the remainder. */
    @GameTest(template = PLATFORM, batch = "kilo_smash")
    public static void punchThroughStopsWhenEnergyIsSpent(GameTestHelper helper) {
        // A three-block stone column with the player standing on top at y = 4.
        for (int y = 1; y <= 3; y++) helper.setBlock(2, y, 2, Blocks.STONE);
        FakePlayer player = user(helper, new BlockPos(2, 4, 2));
        weigh(player, 10_000);

        // Only the top stone at y = 3 may break. The energy left must be positive but below one
        // stone's cost, which is why the second stone survives.
        HeavyBody.Smash s = HeavyBody.smash(player, 10_000, new Vec3(0, -1, 0), 0.5, 3.5, false);
        helper.assertTrue(s.broken() == 1 && s.stopped(), "one block, then stopped: " + s);
        helper.assertBlockPresent(Blocks.AIR, 2, 3, 2);
        helper.assertBlockPresent(Blocks.STONE, 2, 2, 2);
        helper.assertBlockPresent(Blocks.STONE, 2, 1, 2);
        helper.assertTrue(s.energyLeft() < WeightCurves.blockCost(1.5, 6.0, 120_000.0) && s.energyLeft() > 0,
                "the rest of the energy: " + s.energyLeft());
        done(helper, player);
    }

    // ---- 10: smashing stops ten blocks deep ----------------------------

    /** The depth limit ends a smash, and a second one without new energy goes
     * no deeper. */
    @GameTest(template = PLATFORM, batch = "kilo_smash")
    public static void smashingStopsTenBlocksDeep(GameTestHelper helper) {
        // Fourteen dirt blocks under the player at y = 15. Ten broken means y = 14 down to y = 5,
        // leaving y = 4.
        for (int y = 1; y <= 14; y++) helper.setBlock(2, y, 2, Blocks.DIRT);
        FakePlayer player = user(helper, new BlockPos(2, 15, 2));
        weigh(player, 10_000);

        HeavyBody.Smash s = HeavyBody.smash(player, 10_000, new Vec3(0, -1, 0), 3.0, 16.0, false);
        helper.assertTrue(s.broken() == 10 && s.stopped(), "ten blocks, then the depth limit: " + s);
        helper.assertBlockPresent(Blocks.AIR, 2, 5, 2);
        helper.assertBlockPresent(Blocks.DIRT, 2, 4, 2);

        // The same call again must break nothing and end with no more energy than the first smash
        // left.
        HeavyBody.Smash again = HeavyBody.smash(player, 10_000, new Vec3(0, -1, 0), 3.0, 16.0, false);
        helper.assertTrue(again.broken() == 0 && again.energyLeft() <= s.energyLeft(),
                "no new energy, no deeper: " + again);
        helper.assertBlockPresent(Blocks.DIRT, 2, 1, 2);
        done(helper, player);
    }

    // ---- 11: a thin floor gives way ------------------------------------

    /** A one-block floor creaks and then breaks under a heavy body; a thick
     * floor and a normal body leave it standing. */
    @GameTest(template = PLATFORM, batch = "kilo_smash")
    public static void thinFloorGivesWay(GameTestHelper helper) {
        // The argument order matches the call below: seconds, block hardness, body kg, minimum kg.
        // A harder block (50 vs 0.5) must creak longer, and a heavier body (10 t vs 5 t) must
        // creak for less time.
        helper.assertTrue(WeightCurves.creakTicks(0.4, 50.0, 5000.0, 5000.0)
                        > WeightCurves.creakTicks(0.4, 0.5, 5000.0, 5000.0)
                        && WeightCurves.creakTicks(0.4, 0.5, 5000.0, 5000.0)
                        > WeightCurves.creakTicks(0.4, 0.5, 10_000.0, 5000.0),
                "creak time by hardness and weight");
        // A single dirt block at x = 1 is the thin floor. The two stacked blocks at x = 3 are the
        // thick floor the player starts on.
        helper.setBlock(1, 3, 2, Blocks.DIRT);
        helper.setBlock(3, 3, 2, Blocks.DIRT);
        helper.setBlock(3, 2, 2, Blocks.DIRT);
        FakePlayer player = user(helper, new BlockPos(3, 4, 2));
        weigh(player, 10_000);
        // Forty presses at 10 t on the thick floor must break nothing.
        for (int i = 0; i < 40; i++) {
            helper.assertTrue(HeavyBody.pressFloor(player, 10_000) == 0, "a floor two blocks thick holds");
        }
        helper.assertBlockPresent(Blocks.DIRT, 3, 3, 2);

        BlockPos thin = helper.absolutePos(new BlockPos(1, 4, 2));
        player.moveTo(thin.getX() + 0.5, thin.getY(), thin.getZ() + 0.5, 0f, 0f);
        // The count below starts from 1, so these 70 kg presses must leave the thin floor's creak
        // unadvanced.
        for (int i = 0; i < 40; i++) {
            helper.assertTrue(HeavyBody.pressFloor(player, 70) == 0, "70 kg does not break it");
        }
        helper.assertBlockPresent(Blocks.DIRT, 1, 3, 2);

        // The expected tick count uses the same settings the game reads, with 0.4 s and 5000 kg as
        // fallbacks, and 0.5 as dirt's vanilla hardness.
        int need = WeightCurves.creakTicks(WeightManager.setting("thinFloorSeconds", 0.4), 0.5, 10_000.0,
                WeightManager.setting("thinFloorMinKg", 5000.0));
        int gaveAt = -1;
        // The loop stops at the first press that reports a break. gaveAt is that press's 1-based
        // count.
        for (int i = 1; i <= 40 && gaveAt < 0; i++) {
            if (HeavyBody.pressFloor(player, 10_000) > 0) gaveAt = i;
        }
        helper.assertTrue(gaveAt == need,
                "the thin floor gives way after its creak (" + need + " ticks): " + gaveAt);
        helper.assertBlockPresent(Blocks.AIR, 1, 3, 2);
        done(helper, player);
    }

    // ---- 12: the adapter reads the weight everywhere -------------------

    /** The physics adapter reads the body weight through the shared interface. */
    @GameTest(template = PLATFORM)
    public static void massProviderFeedsStructureForces(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        double unit = PhysicsConfig.PLAYER_MASS.get();

        weigh(player, 10_000);
        double heavy = StructureForces.bodyMass(player);
        // Expected mass is the player mass unit scaled by kg / 70 and then by MASS_SCALE. At 10 t
        // the body must also count as immovable.
        helper.assertTrue(Math.abs(heavy - unit * 10_000.0 / 70 * PhysicsConfig.MASS_SCALE.get()) < 1e-6
                        && EntityMass.immovable(player),
                "10 t: " + heavy + " mass units, immovable");

        weigh(player, 1);
        // 1 kg is 1/70 ≈ 0.014 of a player before MASS_SCALE, so it must come out under 5% of the
        // unit.
        helper.assertTrue(StructureForces.bodyMass(player) < unit * 0.05
                        && !EntityMass.immovable(player),
                "1 kg weighs almost nothing");

        // A non-user is exactly what a player weighs.
        FakePlayer other = FakePlayerFactory.get(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "kilo_bystander"));
        // The bystander never gets the power, so it must read as exactly one player mass and 70
        // kg.
        helper.assertTrue(Math.abs(StructureForces.bodyMass(other) - unit) < 1e-4
                        && Math.abs(EntityMass.kg(other) - 70) < 1e-3,
                "everyone else weighs a player");
        done(helper, player);
    }

    // ---- 13: the keep-fruit default resets the weight ------------------

    /** With the keep-fruit rule on, the power stays and the weight does not. */
    @GameTest(template = PLATFORM)
    public static void keepFruitResetsTheWeightByDefault(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        GameRules.BooleanValue rule =
                helper.getLevel().getGameRules().getRule(DFGameRules.KEEP_FRUIT);
        // The rule's current value is saved so the finally block can put it back, even when a
        // failed assertion throws.
        boolean was = rule.get();
        rule.set(true, helper.getLevel().getServer());   // keep the power
        try {

        // Forty manager ticks leave the ONE_KILO ramp time to reach exactly 1 kg.
        AbilityManager.press(player, KiloAbilities.ONE_KILO);
        for (int i = 0; i < 40; i++) WeightManager.tick(player);
        helper.assertTrue(KiloKilo.weight(player).kg() == 1, "1 kg reached");

        // The power is kept as on death, then settle must restore 70 kg and mark the weight as not
        // persisting.
        FruitRules.keepOnDeath(player);          // the power persists
        WeightManager.settle(player);
        helper.assertTrue(KiloKilo.isUser(player) && KiloKilo.weight(player).normal()
                        && !WeightManager.persists(player),
                "power kept, weight back to 70 kg");
        } finally {
            rule.set(was, helper.getLevel().getServer());
        }
        // done runs after the rule is restored, so teardown sees the game rule as it was.
        done(helper, player);
    }
}
