/*
 * Integration tests run by the game test framework that drive the Devil Fruit framework directly
 * and check its results. Most tests build a powered FakePlayer with user(), call FormManager,
 * AbilityManager and FruitRules, and advance time by calling CoreEvents.tickServer or
 * FormManager.tick by hand instead of waiting for server ticks. Tests that use user() finish
 * through done(), which ends the player's abilities, removes the power, resets every registered
 * fruit to free in the per-server WorldFruitData and only then calls succeed. The static logs on
 * the DebugZoan abilities and the world fruit record are shared between tests, so tests clear logs
 * before reading them and reset fruit states they depend on.
 */
package com.dravozo.core.gametest;

import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FormCollision;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.form.SafeLanding;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.gametest.fixture.DebugLogia;
import com.dravozo.core.gametest.fixture.DebugZoan;
import com.dravozo.core.rules.DFGameRules;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side integration tests for the core framework, driven through FakePlayers.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class FrameworkGameTests {

    /**
     * With PrefixGameTestTemplate(false) every test here looks up the structure by this bare name,
     * not one prefixed with the class name.
     */
    private static final String PLATFORM = "platform";

    /**
     * The result is used in reference comparisons such as other != zoan(), so those checks depend
     * on object identity rather than equality.
     */
    private static DevilFruit zoan() {
        return DebugZoan.fruit();
    }

    /** A powered FakePlayer standing on the platform. */
    private static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        // A fresh random UUID per call gives each test its own profile, so players from different
        // tests do not share attachments, toggles or cooldowns.
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "framework_test"));
        // Test positions are relative to the structure; absolutePos turns them into world
        // coordinates, and the +0.5 offsets centre the player on the block.
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        // The power is granted before the player is returned; worldStateIsPerFruit relies on this
        // call marking the fixture fruit EATEN in the world record.
        FruitRules.grantPower(player, zoan(), false);
        return player;
    }

    /**
     * Running abilities are cancelled and the manager's per-UUID entry dropped before the power is
     * removed. Every registered fruit is then set free, because user() leaves the fixture marked
     * eaten and the next test would otherwise start with it taken. succeed comes last, so this
     * must be the final call of a test.
     */
    private static void done(GameTestHelper helper, FakePlayer... players) {
        for (FakePlayer p : players) {
            AbilityManager.cancelAll(p);
            AbilityManager.forget(p.getUUID());
            FruitRules.removePower(p);
        }
        for (DevilFruit fruit : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        }
        helper.succeed();
    }

    private static double attribute(FakePlayer player, Holder<Attribute> attribute) {
        return player.getAttributeValue(attribute);
    }

    // ---------------------------------------------------------- forms

    /** Baselines are read before the switch, so only the form's additions are checked. */
    @GameTest(template = PLATFORM)
    public static void formSwitchAppliesAndRemovesAttributes(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // Baselines are taken after user() granted the power, so any base-form modifiers are
        // already included and only the beast deltas (+0.5 scale, +10 health) are compared.
        double scale = attribute(player, Attributes.SCALE);
        double health = attribute(player, Attributes.MAX_HEALTH);

        // Reason.PLAYER goes through the normal checks and, as asserted below, starts the form
        // cooldown; COMMAND switches used elsewhere skip those checks.
        helper.assertTrue(FormManager.request(player, "beast", FormManager.Reason.PLAYER)
                == FormManager.Result.SWITCHED, "switch to beast must succeed");
        helper.assertTrue("beast".equals(data.formName()), "form must be stored");
        helper.assertTrue(Math.abs(attribute(player, Attributes.SCALE) - (scale + 0.5)) < 1.0e-6,
                "scale modifier must apply");
        helper.assertTrue(Math.abs(attribute(player, Attributes.MAX_HEALTH) - (health + 10.0)) < 1.0e-6,
                "health modifier must apply");
        helper.assertTrue(data.isOnCooldown(PlayerFruitData.FORM_COOLDOWN, helper.getLevel().getGameTime()),
                "a voluntary switch starts the form cooldown");

        helper.assertTrue(FormManager.revert(player, FormManager.Reason.PLAYER)
                == FormManager.Result.SWITCHED, "revert must succeed");
        // Reverting stores an empty form name, which the other tests also use to mean the base
        // form.
        helper.assertTrue(data.formName().isEmpty(), "base form is stored as empty name");
        helper.assertTrue(Math.abs(attribute(player, Attributes.SCALE) - scale) < 1.0e-6, "scale must return to normal");
        helper.assertTrue(Math.abs(attribute(player, Attributes.MAX_HEALTH) - health) < 1.0e-6, "health must return to normal");

        done(helper, player);
    }

    /** add/remove/override editing and per-form merging. No player needed. */
    @GameTest(template = PLATFORM)
    public static void abilityListsResolvePerForm(GameTestHelper helper) {
        FruitForm base = zoan().baseForm();
        FruitForm beast = zoan().form("beast");
        FruitForm winged = zoan().form("winged");
        helper.assertTrue(beast != null && winged != null, "fixture forms must exist");

        // Each list maps an entry to its ability name in order, and List.equals compares order
        // too: beast must be the base list followed by breath and flurry, and winged is the base
        // list with guard removed.
        List<String> baseIds = base.abilities().stream().map(a -> a.ability().name()).toList();
        List<String> beastIds = beast.abilities().stream().map(a -> a.ability().name()).toList();
        List<String> wingedIds = winged.abilities().stream().map(a -> a.ability().name()).toList();
        helper.assertTrue(baseIds.equals(List.of("strike", "guard", "transform")), "base list was " + baseIds);
        helper.assertTrue(beastIds.equals(List.of("strike", "guard", "transform", "breath", "flurry")),
                "inherited + added list was " + beastIds);
        helper.assertTrue(wingedIds.equals(List.of("strike", "transform")), "remove must drop guard, was " + wingedIds);

        // find looks an ability up by id in a form's resolved list; the same STRIKE id yields
        // default modifiers in base and the overriding variant "beast" with damage 2.0 in beast.
        FormAbility baseStrike = base.find(DebugZoan.STRIKE.id());
        FormAbility beastStrike = beast.find(DebugZoan.STRIKE.id());
        helper.assertTrue(baseStrike != null && baseStrike.modifiers().isDefault(), "base strike has default modifiers");
        helper.assertTrue(beastStrike != null && "beast".equals(beastStrike.modifiers().variant())
                && beastStrike.modifiers().damage() == 2.0F, "beast overrides strike with a stronger variant");

        helper.assertTrue(winged.canFly() && winged.dimensions() != null, "winged form flies and has a hitbox");
        helper.succeed();
    }

    /** The variant reaches the ability and the cooldown is shared between forms. */
    @GameTest(template = PLATFORM)
    public static void overriddenAbilityUsesVariantAndSharesCooldown(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));

        // base form: list = [strike, guard, transform]
        DebugZoan.STRIKE.log.clear();
        helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.SUCCESS, "base strike must cast");

        // beast form reuses the SAME instance, with its own modifiers
        FormManager.request(player, "beast", FormManager.Reason.COMMAND);
        helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.COOLDOWN,
                "cooldown is shared between forms");
        // Clearing all cooldowns lets STRIKE cast again in beast form.
        DFAttachments.data(player).clearCooldowns();
        helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.SUCCESS, "beast strike must cast");

        // Each log entry is "variant:damage", with an empty variant in the base form; for example
        // ":3.0" and "beast:6.0" pass, because the text after the first ':' is parsed and beast
        // must be twice base within 1.0e-4.
        String base = DebugZoan.STRIKE.log.get(0);
        String beast = DebugZoan.STRIKE.log.get(1);
        float baseDamage = Float.parseFloat(base.substring(base.indexOf(':') + 1));
        float beastDamage = Float.parseFloat(beast.substring(beast.indexOf(':') + 1));
        helper.assertTrue(base.startsWith(":") && beast.startsWith("beast:"),
                "variants must reach the ability: " + DebugZoan.STRIKE.log);
        helper.assertTrue(Math.abs(beastDamage - 2.0F * baseDamage) < 1.0e-4,
                "beast variant doubles damage: " + DebugZoan.STRIKE.log);

        // beast-only breath: castable while in beast, and the form exit stops it
        helper.assertTrue(AbilityManager.press(player, DebugZoan.BREATH) == CastResult.CHANNELLING,
                "beast-only ability castable in beast form");
        // BREATH is still channelling here, so the revert must interrupt it because the base form
        // does not list it.
        FormManager.revert(player, FormManager.Reason.COMMAND);
        helper.assertTrue(DebugZoan.BREATH.log.contains("interrupted"),
                "leaving the form ends abilities it does not list");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.BREATH) == CastResult.NOT_IN_FORM,
                "beast-only ability unavailable in base form");

        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void formRequirementsAreValidated(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // A fresh user lacks mastery 3, so the winged request is refused as LOCKED.
        helper.assertTrue(FormManager.request(player, "winged", FormManager.Reason.PLAYER)
                == FormManager.Result.LOCKED, "winged needs mastery 3");

        // Energy 1.0 is set low so beast's entry cost cannot be paid and the result is NO_ENERGY.
        data.setEnergy(1.0F);
        helper.assertTrue(FormManager.request(player, "beast", FormManager.Reason.PLAYER)
                == FormManager.Result.NO_ENERGY, "entering costs energy");

        helper.assertTrue(FormManager.request(player, "nope", FormManager.Reason.PLAYER)
                == FormManager.Result.UNKNOWN_FORM, "unknown forms are refused");

        // The same winged request that was LOCKED succeeds with Reason.COMMAND, which skips the
        // mastery requirement.
        helper.assertTrue(FormManager.request(player, "winged", FormManager.Reason.COMMAND)
                == FormManager.Result.SWITCHED, "commands bypass the checks");
        // Flight is read through NeoForge's CREATIVE_FLIGHT attribute: above zero while winged,
        // zero or less after the revert.
        helper.assertTrue(attribute(player, NeoForgeMod.CREATIVE_FLIGHT) > 0.0, "winged form grants flight");
        FormManager.revert(player, FormManager.Reason.COMMAND);
        helper.assertTrue(attribute(player, NeoForgeMod.CREATIVE_FLIGHT) <= 0.0, "flight is removed again");

        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void formAutoRevertsOnDepletionAndWater(GameTestHelper helper) {
        // The player stands at (1,1,1) because water is later placed at that block and the one
        // above, covering feet and head.
        FakePlayer player = user(helper, new BlockPos(1, 1, 1));
        PlayerFruitData data = DFAttachments.data(player);

        FormManager.request(player, "beast", FormManager.Reason.COMMAND);
        data.setEnergy(0.1F);
        // Two ticks: the energy runs out, then the form reverts.
        CoreEvents.tickServer(player, data);
        CoreEvents.tickServer(player, data);
        helper.assertTrue(data.formName().isEmpty(), "draining to zero reverts to the base form");

        FormManager.request(player, "beast", FormManager.Reason.COMMAND);
        // Energy is reset to 50 so that only the water, not depletion, can cause the second
        // revert.
        data.setEnergy(50.0F);
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 2, 1), Blocks.WATER);
        CoreEvents.tickServer(player, data);
        helper.assertTrue(data.formName().isEmpty(), "deep water reverts to the base form");

        done(helper, player);
    }

    // ---------------------------------------------------------- cast types

    /** toggle, channel hooks, combo steps, and the form switch ability. */
    @GameTest(template = PLATFORM)
    public static void everyCastTypeWorks(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // These logs are static and may hold entries from other tests, so they are cleared before
        // exact list comparisons.
        DebugZoan.GUARD.log.clear();
        DebugZoan.FLURRY.log.clear();
        DebugZoan.BREATH.log.clear();

        // --- toggle: each press flips it, and it drains energy while active
        helper.assertTrue(AbilityManager.press(player, DebugZoan.GUARD) == CastResult.TOGGLED, "toggle on");
        helper.assertTrue(data.isToggleActive(DebugZoan.GUARD.id()), "toggle must be active");
        // A single tick while the toggle is on must lower energy, so the toggle's drain has to
        // outweigh any regeneration in that tick.
        float before = data.energy();
        CoreEvents.tickServer(player, data);
        helper.assertTrue(data.energy() < before, "toggle drains energy");
        // The second press turns the toggle off and only then starts GUARD's cooldown.
        helper.assertTrue(AbilityManager.press(player, DebugZoan.GUARD) == CastResult.TOGGLED, "toggle off");
        helper.assertTrue(!data.isToggleActive(DebugZoan.GUARD.id())
                && data.isOnCooldown(DebugZoan.GUARD.id(), helper.getLevel().getGameTime()),
                "toggle off starts the cooldown");

        // --- form switch ability, then a held channel in the new form
        helper.assertTrue(AbilityManager.press(player, DebugZoan.TRANSFORM) == CastResult.SUCCESS,
                "form switch ability transforms");
        helper.assertTrue("beast".equals(data.formName()), "now in beast form");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.BREATH) == CastResult.CHANNELLING,
                "held ability channels");
        // Exactly one tick between press and release gives a log of one "tick" entry between
        // "start" and "end".
        CoreEvents.tickServer(player, data);
        AbilityManager.release(player, DebugZoan.BREATH);
        helper.assertTrue(DebugZoan.BREATH.log.equals(List.of("start", "tick", "end")),
                "channel lifecycle was " + DebugZoan.BREATH.log);
        helper.assertTrue(data.isOnCooldown(DebugZoan.BREATH.id(), helper.getLevel().getGameTime()),
                "channel end starts the cooldown");

        // --- combo: three steps, then the cooldown
        helper.assertTrue(AbilityManager.press(player, DebugZoan.FLURRY) == CastResult.COMBO_STEP, "combo step 1");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.FLURRY) == CastResult.COMBO_STEP, "combo step 2");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.FLURRY) == CastResult.SUCCESS, "combo finisher");
        helper.assertTrue(DebugZoan.FLURRY.log.equals(List.of("step0", "step1", "step2")),
                "combo steps were " + DebugZoan.FLURRY.log);
        helper.assertTrue(AbilityManager.press(player, DebugZoan.FLURRY) == CastResult.COOLDOWN,
                "combo cooldown after the finisher");

        // --- always free: pressing the switch again reverts
        helper.assertTrue(AbilityManager.press(player, DebugZoan.TRANSFORM) == CastResult.SUCCESS,
                "pressing the form switch again reverts (always free)");
        helper.assertTrue(data.formName().isEmpty(), "back in the base form");

        done(helper, player);
    }

    // ---------------------------------------------------------- rules

    @GameTest(template = PLATFORM)
    public static void oneFruitPerPlayerAcrossFruits(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Eating a different Devil Fruit while already holding one kills the user.
        for (DevilFruit other : FruitRegistry.all()) {
            if (other != zoan()) {
                // The player already holds the fixture fruit, so eating another must return
                // KILLED; ItemStack.EMPTY stands in for the eaten item.
                var outcome = FruitRules.eat(player, other, ItemStack.EMPTY);
                helper.assertTrue(outcome == FruitRules.EatOutcome.KILLED,
                        "a second, different fruit must kill, was " + outcome);
                break;
            }
        }
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void worldStateIsPerFruit(GameTestHelper helper) {
        WorldFruitData world = WorldFruitData.get(helper.getLevel().getServer());
        DevilFruit other = FruitRegistry.all().stream().filter(f -> f != zoan()).findFirst().orElseThrow();
        // The other fruit is set free explicitly so its expected FREE state does not depend on
        // earlier tests.
        world.setFree(other);
        FakePlayer player = user(helper, new BlockPos(2, 1, 2)); // eats the fixture
        helper.assertTrue(world.state(zoan()) == WorldFruitData.State.EATEN, "eaten fruit is tracked");
        helper.assertTrue(world.state(other) == WorldFruitData.State.FREE, "other fruits stay free");
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void seastoneSuppressesThePowers(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Holding a seastone ingot in the main hand is enough for Weakness.isSuppressed, and
        // AbilityManager then answers SUPPRESSED.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DFItems.SEASTONE_INGOT.get()));
        helper.assertTrue(Weakness.isSuppressed(player), "holding seastone suppresses the powers");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.SUPPRESSED,
                "casting is blocked by seastone");
        // Emptying the hand must lift suppression at once, with no tick in between.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.assertTrue(!Weakness.isSuppressed(player), "dropping it lifts the suppression");
        done(helper, player);
    }

    // ---------------------------------------------------------- persistence

    @GameTest(template = PLATFORM)
    public static void playerDataSurvivesSerialization(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);
        FormManager.request(player, "beast", FormManager.Reason.COMMAND);
        // The press toggles GUARD on, so the encoded data carries an active toggle to check after
        // decoding.
        AbilityManager.press(player, DebugZoan.GUARD); // toggle on
        // A fixed start tick of 1234 and a duration of 60 make the stored cooldown independent of
        // the level's game time.
        data.startCooldown(DebugZoan.STRIKE.id(), 1234L, 60);
        data.setMasteryXp(42.5F);
        data.setSelected(3);

        // Through the codec to NBT and back.
        Tag tag = PlayerFruitData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        PlayerFruitData decoded = PlayerFruitData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();

        helper.assertTrue(decoded.sameState(data), "round trip must preserve the state: " + tag);
        helper.assertTrue(DebugZoan.ID.equals(decoded.fruitId()) && "beast".equals(decoded.formName()),
                "fruit and form must survive");
        helper.assertTrue(decoded.isToggleActive(DebugZoan.GUARD.id()), "toggles must survive");
        done(helper, player);
    }

    // ---------------------------------------------------------- form lifecycle

    @GameTest(template = PLATFORM)
    public static void formCastTimeDelaysTheSwitch(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);
        FruitForm giant = zoan().form("giant");

        // check is a dry run: it reports SWITCHED, yet the request below still finds the form
        // unchanged.
        helper.assertTrue(FormManager.check(player, "giant") == FormManager.Result.SWITCHED,
                "dry run allows the switch");
        // A form with a cast time answers WINDUP; the pending form is reported by windupTarget and
        // compared by identity with the fixture's giant form.
        helper.assertTrue(FormManager.request(player, "giant", FormManager.Reason.PLAYER)
                == FormManager.Result.WINDUP, "a cast-time form winds up");
        helper.assertTrue(data.formName().isEmpty() && FormManager.windupTarget(player) == giant,
                "the form only changes after the wind-up");
        // While a wind-up is pending, further switch requests return BUSY and casts are blocked
        // with CastResult.BUSY.
        helper.assertTrue(FormManager.request(player, "beast", FormManager.Reason.PLAYER)
                == FormManager.Result.BUSY, "other switches wait");
        helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.BUSY,
                "no casting while winding up");

        // After 11 ticks one manual tick must complete the switch; done is called inside the
        // callback, because calling succeed before the delay would end the test early.
        helper.runAfterDelay(11L, () -> {
            CoreEvents.tickServer(player, data);
            helper.assertTrue("giant".equals(data.formName()),
                    "the wind-up completes the switch, form was '" + data.formName() + "'");
            // Giant forces the STANDING pose, and reverting to the base form clears the forced
            // pose back to null.
            helper.assertTrue(player.getForcedPose() == Pose.STANDING,
                    "giant locks the pose");

            FormManager.revert(player, FormManager.Reason.COMMAND);
            helper.assertTrue(player.getForcedPose() == null, "the base form releases the pose");

            // A revert during the wind-up cancels the pending switch.
            data.clearCooldowns();
            helper.assertTrue(FormManager.request(player, "giant", FormManager.Reason.PLAYER)
                    == FormManager.Result.WINDUP, "second wind-up");
            // A revert while winding up returns CANCELLED rather than SWITCHED, and it also lifts
            // the casting block, as the STRIKE press below shows.
            helper.assertTrue(FormManager.revert(player, FormManager.Reason.PLAYER)
                    == FormManager.Result.CANCELLED, "the revert key cancels it");
            helper.assertTrue(FormManager.windupTarget(player) == null && data.formName().isEmpty(),
                    "nothing pending after cancelling");
            helper.assertTrue(AbilityManager.press(player, DebugZoan.STRIKE) == CastResult.SUCCESS,
                    "casting works again");
            done(helper, player);
        });
    }

    @GameTest(template = PLATFORM)
    public static void formRegenMultiplierScalesRegeneration(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // One second of regeneration in the base form.
        data.setEnergy(0.0F);
        for (int i = 0; i < 20; i++) CoreEvents.tickServer(player, data);
        float base = data.energy();

        FormManager.request(player, "giant", FormManager.Reason.COMMAND); // regenMultiplier 0.5
        data.setEnergy(0.0F);
        for (int i = 0; i < 20; i++) CoreEvents.tickServer(player, data);
        float giant = data.energy();

        // base > 0 proves regeneration happened; for example, base 2.0 requires giant to be within
        // 0.05 of 1.0.
        helper.assertTrue(base > 0.0F && Math.abs(giant - base * 0.5F) < 0.05F,
                "giant regenerates at half speed: base " + base + ", giant " + giant);
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void formUltimateFallsBackToTheFruit(GameTestHelper helper) {
        // A form's OWN ultimate wins ...
        helper.assertTrue(zoan().form("giant").ultimate() == DebugZoan.STRIKE, "a form's own ultimate wins");
        // ... and without one the form asks its fruit. The fixture fruit has none.
        helper.assertTrue(zoan().ultimate() == null && zoan().baseForm().ultimate() == null,
                "no fruit ultimate, no form ultimate");
        // Giant's camera distance must be 8.0, and its id path places the form name under the
        // fruit's.
        helper.assertTrue(zoan().form("giant").cameraDistance() == 8.0F
                && zoan().form("giant").id().getPath().equals("debug_zoan/form/giant"),
                "camera distance and form id");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void boostDrainsOnlyInBoostableForms(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // Flag 1 marks boosting.
        FormManager.setBoosting(player, true);
        helper.assertTrue(!data.hasFlag(1), "the base form cannot boost");

        // Winged drains 4 per second and 7 while boosting. The loops call FormManager.tick
        // directly instead of CoreEvents.tickServer, and the 20-tick loss must match those drain
        // figures alone.
        FormManager.request(player, "winged", FormManager.Reason.COMMAND); // drain 4, boostDrain 7
        data.setEnergy(100.0F);
        for (int i = 0; i < 20; i++) FormManager.tick(player, data);
        float plain = 100.0F - data.energy();

        // Boosting is requested again after the switch, since the earlier request had no effect
        // and form changes clear all flags.
        FormManager.setBoosting(player, true);
        helper.assertTrue(data.hasFlag(1)
                && FormCollision.passesThroughLeaves(player), "winged boosts and passes leaves");
        data.setEnergy(100.0F);
        for (int i = 0; i < 20; i++) FormManager.tick(player, data);
        float boosted = 100.0F - data.energy();

        // Boosted drain is 7 in total over 20 ticks, not 4 plus 7; both figures are checked within
        // 0.05.
        helper.assertTrue(Math.abs(plain - 4.0F) < 0.05F && Math.abs(boosted - 7.0F) < 0.05F,
                "drain 4/s, boosted 7/s: " + plain + " / " + boosted);

        FormManager.revert(player, FormManager.Reason.COMMAND);
        helper.assertTrue(data.flags() == 0, "flags are cleared on every form change");
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void flyingFormEndingMidAirLandsSafely(GameTestHelper helper) {
        // The player starts two blocks higher than in the other tests, above the platform, so the
        // form ends mid-air.
        FakePlayer player = user(helper, new BlockPos(2, 3, 2));
        PlayerFruitData data = DFAttachments.data(player);

        FormManager.request(player, "winged", FormManager.Reason.COMMAND); // flies
        // The ground flag is cleared by hand so the revert counts as mid-air.
        player.setOnGround(false);
        // With 0.05 energy, a single FormManager.tick empties it and reverts winged.
        data.setEnergy(0.05F);
        FormManager.tick(player, data); // drains, runs dry, reverts in the air

        helper.assertTrue(data.formName().isEmpty(), "energy ran out");
        helper.assertTrue(SafeLanding.isActive(player), "a mid-air revert grants a safe landing");
        float health = player.getHealth();
        // A 20-block fall with multiplier 1.0 must return false and leave health unchanged, and
        // the safe-landing grant must be used up by it.
        boolean hurt = player.causeFallDamage(20.0F, 1.0F, player.damageSources().fall());
        helper.assertTrue(!hurt && player.getHealth() == health && !SafeLanding.isActive(player),
                "the landing is free and consumes the grant");
        done(helper, player);
    }

    // ---------------------------------------------------------- gacha tier

    @GameTest(template = PLATFORM)
    public static void gachaTierComesFromTheFruitType(GameTestHelper helper) {
        // The tier comes from what the fruit IS, Zoan/Logia/Paramecia.
        helper.assertTrue(zoan().defaultGachaTier() == GachaTier.LEGENDARY,
                "the fixture is a Mythical Zoan: legendary");
        helper.assertTrue(FruitRegistry.get(DebugLogia.ID).defaultGachaTier() == GachaTier.RARE,
                "a Logia is rare");
        // The config starts at the definition's tier.
        for (DevilFruit fruit : FruitRegistry.all()) {
            // Each registered fruit's configured tier must equal its definition's default, so the
            // test setup must not override tiers in the config.
            helper.assertTrue(fruit.config().gachaTier() == fruit.defaultGachaTier(),
                    fruit.id() + ": the config starts at the definition's tier");
        }
        helper.succeed();
    }

    // ---------------------------------------------------------- death / keepFruit

    /** Posts a death of {@code player} by {@code source} while the keep-fruit rule is {@code keepFruit}. */
    private static void die(GameTestHelper helper, FakePlayer player, DamageSource source,
            boolean keepFruit) {
        // The keep-fruit rule is set only for the posted event and restored in finally, so a
        // handler that throws cannot leave the changed rule for later tests. Posting
        // LivingDeathEvent runs the death handlers without really killing the FakePlayer.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(DFGameRules.KEEP_FRUIT);
        boolean old = rule.get();
        rule.set(keepFruit, helper.getLevel().getServer());
        try {
            NeoForge.EVENT_BUS
                    .post(new LivingDeathEvent(player, source));
        } finally {
            rule.set(old, helper.getLevel().getServer());
        }
    }

    /**
     * Counts fruit item entities near the test bounds, 16 blocks beyond them, that carry the
     * FRUIT_INSTANCE component.
     */
    private static int fruitItems(GameTestHelper helper) {
        // Discarded too, so one test cannot see another's leftovers.
        List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, helper.getBounds().inflate(16.0),
                e -> e.getItem().has(DFDataComponents.FRUIT_INSTANCE.get()));
        // Discarding does not change the list, so size() still counts every entity found.
        items.forEach(Entity::discard);
        return items.size();
    }

    @GameTest(template = PLATFORM)
    public static void keepFruitKeepsPowerThroughDeath(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        PlayerFruitData data = DFAttachments.data(player);
        // Built at mastery 3 so keeping the mastery shows.
        Mastery.setLevel(player, data, 3, false);
        helper.assertTrue(FormManager.request(player, "beast", FormManager.Reason.COMMAND)
                == FormManager.Result.SWITCHED, "switch to beast");
        // Low energy and a 400-tick cooldown make the reset to full energy and the emptied
        // cooldown map visible after death.
        data.setEnergy(1.0F);
        data.startCooldown(DebugZoan.STRIKE.id(), helper.getLevel().getGameTime(), 400);

        die(helper, player, player.damageSources().genericKill(), true);

        helper.assertTrue(data.hasFruit() && zoan().id().equals(data.fruitId()),
                "keepFruit keeps the power");
        helper.assertTrue(data.mastery() == 3,
                "keepFruit keeps the mastery, was " + data.mastery());
        helper.assertTrue(data.formName().isEmpty(), "back to the base form, was " + data.formName());
        // After death, energy must equal exactly Mastery.maxEnergy at the kept mastery 3.
        helper.assertTrue(data.energy() == Mastery.maxEnergy(zoan(), 3),
                "energy starts over full, was " + data.energy());
        helper.assertTrue(data.cooldowns().isEmpty(), "cooldowns reset");
        // The ownership check runs only when one-fruit-per-world is enabled in the config.
        if (CoreConfig.ONE_PER_WORLD.get()) {
            WorldFruitData world = WorldFruitData.get(helper.getLevel().getServer());
            helper.assertTrue(world.state(zoan()) == WorldFruitData.State.EATEN
                    && world.owner(zoan()).filter(player.getUUID()::equals).isPresent(),
                    "the fruit stays this player's in the one-per-world record");
        }
        // With keepFruit on, no fruit item may be found in the area.
        helper.assertTrue(fruitItems(helper) == 0, "no fruit appears in the world");
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void keepFruitOffLosesPowerAsBefore(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        die(helper, player, player.damageSources().genericKill(), false);

        PlayerFruitData data = DFAttachments.data(player);
        // With keepFruit off the outcome follows loseOnDeath: when it is true the fruit must be
        // gone, and when it is false the player keeps it.
        helper.assertTrue(data.hasFruit() != CoreConfig.LOSE_ON_DEATH.get(),
                "keepFruit=false follows loseOnDeath");
        // Ownership in the world record is expected to be released only when both loseOnDeath and
        // one-fruit-per-world are enabled.
        if (CoreConfig.LOSE_ON_DEATH.get() && CoreConfig.ONE_PER_WORLD.get()) {
            helper.assertTrue(WorldFruitData.get(helper.getLevel().getServer()).owner(zoan())
                    .filter(player.getUUID()::equals).isEmpty(),
                    "the dead user no longer owns the fruit");
        }
        // At most one fruit item is allowed, for the fruit that reincarnates after its user's
        // death.
        helper.assertTrue(fruitItems(helper) <= 1, "at most the one reincarnated fruit appears");
        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void keepFruitNeverSavesASecondFruitDeath(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // A second Devil Fruit eaten kills the user; keepFruit does not save it.
        die(helper, player, DFDamageTypes.secondFruit(helper.getLevel()), true);
        helper.assertTrue(DFAttachments.data(player).hasFruit()
                != CoreConfig.LOSE_ON_DEATH.get(), "a second fruit's death is handled as before");
        helper.assertTrue(fruitItems(helper) <= 1, "at most the one reincarnated fruit appears");
        done(helper, player);
    }
}
