/*
 * Tests the sand fruit's behaviour inside running game tests. Each test builds a scene on the
 * shared platform template and, in most cases, creates a fake player holding the fruit through
 * user or master. It then triggers an ability, a block change or an effect and checks blocks,
 * entity health, effects and the block-restore record after fixed tick delays. Tests that need the
 * player's per-tick logic drive it through tick, either in a loop or from onEachTick. Every test
 * that creates a player ends in done, which clears that player's abilities and power and frees
 * each registered fruit before reporting success.
 */
package com.dravozo.fruits.suna_suna.gametest;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.CasketLootModifier;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaDamage;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaMovement;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.world.BlockRestoreData;
import com.dravozo.core.world.CastBudget;
import com.dravozo.fruits.suna_suna.Desiccation;
import com.dravozo.fruits.suna_suna.SandFunnel;
import com.dravozo.fruits.suna_suna.SandStorm;
import com.dravozo.fruits.suna_suna.SandTravel;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaBlocks;
import com.dravozo.fruits.suna_suna.SunaEffects;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.ability.DesertEncierroAbility;
import com.dravozo.fruits.suna_suna.ability.DesertLaSpadaAbility;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers every test here under the mod's namespace. Template prefixing is turned off, so each
 * test loads the shared "platform" structure by its bare name.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class SunaGameTests {

    /**
     * Structure name used by every test in the class. All relative positions below are offsets
     * inside this structure.
     */
    private static final String PLATFORM = "platform";

    /**
     * Builds a fake player that takes damage like a real survival player. The overridden
     * isInvulnerableTo returns false for every source, and spawnInvulnerableTime is forced to 0 by
     * reflection, so hits land from the first tick. The player stands at the centre of the given
     * relative block. The player then holds the fruit, passing false to grantPower, with energy
     * set to 100.
     */
    private static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "suna_test")) {
            @Override public boolean isInvulnerableTo(DamageSource source) { return false; }
        };
        player.setGameMode(GameType.SURVIVAL);
        // The field is private in ServerPlayer, so it is written through the reflection helper by
        // its field name.
        ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "spawnInvulnerableTime");
        BlockPos pos = helper.absolutePos(relative);
        // Adding 0.5 to x and z centres the player on the block. Yaw and pitch 0 face the player
        // towards positive z, where most targets below are placed.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
        FruitRules.grantPower(player, SunaSuna.fruit(), false);
        DFAttachments.data(player).setEnergy(100.0F);
        return player;
    }

    /**
     * Advances the mod's per-player server logic by the given number of ticks. Each step bumps
     * tickCount first, so code that reads the tick counter sees a new value, then runs
     * CoreEvents.tickServer once with the same data object. A count of 0 does nothing.
     */
    private static void tick(FakePlayer player, int ticks) {
        PlayerFruitData data = DFAttachments.data(player);
        for (int i = 0; i < ticks; i++) {
            player.tickCount++;
            CoreEvents.tickServer(player, data);
        }
    }

    /**
     * Common teardown that must run before success is reported. For each player it cancels running
     * abilities, drops the ability and Logia records keyed to it and removes its power. It then
     * marks every registered fruit free in the server's world data, so later tests start with no
     * fruit recorded as taken.
     */
    private static void done(GameTestHelper helper, FakePlayer... players) {
        for (FakePlayer p : players) {
            AbilityManager.cancelAll(p);
            AbilityManager.forget(p.getUUID());
            LogiaManager.forget(p);
            FruitRules.removePower(p);
        }
        for (DevilFruit fruit : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------- identity

    @GameTest(template = PLATFORM, timeoutTicks = 80)
    public static void eatingTheFruitTurnsTheBodyToSandAndBack(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2));
        // user has already granted the fruit with false; granting again with true is what this
        // test checks for the elemental burst.
        FruitRules.grantPower(player, SunaSuna.fruit(), true);

        helper.assertTrue(LogiaManager.isLogia(player) && SunaSuna.ELEMENT.equals(
                LogiaManager.profile(player).element()), "a sand Logia");

        // Eating the Fruit puts the body into its elemental form until it has settled.
        helper.assertTrue(LogiaManager.state(player) == LogiaState.ELEMENTAL_BODY,
                "the new body bursts into sand");
        // 32 ticks later the state must have left ELEMENTAL_BODY. The 80-tick timeout leaves room
        // for the delay and the check.
        helper.runAfterDelay(32, () -> {
            helper.assertTrue(LogiaManager.state(player) != LogiaState.ELEMENTAL_BODY,
                    "and gathers back: " + LogiaManager.state(player));
            done(helper, player);
        });
    }

    // ----------------------------------------------------- reactions & counters

    /** Wet sand: solid again, but not the weapon it was. */
    @GameTest(template = PLATFORM)
    public static void wetSandIsSolidAndWeak(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2));

        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().fall()).rule()
                == HitRule.PASS, "a dry sand body lets a fall through");

        // Fires the water-bucket counter with a null third argument. The single tick that follows
        // lets the counter take hold before the assertions read it.
        LogiaManager.trigger(player, CounterTrigger.Kind.WATER_BUCKET, null);
        tick(player, 1);

        helper.assertTrue(LogiaManager.counterActive(player, "wet"), "a bucket of water wets the sand");
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().fall()).rule()
                == HitRule.CONNECT, "wet sand is hit");
        helper.assertTrue(LogiaManager.abilityPower(player) < 1.0F,
                "and its techniques are weaker: " + LogiaManager.abilityPower(player));
        helper.assertFalse(LogiaManager.abilitiesBlocked(player), "but still usable");
        helper.assertFalse(LogiaManager.setElemental(player, true),
                "wet sand cannot become the whole sand body");
        // Any result other than TOGGLED counts as a pass, so a refusal of any kind is accepted
        // here.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.SAND_CLOUD) != CastResult.TOGGLED,
                "nor fly as a cloud");

        // Together with the earlier single tick this makes 106 ticks, just over the 100 ticks of
        // five seconds at 20 ticks a second. That gives the wet counter time to expire.
        tick(player, 105);
        helper.assertFalse(LogiaManager.counterActive(player, "wet"), "it dries after five seconds");

        done(helper, player);
    }

    // ---------------------------------------------------------------- Desiccation

    @GameTest(template = PLATFORM)
    public static void dryingTurnsTheLandToSandAndItHeals(GameTestHelper helper) {
        // The drying is centred on (2, 2, 2) with radius 2.5, which reaches every block placed
        // below.
        FakePlayer player = user(helper, new BlockPos(2, 2, 2));

        // Grass at column [1][1], farmland at [2][1], water at [3][1], clay at
        // [3][2] and a two-block plant at [1][3], kept apart so every case is
        // read where it stood.
        helper.setBlock(1, 1, 1, Blocks.GRASS_BLOCK);
        // The poppy sits on the grass at (1, 1, 1) and is expected to become a dead bush.
        helper.setBlock(1, 2, 1, Blocks.POPPY);
        helper.setBlock(2, 1, 1, Blocks.FARMLAND);
        helper.setBlock(2, 2, 1, Blocks.WHEAT);
        // Water is expected to be removed outright, leaving air rather than sand.
        helper.setBlock(3, 1, 1, Blocks.WATER);
        helper.setBlock(1, 1, 2, Blocks.DIRT);
        helper.setBlock(3, 1, 2, Blocks.CLAY);
        helper.setBlock(1, 1, 3, Blocks.GRASS_BLOCK);
        // Both halves of the tall grass are set explicitly with their HALF values, so the column
        // holds a valid two-block plant before drying.
        helper.setBlock(1, 2, 3, Blocks.TALL_GRASS.defaultBlockState()
                .setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER));
        helper.setBlock(1, 3, 3, Blocks.TALL_GRASS.defaultBlockState()
                .setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));

        // Bottom centre of the block the player stands in, one block above the soil layer at y 1.
        Vec3 centre = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
        // A CastBudget of (200, 0) is far above the handful of blocks in range, so the budget does
        // not limit which blocks change here.
        int changed = Desiccation.dry(helper.getLevel(), player, centre, 2.5,
                Desiccation.Options.SURFACE, new CastBudget(200, 0));

        helper.assertBlockPresent(Blocks.SAND, new BlockPos(1, 1, 1));
        helper.assertBlockPresent(Blocks.DEAD_BUSH, new BlockPos(1, 2, 1));
        helper.assertBlockPresent(Blocks.SAND, new BlockPos(2, 1, 1));
        helper.assertBlockPresent(Blocks.DEAD_BUSH, new BlockPos(2, 2, 1));
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(3, 1, 1));
        helper.assertBlockPresent(Blocks.SAND, new BlockPos(1, 1, 2));
        helper.assertBlockPresent(Blocks.SAND, new BlockPos(3, 1, 2));
        // A two-block plant loses both halves at once.
        helper.assertBlockPresent(Blocks.DEAD_BUSH, new BlockPos(1, 2, 3));
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 3, 3));
        // Nothing was placed at (3, 1, 3), so this is the platform's own block. It must come
        // through the drying unchanged.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 1, 3));
        // At least ten changes are expected, matching the ten blocks the test placed in range.
        // More may be counted.
        helper.assertTrue(changed >= 10, "blocks changed: " + changed);

        // The whole stretch of land heals, back to exactly what it was.
        AABB box = new AABB(helper.absolutePos(BlockPos.ZERO).getCenter(),
                helper.absolutePos(new BlockPos(4, 4, 4)).getCenter()).inflate(0.6);
        // Restoring the box must put each changed block back, both halves of the tall grass
        // included.
        BlockRestoreData.get(helper.getLevel()).restoreInside(helper.getLevel(), box);
        helper.assertBlockPresent(Blocks.GRASS_BLOCK, new BlockPos(1, 1, 1));
        helper.assertBlockPresent(Blocks.POPPY, new BlockPos(1, 2, 1));
        helper.assertBlockPresent(Blocks.FARMLAND, new BlockPos(2, 1, 1));
        helper.assertBlockPresent(Blocks.WHEAT, new BlockPos(2, 2, 1));
        helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 1, 1));
        helper.assertBlockPresent(Blocks.CLAY, new BlockPos(3, 1, 2));
        helper.assertBlockPresent(Blocks.TALL_GRASS, new BlockPos(1, 2, 3));
        helper.assertBlockPresent(Blocks.TALL_GRASS, new BlockPos(1, 3, 3));

        done(helper, player);
    }

    /** Sand that was dug away does not sprout back as grass. */
    @GameTest(template = PLATFORM)
    public static void sandThatWasDugAwayDoesNotComeBackAsGrass(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2));
        helper.setBlock(2, 1, 1, Blocks.GRASS_BLOCK);

        // A radius of 0.5 around the bottom centre of (2, 2, 1) reaches only the grass below it,
        // with a budget of 10.
        Desiccation.dry(helper.getLevel(), player,
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 1))), 0.5,
                Desiccation.Options.SURFACE, new CastBudget(10, 0));
        helper.assertBlockPresent(Blocks.SAND, new BlockPos(2, 1, 1));

        // Someone digs the spot and builds over the hole.
        helper.setBlock(2, 1, 1, Blocks.COBBLESTONE);
        // A box of just that one block, slightly enlarged, so only this spot is offered for
        // restoring.
        AABB box = new AABB(helper.absolutePos(new BlockPos(2, 1, 1))).inflate(0.1);
        BlockRestoreData.get(helper.getLevel()).restoreInside(helper.getLevel(), box);

        // The restore must leave the cobblestone alone rather than turn it back into grass.
        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(2, 1, 1));
        done(helper, player);
    }

    /**
     * Own batch because the test changes a world-wide game rule. Tests in one batch run together,
     * so a separate batch keeps others from seeing griefing switched off.
     */
    @GameTest(template = PLATFORM, batch = "suna_no_griefing")
    public static void dryingRespectsMobGriefing(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2));

        GameRules.BooleanValue griefing = helper.getLevel().getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING);
        // The old value is saved so the finally block can put it back even when an assertion
        // throws.
        boolean before = griefing.get();
        griefing.set(false, helper.getLevel().getServer());
        try {
            helper.setBlock(2, 1, 1, Blocks.GRASS_BLOCK);
            int changed = Desiccation.dry(helper.getLevel(), player,
                    Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 1))), 1.5,
                    Desiccation.Options.SURFACE, new CastBudget(50, 0));
            // With mobGriefing off, the drying must report zero changed blocks and leave the grass
            // as it was.
            helper.assertTrue(changed == 0, "nothing changes without mobGriefing: " + changed);
            helper.assertBlockPresent(Blocks.GRASS_BLOCK, new BlockPos(2, 1, 1));
        } finally {
            griefing.set(before, helper.getLevel().getServer());
        }
        done(helper, player);
    }

    // ----------------------------------------------------------- Quicksand

    /** Quicksand swallows the living — and the sand that carries its user does not. */
    @GameTest(template = PLATFORM, timeoutTicks = 120)
    public static void quicksandSwallowsButNotTheSand(GameTestHelper helper) {
        // Two one-block-wide columns of quicksand, two deep, at x 1 and x 3. Glass surrounds them
        // at z 1, z 3 and x 0, 2 and 4, so nothing can step or slide out sideways.
        BlockState quicksand = SunaBlocks.QUICKSAND.get().defaultBlockState();
        // Two columns of quicksand walled in by glass.
        for (int y = 2; y <= 3; y++) {
            for (int x : new int[]{1, 3}) {
                helper.setBlock(x, y, 2, quicksand);
                helper.setBlock(x, y, 1, Blocks.GLASS);
                helper.setBlock(x, y, 3, Blocks.GLASS);
            }
            helper.setBlock(0, y, 2, Blocks.GLASS);
            helper.setBlock(2, y, 2, Blocks.GLASS);
            helper.setBlock(4, y, 2, Blocks.GLASS);
        }

        // The player treads sand; his own body does not founder in it.
        FakePlayer player = user(helper, new BlockPos(3, 4, 2));
        // Asks the player to move one block down into the quicksand under x 3.
        player.move(MoverType.SELF, new Vec3(0, -1, 0));
        // The player must stay at the starting height, within 0.01, i.e. on top of the sand.
        helper.assertTrue(player.getY() >= helper.absolutePos(new BlockPos(3, 4, 2)).getY() - 0.01,
                "the sand holds its user: y " + player.getY());

        // A normal pig with its own AI, dropped on the other column at x 1.
        Pig pig = helper.spawn(EntityType.PIG, new BlockPos(1, 4, 2));
        float health = pig.getHealth();
        double top = pig.getY();

        // After 80 ticks the pig must be more than a block below where it started and have lost
        // health.
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(pig.getY() < top - 1.0,
                    "the pig sank: " + pig.getY() + " from " + top);
            helper.assertTrue(pig.getHealth() < health, "and chokes under the sand");
            pig.discard();
            done(helper, player);
        });
    }

    // ------------------------------------------------------------- Sable Girasole

    @GameTest(template = PLATFORM, timeoutTicks = 180, batch = "suna_girasole")
    public static void girasoleDragsIntoItsThroatThenSettles(GameTestHelper helper) {
        // A bed of sand with a pig on the rim, and a still point it should
        // flow into.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
            // A full 5 by 5 layer of sand at y 2. The funnel has something to shape, and the pig
            // rests on sand.
            helper.setBlock(x, 2, z, Blocks.SAND);
        }
        FakePlayer player = user(helper, new BlockPos(0, 3, 0));
        // Centre of the funnel on the sand surface at (2, 3, 2). The pig at x 4 starts 2.0 blocks
        // from it horizontally.
        Vec3 centre = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2)));

        Pig pig = helper.spawn(EntityType.PIG, new BlockPos(4, 3, 2));
        double before = pig.position().subtract(centre).horizontalDistance();

        // Opens the funnel with the given shape, budget, number and limit. It is advanced below
        // only by this test's own per-tick calls.
        SandFunnel funnel = SandFunnel.open(helper.getLevel(), player, centre,
                new SandFunnel.Shape(2.5, 1.0, 1, 0.08, 4), new CastBudget(100, 0), 7L, 200);
        // Runs every game tick for the rest of the test, always with 0.0f and 0 as arguments.
        helper.onEachTick(() -> funnel.tick(0.0f, 0));

        BlockPos throat = new BlockPos(2, 2, 2);
        // At 130 ticks the block under the centre must be quicksand, while the edge at (0, 2, 2)
        // is still sand.
        helper.runAfterDelay(130, () -> {
            // The centre has opened into a pit...
            helper.assertBlockPresent(SunaBlocks.QUICKSAND.get(), throat);
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(0, 2, 2));

            // ...and the sand has found it.
            double now = pig.position().subtract(centre).horizontalDistance();
            // From 2.0 the pig must have come below 1.2, i.e. moved more than 0.8 towards the
            // centre.
            helper.assertTrue(now < before - 0.8,
                    "the pig is dragged towards the centre: " + now + " from " + before);
            helper.assertTrue(pig.getY() < centre.y - 0.3,
                    "and sinks into the throat: y " + pig.getY() + ", surface " + centre.y);

            // Closing must restore the throat itself, leaving no pending restore record there. It
            // must also lift the pig back to the surface, to within 0.01.
            funnel.close();
            helper.assertBlockPresent(Blocks.SAND, throat);
            helper.assertTrue(BlockRestoreData.get(helper.getLevel())
                    .pending(helper.absolutePos(throat)) == null, "nothing left to heal");
            helper.assertTrue(pig.getY() >= centre.y - 0.01,
                    "the closing throat throws the pig up: y " + pig.getY());
            pig.discard();
            done(helper, player);
        });
    }

    // ---------------------------------------------------------- Desert Spada

    private static FakePlayer master(GameTestHelper helper, BlockPos relative, int mastery) {
        FakePlayer player = user(helper, relative);
        PlayerFruitData data = DFAttachments.data(player);
        Mastery.setLevel(player, data, mastery, false);
        data.setEnergy(Mastery.maxEnergy(data));
        return player;
    }

    /**
     * Lays a 5 by 5 layer of grass at y 2 for tests that dry land.
     */
    private static void soil(GameTestHelper helper) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) helper.setBlock(x, 2, z, Blocks.GRASS_BLOCK);
        }
    }

    /**
     * Shortcut for a stone wall.
     */
    private static void wall(GameTestHelper helper, int z) {
        wall(helper, z, Blocks.STONE);
    }

    /**
     * A wall five blocks wide along x and three high, y 2 to 4, at the given z.
     */
    private static void wall(GameTestHelper helper, int z, Block block) {
        for (int x = 0; x < 5; x++) for (int y = 2; y <= 4; y++) {
            helper.setBlock(x, y, z, block);
        }
    }

    /** The blade cuts through stone but stops at obsidian. */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "suna_spada")
    public static void spadaCutsThroughWallsButNotObsidian(GameTestHelper helper) {
        // The player stands at z 0 facing positive z. The husk, the stone wall at z 3 and the
        // obsidian at z 4 lie ahead in that order.
        FakePlayer player = master(helper, new BlockPos(2, 2, 0), 2);
        wall(helper, 3, Blocks.STONE);
        // A hard wall behind the stone that the blade must not cut.
        wall(helper, 4, Blocks.OBSIDIAN);

        // A door set into the stone wall, two blocks tall.
        BlockState door = Blocks.OAK_DOOR.defaultBlockState();
        // The two door halves take x 1 of the stone wall, inside the three-wide cut.
        helper.setBlock(new BlockPos(1, 2, 3), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        helper.setBlock(new BlockPos(1, 3, 3), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));

        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 2));
        float health = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SunaAbilities.DESERT_SPADA) == CastResult.SUCCESS,
                "the hand strikes the ground");

        // 8 ticks after the cast the blade must have hit the husk, split the ground beneath its
        // path and cut the wall.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(husk.getHealth() < health, "the blade cut the husk");

            // The ground along its path is split open.
            BlockRestoreData restore = BlockRestoreData.get(helper.getLevel());
            // Blocks count as cut when the restore record holds an entry for them. This checks the
            // ground one row below the husk and one row below the wall.
            boolean split = restore.pending(helper.absolutePos(new BlockPos(2, 1, 2))) != null
                    && restore.pending(helper.absolutePos(new BlockPos(2, 1, 3))) != null;
            helper.assertTrue(split, "split the ground open behind it, block after block");

            // A cut stands as wide as a blade: three across, three high, not a slot.
            for (int x = 1; x <= 3; x++) {
                // x 1 to 3 and y 2 to 4 cover nine blocks, the door's two blocks included.
                for (int y = 2; y <= 4; y++) {
                    helper.assertTrue(restore.pending(helper.absolutePos(new BlockPos(x, y, 3))) != null,
                            "cut through the stone wall, three wide and three high");
                }
            }
            // x 0 lies outside the three-wide cut and must still be stone.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(0, 2, 3));

            // Obsidian stopped the blade.
            helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(2, 2, 4));
            helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(2, 3, 4));

            // The door did not shatter and pop off as an item.
            AABB area = new AABB(helper.absolutePos(BlockPos.ZERO).getCenter(),
                    helper.absolutePos(new BlockPos(4, 4, 4)).getCenter()).inflate(0.6);
            // The check widens the test area by another three blocks in every direction, so
            // dropped items that scattered past the platform are caught too.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    area.inflate(3.0)).isEmpty(), "the door did not pop off as an item");

            // The whole cut heals back.
            restore.restoreInside(helper.getLevel(), area);
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(2, 3, 3));
            helper.assertBlockPresent(Blocks.OAK_DOOR, new BlockPos(1, 2, 3));
            helper.assertBlockPresent(Blocks.OAK_DOOR, new BlockPos(1, 3, 3));

            husk.discard();
            done(helper, player);
        });
    }

    /** The blade runs its range, one tick's move for each tick of the lifetime, and no further. */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "suna_spada_range")
    public static void spadaRunsItsRangeAndNoFurther(GameTestHelper helper) {
        FakePlayer player = master(helper, new BlockPos(2, 2, 0), 2);
        // The blade's travel per tick, read from the ability config's extra values.
        double speed = SunaAbilities.DESERT_SPADA.config().extra("speed");
        // Number of ticks the blade lives: the mastery-2 scaled range divided by the per-tick
        // speed, rounded up.
        int lifetime = Mth.ceil(SunaAbilities.DESERT_SPADA.config().range() * Mastery.rangeMultiplier(2) / speed);
        // The blade starts 1.2 ahead of the user, who stands at z 0.5.
        double end = 1.7 + lifetime * speed;

        helper.assertTrue(AbilityManager.press(player, SunaAbilities.DESERT_SPADA) == CastResult.SUCCESS,
                "the hand strikes the ground");

        // The ten extra ticks let the blade finish before the track is read.
        helper.runAfterDelay(lifetime + 10, () -> {
            // Past the platform the track is cut into the ground at y -1, up to the blade's last row.
            BlockRestoreData restore = BlockRestoreData.get(helper.getLevel());
            int last = 0;
            // Scans z from 10 to end + 20 at relative y -1 and keeps the farthest z with a pending
            // restore.
            for (int z = 10; z < end + 20; z++) {
                if (restore.pending(helper.absolutePos(new BlockPos(2, -1, z))) != null) last = z;
            }
            // With end at 21.7, only z 20 or 21 would pass.
            helper.assertTrue(last > end - 2 && last < end, "the track ends at " + last + ", the range at " + end);

            // Restores a box reaching 20 blocks past the range end, so the whole track is covered.
            restore.restoreInside(helper.getLevel(), new AABB(helper.absolutePos(new BlockPos(-2, -2, 0)).getCenter(),
                    helper.absolutePos(new BlockPos(6, 6, (int) end + 20)).getCenter()));
            done(helper, player);
        });
    }

    @GameTest(template = PLATFORM)
    public static void sandCloudFliesUntilSwitchedOff(GameTestHelper helper) {
        FakePlayer player = master(helper, new BlockPos(2, 2, 2), 2);

        // The first press toggles the cloud on.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.SAND_CLOUD) == CastResult.TOGGLED,
                "the body bursts into a cloud");
        LogiaMovement.Session session = LogiaMovement.session(player);
        helper.assertTrue(session != null && session.mode == SandTravel.CLOUD, "flying as a cloud");
        // mayFly must be true while the cloud session is open.
        helper.assertTrue(player.mayFly(), "allowed to fly (no floating kick)");

        float energy = DFAttachments.data(player).energy();
        // Ten ticks of the player's own logic must keep the session open and lower energy from the
        // saved value.
        tick(player, 10);
        helper.assertTrue(LogiaMovement.session(player) != null
                && DFAttachments.data(player).energy() < energy, "it keeps flying and drains energy");

        // A second press on the same ability toggles it off.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.SAND_CLOUD) == CastResult.TOGGLED,
                "switched off");
        // Two ticks are given for the session to close before mayFly is checked again.
        tick(player, 2);
        helper.assertTrue(LogiaMovement.session(player) == null, "the cloud gathers back into a body");
        helper.assertFalse(player.mayFly(), "and may not fly any more");

        done(helper, player);
    }

    // ------------------------------------------------------------ Sable Barjan

    @GameTest(template = PLATFORM, timeoutTicks = 40, batch = "suna_barjan")
    public static void barjanDriesOutWhatItHits(GameTestHelper helper) {
        // Mastery 3. The stone wall at z 4 stands behind the husk at z 3.
        FakePlayer player = master(helper, new BlockPos(2, 2, 0), 3);
        wall(helper, 4);

        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 3));
        float health = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SunaAbilities.BARJAN) == CastResult.SUCCESS,
                "the crescent flies");

        // After 8 ticks the husk must have lost health and carry the Dehydrated effect.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(husk.getHealth() < health, "the crescent struck the husk");
            helper.assertTrue(husk.hasEffect(SunaEffects.DEHYDRATED), "and dried it out");
            husk.discard();
            done(helper, player);
        });
    }

    // --------------------------------------------------------------- Ground Secco

    @GameTest(template = PLATFORM, timeoutTicks = 100, batch = "suna_techniques")
    public static void groundSeccoDriesTheLandAndWhoStandsOnIt(GameTestHelper helper) {
        soil(helper);
        // The player stands on the grass layer at y 3, mastery 3.
        FakePlayer player = master(helper, new BlockPos(2, 3, 2), 3);

        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(0, 3, 2));

        // Ground Secco starts as a channel. It runs only while the player's logic is ticked, which
        // the next line does every game tick.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.GROUND_SECCO) == CastResult.CHANNELLING,
                "the palm goes down");
        helper.onEachTick(() -> tick(player, 1));

        // After 50 ticks the grass under the player and under the pig two blocks away must both be
        // sand.
        helper.runAfterDelay(50, () -> {
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(2, 2, 2));
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(0, 2, 2));
            helper.assertTrue(pig.hasEffect(SunaEffects.DEHYDRATED),
                    "the pig standing on it dries out");

            // Releasing ends the channel before the land is restored.
            AbilityManager.release(player, SunaAbilities.GROUND_SECCO);
            AABB box = new AABB(helper.absolutePos(BlockPos.ZERO).getCenter(),
                    helper.absolutePos(new BlockPos(4, 4, 4)).getCenter()).inflate(0.6);
            BlockRestoreData.get(helper.getLevel()).restoreInside(helper.getLevel(), box);
            helper.assertBlockPresent(Blocks.GRASS_BLOCK, new BlockPos(2, 2, 2));

            pig.discard();
            done(helper, player);
        });
    }

    // --------------------------------------------------------------- Desert La Spada

    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "suna_techniques")
    public static void laSpadaFlingsMoreBladesWithMastery(GameTestHelper helper) {
        // Checks the blade count without casting: 3 at mastery 5, 4 at mastery 7 and 5 at mastery
        // 10, with 3 as the first argument each time.
        helper.assertTrue(DesertLaSpadaAbility.blades(3, 5) == 3
                && DesertLaSpadaAbility.blades(3, 7) == 4
                && DesertLaSpadaAbility.blades(3, 10) == 5,
                "3 blades at mastery 5, 4 at 7, 5 at 10");

        FakePlayer player = master(helper, new BlockPos(2, 2, 0), 5);
        wall(helper, 4);

        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 3));
        float health = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SunaAbilities.DESERT_LA_SPADA) == CastResult.SUCCESS,
                "the blades form");

        // Each blade is its own hit, a beat after the last.
        float[] afterFirst = {0.0f};
        // Samples health at tick 7. By tick 18 it must have dropped again, so later blades deal
        // separate hits.
        helper.runAfterDelay(7, () -> afterFirst[0] = husk.getHealth());
        helper.runAfterDelay(18, () -> {
            helper.assertTrue(afterFirst[0] < health, "the first blade struck");
            helper.assertTrue(husk.getHealth() < afterFirst[0], "and the next ones too, each a blow of its own");
            husk.discard();
            done(helper, player);
        });
    }

    // --------------------------------------------------------------- Desert Encierro

    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "suna_techniques")
    public static void encierroHoldsAndDrains(GameTestHelper helper) {
        // Mastery 6. The husk stands two blocks straight ahead.
        FakePlayer player = master(helper, new BlockPos(2, 2, 0), 6);
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 2));
        float health = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SunaAbilities.DESERT_ENCIERRO) == CastResult.CHANNELLING,
                "the sand hand seizes");
        // Right after the press the held entity's id must be the husk's.
        helper.assertTrue(DesertEncierroAbility
                .victimId(player) == husk.getId(), "the husk in front");

        // The hold lasts only while the player's logic is ticked, so it is driven every game tick.
        helper.onEachTick(() -> tick(player, 1));
        helper.runAfterDelay(45, () -> {
            helper.assertTrue(husk.getHealth() < health, "its moisture is drawn out");
            MobEffectInstance dry = husk.getEffect(SunaEffects.DEHYDRATED);
            // An amplifier of at least 1, level II, shows the effect stacked during the hold. A
            // null effect also fails.
            helper.assertTrue(dry != null && dry.getAmplifier() >= 1, "Dehydrated stacks while held: " + dry);

            AbilityManager.release(player, SunaAbilities.DESERT_ENCIERRO);
            // -1 means no entity is held after release.
            helper.assertTrue(DesertEncierroAbility
                    .victimId(player) == -1, "letting go frees it");
            husk.discard();
            done(helper, player);
        });
    }

    // ------------------------------------------------------------------ Sand Tsunami

    @GameTest(template = PLATFORM, timeoutTicks = 100, batch = "suna_wide_tsunami")
    public static void tsunamiSweepsAndDriesTheLand(GameTestHelper helper) {
        soil(helper);
        // The player stands on the grass layer at mastery 7, with the husk three blocks ahead.
        FakePlayer player = master(helper, new BlockPos(2, 3, 0), 7);
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 3, 3));
        float health = husk.getHealth();

        // Sand Tsunami first enters a charging phase, which the later release ends.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.SAND_TSUNAMI) == CastResult.CHARGING,
                "the land heaves");

        // Holds the result of the release made at tick 42 so the check at tick 52 can read it.
        final CastResult[] released = {null};
        helper.runAfterDelay(42, () -> released[0] = AbilityManager.release(player, SunaAbilities.SAND_TSUNAMI));

        helper.runAfterDelay(52, () -> {
            helper.assertTrue(released[0] == CastResult.SUCCESS, "the wave rolls: " + released[0]);
            helper.assertTrue(husk.getHealth() < health, "the wave struck the husk");
            helper.assertTrue(husk.hasEffect(SunaEffects.DEHYDRATED), "and dried it out");
            // The ground it stood on has turned to sand.
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(2, 2, 3));

            AABB box = new AABB(helper.absolutePos(BlockPos.ZERO).getCenter(),
                    helper.absolutePos(new BlockPos(4, 4, 4)).getCenter()).inflate(12.0, 2.0, 0.6);
            BlockRestoreData.get(helper.getLevel()).restoreInside(helper.getLevel(), box);
            husk.discard();
            done(helper, player);
        });
    }

    // ----------------------------------------------------------------- Sables

    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "suna_wide_sables_pull")
    public static void sablesDragsInFromAfar(GameTestHelper helper) {
        // The player stands at (4, 2, 0), away from the storm, mastery 8.
        FakePlayer player = master(helper, new BlockPos(4, 2, 0), 8);
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(4, 2, 4));

        // The storm sits at the platform's corner (0, 2, 0). The pig at (4, 2, 4) starts sqrt(32),
        // about 5.66 blocks, away horizontally.
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(0, 2, 0)));
        double before = Math.sqrt(pig.position().subtract(at).horizontalDistanceSqr());

        SandStorm.Power power = new SandStorm.Power(2.5, 50, 0.0, 0.3, 0.16, 1.0f, 10, 0.0, 2, 1.0, false, 8.0);
        // The storm is built directly rather than cast, and advanced below by the test's own tick
        // calls.
        SandStorm storm = new SandStorm(helper.getLevel(), player, at, 0.0, power, new CastBudget(0, 0), 9L);

        int[] age = {0};
        // Passes a growing age, 0, 1, 2 and so on, one per game tick.
        helper.onEachTick(() -> storm.tick(age[0]++));
        helper.runAfterDelay(30, () -> {
            double after = Math.sqrt(pig.position().subtract(at).horizontalDistanceSqr());
            // From about 5.66 the pig must have come below about 4.66 blocks.
            helper.assertTrue(after < before - 1.0,
                    "the storm dragged the pig in from " + before + " to " + after);
            pig.discard();
            done(helper, player);
        });
    }

    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "suna_wide_sables")
    public static void sablesStormLiftsAndBlowsApart(GameTestHelper helper) {
        FakePlayer player = master(helper, new BlockPos(0, 2, 0), 8);
        // A normal pig next to the storm centre at (2, 2, 2).
        Pig pig = helper.spawn(EntityType.PIG, new BlockPos(3, 2, 2));
        float health = pig.getHealth();
        double floor = pig.getY();

        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2)));
        SandStorm.Power power = new SandStorm.Power(2.5, 40, 0.0, 0.3, 0.16, 1.0f, 10, 0.0, 2, 1.0, false);
        SandStorm storm = new SandStorm(helper.getLevel(), player, at, 0.0, power, new CastBudget(0, 0), 9L);

        int[] age = {0};
        boolean[] over = {false};
        double[] highest = {floor};
        // Once storm.tick returns true the flag is set and the storm is no longer advanced. Until
        // then the pig's highest Y is tracked each tick.
        helper.onEachTick(() -> {
            if (!over[0]) {
                over[0] = storm.tick(age[0]++);
                highest[0] = Math.max(highest[0], pig.getY());
            }
        });
        helper.runAfterDelay(30, () -> {
            // The pig must have risen more than half a block above its start at some point in the
            // first 30 ticks. The message includes the storm's held entities and position for
            // diagnosis.
            helper.assertTrue(highest[0] > floor + 0.5,
                    "the storm lifted the pig: " + highest[0] + " from " + floor
                            + ", it holds " + storm.held() + " at " + storm.position() + ", pig at " + pig.position());
            helper.assertTrue(pig.getHealth() < health, "and tore at it");
            helper.assertTrue(pig.hasEffect(SunaEffects.DEHYDRATED), "drying it out");
        });
        helper.runAfterDelay(45, () -> {
            // By tick 45 storm.tick must have reported true.
            helper.assertTrue(over[0], "the storm blew apart when its time was up");
            pig.discard();
            done(helper, player);
        });
    }

    // ------------------------------------------------------------------ Pesado

    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "suna_pesado")
    public static void pesadoBallBurstsAndDriesOut(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 0));
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 4));
        float health = husk.getHealth();

        // Holding the press charges Sables Pesado. The release 32 ticks later fires it.
        helper.assertTrue(AbilityManager.press(player, SunaAbilities.SABLES_PESADO) == CastResult.CHARGING,
                "the sand gathers");
        helper.runAfterDelay(32, () -> {
            AbilityManager.release(player, SunaAbilities.SABLES_PESADO);
            // The check runs 12 ticks after the release, 44 ticks after the press, within the
            // 80-tick timeout.
            helper.runAfterDelay(12, () -> {
                helper.assertTrue(husk.getHealth() < health, "the ball burst on the husk");
                helper.assertTrue(husk.hasEffect(SunaEffects.DEHYDRATED), "and dried it out");
                husk.discard();
                done(helper, player);
            });
        });
    }

    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void pesadoTapIsAQuickBlast(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 0));
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 4));
        float health = husk.getHealth();

        // Press and release in the same tick, with no charge time.
        AbilityManager.press(player, SunaAbilities.SABLES_PESADO);
        AbilityManager.release(player, SunaAbilities.SABLES_PESADO);

        helper.runAfterDelay(8, () -> {
            helper.assertTrue(husk.getHealth() < health, "the blast hit");
            // The quick blast must still damage the husk but leave it without the Dehydrated
            // effect.
            helper.assertFalse(husk.hasEffect(SunaEffects.DEHYDRATED), "a quick blast does not dry anybody out");
            husk.discard();
            done(helper, player);
        });
    }

    // ------------------------------------------------------------------ effect

    @GameTest(template = PLATFORM)
    public static void dehydrationStacks(GameTestHelper helper) {
        // This test has no player, so it finishes with succeed directly instead of done.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 2));

        // Two identical doses must leave amplifier 1, i.e. level II.
        SunaEffects.dehydrate(husk, 10, 1, 4, null);
        SunaEffects.dehydrate(husk, 10, 1, 4, null);

        MobEffectInstance effect = husk.getEffect(SunaEffects.DEHYDRATED);
        helper.assertTrue(effect != null && effect.getAmplifier() == 1, "two doses: level II");

        // This dose passes a much larger second number than before. The assertions expect
        // amplifier 4, level V, and more than 150 ticks still remaining.
        SunaEffects.dehydrate(husk, 2, 9, 4, null);
        effect = husk.getEffect(SunaEffects.DEHYDRATED);
        helper.assertTrue(effect.getAmplifier() == 4, "capped at level 5");
        helper.assertTrue(effect.getDuration() > 150, "and the longer duration is kept");

        husk.discard();
        helper.succeed();
    }

    // -------------------------------------------------------------------- claims

    @GameTest(template = PLATFORM, batch = "suna_loot")
    public static void suspiciousSandHandsOutACasketInsteadOfItsItem(GameTestHelper helper) {
        helper.assertTrue(SunaSuna.fruit().defaultGachaTier() == GachaTier.RARE,
                "a Logia is a rare casket fruit");

        // A modifier with no conditions, built with 1.0F and true.
        CasketLootModifier modifier = new CasketLootModifier(new LootItemCondition[0], 1.0F, true);
        // The loot context uses the empty parameter set and only sets the queried table id, here a
        // test id under the mod namespace.
        LootContext context = new LootContext.Builder(new LootParams.Builder(helper.getLevel())
                .create(LootContextParamSets.EMPTY))
                .withQueriedLootTableId(DravoZo.id("test/archaeology"))
                .create(Optional.empty());

        // One emerald goes in. Exactly one casket item must come back in its place.
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        loot.add(new ItemStack(Items.EMERALD));
        loot = modifier.apply(loot, context);

        helper.assertTrue(loot.size() == 1
                && loot.get(0).is((Item) DFItems.CASKET.get()), "one item, a casket: " + loot);
        helper.succeed();
    }
}
