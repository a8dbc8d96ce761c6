/*
 * Runs game tests for the Doru Doru fruit in a live server level: wax masks as 64-bit cell sets,
 * pouring and melting wax blocks, the structure check, generated technique shapes, wax coating on
 * mobs and players, wax tools and the Wax Key, and the redo stack. Tests that need a fruit user
 * call user() first and end with done(), which tears down ability, tool, build and fruit state
 * before calling succeed. The other tests clean up by hand and succeed directly or through
 * succeedWhen. Tests share server-wide state, such as world fruit data, wax owner counts and
 * per-UUID coating and undo data, so each test removes what it placed.
 */
package com.dravozo.fruits.doru_doru.gametest;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.CasketOpening;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.fruits.doru_doru.DoruBlocks;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.ability.ChampionForm;
import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.ability.WaxToolsAbility;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.TechniqueGen;
import com.dravozo.fruits.doru_doru.atelier.UndoHistory;
import com.dravozo.fruits.doru_doru.atelier.VoxelSet;
import com.dravozo.fruits.doru_doru.atelier.WaxIntegrity;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.fruits.doru_doru.wax.WaxBlock;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Doru Doru fruit: wax masks, pouring and melting, the structure
 * rule, techniques, coating, wax tools and the Wax Key, run in a real world.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class DoruGameTests {

    /**
     * Template name used by every test here; because prefixing is turned off on the class, the
     * structure is looked up by this bare name.
     */
    private static final String PLATFORM = "platform";

    /**
     * Builds a fruit user for a test: a fake player under a random UUID, so each call gets its own
     * profile. It stands at the centre of the given block (x + 0.5, z + 0.5), with no movement,
     * holds the Doru Doru power and has energy set to 1000, so energy-costing abilities start from
     * a known amount.
     */
    private static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "doru_test"));
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        // The fruit is marked free in world data before the grant, so the grant starts from the
        // same state whatever an earlier test left.
        WorldFruitData.get(helper.getLevel().getServer()).setFree(DoruDoru.fruit());
        FruitRules.grantPower(player, DoruDoru.fruit(), false);
        DFAttachments.data(player).setEnergy(1000F);
        return player;
    }

    /**
     * Teardown for tests that used user(): it cancels and forgets abilities, dissolves wax tools,
     * cancels builds, removes the power and frees the fruit again. Success is signalled only last,
     * so an exception in any step fails the test instead of leaving it passed.
     */
    private static void done(GameTestHelper helper, FakePlayer player) {
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        WaxTools.dissolveAll(player, false);
        BuildEngine.cancel(player, false);
        FruitRules.removePower(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(DoruDoru.fruit());
        helper.succeed();
    }

    /**
     * Pure bit checks on masks; it touches no world.
     */
    @GameTest(template = PLATFORM)
    public static void maskBits(GameTestHelper helper) {
        // Sets two cells, (0,0,0) and (3,2,1), starting from the empty mask 0.
        long mask = WaxMask.with(WaxMask.with(0L, 0, 0, 0), 3, 2, 1);
        helper.assertTrue(WaxMask.count(mask) == 2 && WaxMask.has(mask, 3, 2, 1) && !WaxMask.has(mask, 1, 1, 1),
                "two cells set");
        // The highest set cell is at y 2, so top is expected to return 2.
        helper.assertTrue(WaxMask.top(mask) == 2, "top layer is y 2");
        long turned = mask;
        // Four quarter turns about Y must give back the same long, bit for bit.
        for (int i = 0; i < 4; i++) {
            turned = WaxMask.rotateY(turned, 1);
        }
        helper.assertTrue(turned == mask, "four quarter turns are the identity");
        // -1L has all 64 bits set, so a count of 64 confirms that each bit is one cell.
        helper.assertTrue(WaxMask.mirrorX(WaxMask.mirrorX(mask)) == mask && WaxMask.count(-1L) == 64,
                "mirror twice, full count");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void pourAndRemove(GameTestHelper helper) {
        // Pours one full block and one single-cell block for a fresh owner, then checks the block
        // states, the kept colour and the owner count as cells are removed.
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        WaxOwners owners = WaxOwners.get(level.getServer());
        // The owner UUID is turned into an int index; pour takes that index, and count is asked by
        // UUID.
        int owner = owners.index(id);

        BlockPos full = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos part = helper.absolutePos(new BlockPos(3, 2, 1));
        // Mask -1L is every cell, with colour 0; the second pour sets only cell (1,0,1), with
        // colour 3.
        WaxWorld.pour(level, full, -1L, 0, owner, 0, 0L);
        WaxWorld.pour(level, part, WaxMask.with(0L, 1, 0, 1), 3, owner, 0, 0L);
        helper.assertTrue(level.getBlockState(full).is(DoruBlocks.WAX.get())
                && level.getBlockState(full).getValue(WaxBlock.FULL), "a full wax block");
        helper.assertTrue(level.getBlockState(part).is(DoruBlocks.WAX.get())
                && !level.getBlockState(part).getValue(WaxBlock.FULL), "a partial one");
        // Owner counts go by block, not by cell: one full block plus one single-cell block gives
        // 2.
        helper.assertTrue(owners.count(id) == 2, "two blocks counted, got " + owners.count(id));

        // If no wax block entity is found, the mask change is skipped and the next assertion fails
        // instead.
        if (level.getBlockEntity(part) instanceof WaxBlockEntity be) {
            helper.assertTrue(be.color() == 3 && WaxMask.count(be.mask()) == 1, "dye and mask kept");
            // An empty mask should clear the block to air and take it off the owner's count, 2
            // down to 1.
            WaxWorld.setMask(level, part, be, 0L);
        }
        helper.assertTrue(level.getBlockState(part).isAir() && owners.count(id) == 1,
                "the empty mask removed it");

        // Removes the remaining block so the template area is left without wax.
        WaxWorld.remove(level, full);
        helper.succeed();
    }

    /** Heat melts the wax next to it, not the wax far from it. */
    @GameTest(template = PLATFORM, timeoutTicks = 400)
    public static void lavaMeltsWax(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos lava = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos near = lava.east();
        BlockPos far = helper.absolutePos(new BlockPos(4, 2, 4));
        // A lava cauldron at the corner is the heat source; the near block sits one step east of
        // it.
        level.setBlockAndUpdate(lava, Blocks.LAVA_CAULDRON.defaultBlockState());

        int owner = WaxOwners.get(level.getServer()).index(UUID.randomUUID());
        // pour is expected to return the cells placed: two full blocks give 64 + 64 = 128.
        int poured = WaxWorld.pour(level, near, -1L, 0, owner, 1, 0L)
                   + WaxWorld.pour(level, far, -1L, 0, owner, 1, 0L);
        helper.assertTrue(poured == 128, "both blocks poured");
        helper.assertTrue(WaxHeatService.nearHeat(level, near) && !WaxHeatService.nearHeat(level, far),
                "heat seen only next to the lava");

        // succeedWhen runs this check every tick until it passes without throwing, within the
        // 400-tick timeout. The near block counts as melting once its entity is gone or it has
        // fewer than 64 cells.
        helper.succeedWhen(() -> {
            BlockEntity nearEntity = level.getBlockEntity(near);
            boolean melting = !(nearEntity instanceof WaxBlockEntity be) || WaxMask.count(be.mask()) < 64;
            helper.assertTrue(melting, "the wax by the lava is running");
            BlockEntity farEntity = level.getBlockEntity(far);
            helper.assertTrue(farEntity instanceof WaxBlockEntity f && f.mask() == -1L && f.melt() == 0,
                    "the far wax stands solid");
            // Cleanup runs only on the attempt where both assertions held, because a failed
            // assertion throws before it.
            level.setBlockAndUpdate(lava, Blocks.AIR.defaultBlockState());
            WaxWorld.remove(level, far);
        });
    }

    /** A thin beam twenty blocks from its post is unsupported; a short ledge stands. */
    @GameTest(template = PLATFORM)
    public static void structureRule(GameTestHelper helper) {
        // A three-block post; the ledge adds one block sticking out at its top.
        Long2LongOpenHashMap ledge = new Long2LongOpenHashMap();
        // Both shapes share a post of three full blocks at x 0, y 0 to 2.
        Long2LongOpenHashMap beam = new Long2LongOpenHashMap();
        for (int y = 0; y < 3; y++) {
            ledge.put(BlockPos.asLong(0, y, 0), -1L);
            beam.put(BlockPos.asLong(0, y, 0), -1L);
        }
        // The ledge is a single full block beside the top of the post.
        ledge.put(BlockPos.asLong(1, 2, 0), -1L);
        // A thin rod of four cells per block, twenty blocks long, off the post's top.
        long rod = 0L;
        // Four cells along x at cell y 3, z 1 make a rod that runs the whole width of a block.
        // Repeated each block, it joins into one thin continuous beam.
        for (int c = 0; c < 4; c++) {
            rod = WaxMask.with(rod, c, 3, 1);
        }
        // Twenty rod blocks, x 1 to 20, at the post's top height.
        for (int x = 1; x <= 20; x++) {
            beam.put(BlockPos.asLong(x, 2, 0), rod);
        }

        WaxIntegrity.Rules rules = WaxAtelierAbility.rules();
        // Each check gets a view of the cells and the set of positions to judge, under the same
        // rules the atelier ability uses.
        var held = WaxIntegrity.check(view(ledge), ledge.keySet(), rules);
        var fell = WaxIntegrity.check(view(beam), beam.keySet(), rules);
        helper.assertTrue(!held.anyUnsupported(), "a one-block ledge stands");
        helper.assertTrue(fell.anyUnsupported()
                && fell.of(BlockPos.asLong(20, 2, 0)) == WaxIntegrity.Stress.UNSUPPORTED,
                "the far end of a 20-block thin beam is unsupported");
        // The post's base sits on the anchored floor the view reports below y 0.
        helper.assertTrue(held.of(BlockPos.asLong(0, 0, 0)) != WaxIntegrity.Stress.UNSUPPORTED,
                "the post is anchored");
        helper.succeed();
    }

    /**
     * Read-only view over a test map. Positions missing from the map read as mask 0 (fastutil's
     * default return value), so they count as empty.
     */
    private static WaxIntegrity.View view(Long2LongOpenHashMap wax) {
        return new WaxIntegrity.View() {
            @Override public long mask(long pos) {
                return wax.get(pos);
            }

            /** TEST ONLY: the floor below y 0 stands in for "planted in the world". */
            @Override public boolean anchor(long pos, Direction face) {
                return BlockPos.getY(pos) < 0 && face == Direction.UP;
            }
        };
    }

    /** The shapes: a wall builds, a dome is hollow, the service makes its candles. */
    @GameTest(template = PLATFORM)
    public static void techniqueShapes(GameTestHelper helper) {
        BlockPos spot = helper.absolutePos(new BlockPos(2, 1, 2));
        // Shapes are built from the bottom centre of the chosen block.
        var base = Vec3.atBottomCenterOf(spot);

        VoxelSet wall = TechniqueGen.wall(base, new Vec3(0, 0, 1),
                7, 5, 1.5, 1);
        // Only a loose size window is checked, 20 to 120 block equivalents, not an exact shape.
        helper.assertTrue(wall.blockEquivalents() > 20 && wall.blockEquivalents() < 120,
                "a wall of sensible size: " + wall.blockEquivalents());

        VoxelSet dome = TechniqueGen.dome(base, 3, 0.75);
        // A point one block above the centre lies in the hollow.
        helper.assertTrue(!dome.has((int) Math.floor(base.x * 4),
                (int) Math.floor(base.y * 4) + 4, (int) Math.floor(base.z * 4)), "the dome is hollow");

        TechniqueGen.Service service = TechniqueGen.service(base, 8, 7L);
        // Nine candles are expected: eight on the ring, then the middle one at index 8.
        helper.assertTrue(service.candles().size() == 9 && !service.stand().isEmpty(),
                "eight ring candles, the middle one, a stand");
        TechniqueGen.Candle middle = service.candles().get(8);
        // The expected middle height is 12; Math.round(12.0) is simply 12.
        helper.assertTrue(middle.height() == (int) Math.round(12.0), "the middle candle's height");
        VoxelSet layer = new VoxelSet();
        // Fills an empty set with the candle's top layer, so it can be checked as not empty.
        middle.layer(middle.top(), layer);
        helper.assertTrue(!layer.isEmpty() && service.all().size() > service.stand().size(),
                "a candle layer, the candles in the whole");
        helper.succeed();
    }

    /** Exposure adds up, ten stacks encase, and immunity follows. */
    @GameTest(template = PLATFORM)
    public static void coatingStacksAndEncases(GameTestHelper helper) {
        // Spawns at a template-relative position; with AI off the zombie stays put for the checks.
        var zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 2));
        zombie.setNoAi(true);
        WaxCoating.expose(zombie, 5, null);          // half a stack
        // A tick after a half-stack exposure must still leave progress above zero and the data
        // attached.
        WaxCoating.tick(zombie);
        helper.assertTrue(zombie.hasData(WaxCoating.TYPE) && WaxCoating.get(zombie).progress() > 0f,
                "partial progress kept");
        // The two exposures of 5 together should make at least one whole stack.
        WaxCoating.expose(zombie, 5, null);          // a whole stack now
        helper.assertTrue(WaxCoating.get(zombie).stacks() >= 1, "a stack after ten still ticks");
        WaxCoating.add(zombie, 10, null);            // ten at once
        long now = helper.getLevel().getGameTime();
        helper.assertTrue(WaxCoating.get(zombie).encased(now), "ten stacks encase");
        // Immunity must outlast the shell, so a freshly freed mob can't be re-encased at once.
        helper.assertTrue(WaxCoating.get(zombie).immuneUntil() > WaxCoating.get(zombie).encasedUntil(),
                "immunity after the shell");
        // Removes the zombie so it doesn't linger in the test area.
        zombie.discard();
        helper.succeed();
    }

    /** Shaking works on players too — a ten-stack shell has no end, so shaking is the way out. */
    @GameTest(template = PLATFORM)
    public static void coatingShakesOffPlayers(GameTestHelper helper) {
        // The victim is a plain fake player with no fruit, built directly and not through user().
        FakePlayer victim = FakePlayerFactory.get(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "doru_victim"));
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));
        victim.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);

        WaxCoating.add(victim, 3, null);
        helper.assertTrue(WaxCoating.get(victim).stacks() == 3, "three stacks on the player");

        // Enough shaking sheds a stack.
        int perStack = (int) Math.ceil(DoruDoru.setting("coatingShakesPerStack"));
        for (int i = 0; i < perStack; i++) {
            // Clears what WaxCoating keeps for this UUID before every shake, so each iteration
            // starts from the same tracked state.
            WaxCoating.forget(victim.getUUID());
            WaxCoating.shake(victim);
        }
        helper.assertTrue(WaxCoating.get(victim).stacks() == 2, "a stack shaken off");

        // A full shell cannot be outlasted by waiting — only shaken off.
        WaxCoating.add(victim, 10, null);
        long now = helper.getLevel().getGameTime();
        // For a player, ten stacks set encasedUntil to Long.MAX_VALUE, so waiting never ends the
        // shell.
        helper.assertTrue(WaxCoating.get(victim).encasedUntil() == Long.MAX_VALUE,
                "the player's shell has no end time");
        // The bound is recomputed each pass but is the same rounded-up setting each time.
        for (int i = 0; i < (int) Math.ceil(DoruDoru.setting("encaseShakes")); i++) {
            WaxCoating.forget(victim.getUUID());
            WaxCoating.shake(victim);
        }
        var data = WaxCoating.get(victim);
        // now was taken before shaking, so immuneUntil > now shows that shaking out started a
        // later immunity.
        helper.assertTrue(!data.encased(now) && data.stacks() == 0 && data.immuneUntil() > now,
                "shaken out of the shell, immune for a while");
        // Removes the attachment and the cached state so nothing carries into later tests for this
        // UUID.
        victim.removeData(WaxCoating.TYPE);
        WaxCoating.forget(victim.getUUID());
        helper.succeed();
    }

    /** A wax tool is the item with the apples sewn in. */
    @GameTest(template = PLATFORM)
    public static void waxToolGivesStackBack(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Three apples in the main hand become the stack bound inside the tool.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 3));
        WaxTools.form(player, WaxTools.Kind.PICKAXE, 0);
        ItemStack held = player.getMainHandItem();
        helper.assertTrue(held.is(DoruItems.WAX_PICKAXE.get()), "a wax pickaxe in hand");
        // The BOUND component holds the original stack, count included.
        WaxTools.Bound bound = held.get(DoruItems.BOUND.get());
        helper.assertTrue(bound != null && bound.original().is(Items.APPLE) && bound.original().getCount() == 3,
                "the apples kept on the tool");
        // Dissolving puts the bound stack back into the hand the tool was in.
        WaxTools.dissolveAll(player, false);
        helper.assertTrue(player.getMainHandItem().is(Items.APPLE) && player.getMainHandItem().getCount() == 3,
                "the apples are back");
        done(helper, player);
    }

    /** The Champion form is registered, and the base form is not it. */
    @GameTest(template = PLATFORM)
    public static void championNeedsTheForm(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // A fresh user holds the fruit in its base form, not the Champion form.
        helper.assertTrue(!ChampionForm.in(player), "the base form is not the Champion");
        helper.assertTrue(DoruDoru.fruit().form("champion") != null, "the Champion form is registered");
        done(helper, player);
    }

    /** The Wax Key needs a Golden Key, costs energy and sits in the off hand. */
    @GameTest(template = PLATFORM)
    public static void waxKeyNeedsAGoldenKey(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Clearing the inventory makes sure no Golden Key is present for the first half.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH, 5));

        helper.assertTrue(!WaxTools.hasMold(player), "no Golden Key: no Wax Key on the wheel");
        // Without a Golden Key, choosing the key does nothing: the torches stay in the off hand.
        WaxToolsAbility.choose(player, WaxTools.KEY_CHOICE);
        helper.assertTrue(player.getOffhandItem().is(Items.TORCH), "and picking it forms nothing");

        // Slot 9 is the first main-inventory slot after the nine hotbar slots, so the key is
        // carried but not held.
        player.getInventory().setItem(9, new ItemStack(DFItems.GOLD_KEY.get()));
        helper.assertTrue(WaxTools.hasMold(player), "a Golden Key in the inventory offers it");

        // Energy is read before the second choice, so the drop can be measured.
        float energy = DFAttachments.data(player).energy();
        WaxToolsAbility.choose(player, WaxTools.KEY_CHOICE);
        ItemStack key = player.getOffhandItem();
        helper.assertTrue(key.is(DoruItems.WAX_KEY.get()), "the Wax Key sets in the off hand");
        WaxTools.Bound bound = key.get(DoruItems.BOUND.get());
        helper.assertTrue(bound != null && bound.original().is(Items.TORCH) && bound.original().getCount() == 5,
                "the torches wait inside it");
        helper.assertTrue(DFAttachments.data(player).energy() < energy, "it costs energy");
        // Being in the casket-keys tag is what lets the Wax Key be checked as a casket key.
        helper.assertTrue(key.is(DFTags.CASKET_KEYS), "it is a casket key");

        WaxTools.dissolveAll(player, false);
        helper.assertTrue(player.getOffhandItem().is(Items.TORCH) && player.getOffhandItem().getCount() == 5,
                "the torches come back");
        // Clears the Golden Key and torches before teardown.
        player.getInventory().clearContent();
        done(helper, player);
    }

    /** A Wax Key must open a casket, and the Golden Key must survive doing it. */
    @GameTest(template = PLATFORM)
    public static void waxKeyOpensACasketAndKeepsTheGoldenKey(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        WorldFruitData world = WorldFruitData.get(server);

        // Free every other fruit so the casket has something to give; the old states are restored after.
        List<Object[]> saved = new ArrayList<>();
        for (DevilFruit fruit : FruitRegistry.playable()) {
            // Doru Doru is skipped because user() frees and grants it itself.
            if (fruit != DoruDoru.fruit()) {
                saved.add(new Object[] {fruit, world.state(fruit), world.instance(fruit).orElse(null),
                        world.owner(fruit).orElse(null), world.ownerName(fruit)});
                world.setFree(fruit);
            }
        }
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // The finally block puts every saved fruit state back even when an assertion throws; done
        // runs only if the body passed.
        try {
            player.getInventory().clearContent();
            player.getInventory().setItem(9, new ItemStack(DFItems.GOLD_KEY.get()));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH));

            // formKey reports success as a boolean; the torch in the off hand becomes the bound
            // stack.
            helper.assertTrue(WaxTools.formKey(player, 0), "the Wax Key forms");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DFItems.CASKET.get()));
            CasketOpening.Outcome outcome = CasketOpening.open(player, player.getMainHandItem());

            helper.assertTrue(outcome == CasketOpening.Outcome.OPENED, "the casket opens, got " + outcome);
            helper.assertTrue(player.getInventory().getItem(9).is(DFItems.GOLD_KEY.get()),
                    "the Golden Key is not used up");
            helper.assertTrue(player.getOffhandItem().is(Items.TORCH),
                    "the Wax Key melted back, the torch is in the off hand again");
            // Runs the delivery now, so the opened casket's result is handled within the test.
            CasketOpening.deliverNow(player);
        } finally {
            for (Object[] entry : saved) {
                // The casts follow the saved entry layout, index by index.
                world.set(((DevilFruit) entry[0]).id(), (WorldFruitData.State) entry[1],
                        (UUID) entry[2], (UUID) entry[3], (String) entry[4]);
            }
            player.getInventory().clearContent();
        }
        done(helper, player);
    }

    /** A soft Wax Key melts in fire, and dissolves when moved out of the off hand. */
    @GameTest(template = PLATFORM)
    public static void waxKeyMeltsAndKeepsToTheOffHand(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(DFItems.GOLD_KEY.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TORCH));
        WaxTools.formKey(player, 0);
        ItemStack key = player.getOffhandItem();

        // Worn nearly through and on fire, it melts: the torch comes back where it was held.
        key.setDamageValue(key.getMaxDamage() - 1);
        player.setRemainingFireTicks(100);
        player.tickCount = 40;
        // Ticked as slot 0, not selected, while it is still in the off hand.
        key.inventoryTick(helper.getLevel(), player, 0, false);
        helper.assertTrue(player.getOffhandItem().is(Items.TORCH), "on fire, the soft key melts and the torch is back");

        // Fire is cleared so the second key is not melted the same way.
        player.clearFire();
        WaxTools.formKey(player, 0);
        ItemStack again = player.getOffhandItem();
        helper.assertTrue(again.is(DoruItems.WAX_KEY.get()), "a second key forms");

        // Moved out of the off hand into the inventory, the key dissolves.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(3, again);
        // The tick is given slot 3, the slot the key now really sits in.
        again.inventoryTick(helper.getLevel(), player, 3, false);
        helper.assertTrue(!player.getInventory().getItem(3).is(DoruItems.WAX_KEY.get()),
                "put away from the off hand, it dissolves");
        // ...and the torch it held comes back into the slot the key left.
        helper.assertTrue(player.getInventory().getItem(3).is(Items.TORCH),
                "and the torch it held comes back where it was (like a moved tool's stack)");
        // Slot 9 is untouched, so the Golden Key that served as the mold is not spent.
        helper.assertTrue(player.getInventory().getItem(9).is(DFItems.GOLD_KEY.get()),
                "the Golden Key stays");
        player.getInventory().clearContent();
        done(helper, player);
    }

    /** A wax tool swapped into the off hand dissolves there, and the stack it held comes back. */
    @GameTest(template = PLATFORM)
    public static void waxToolDissolvesInTheOffHand(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        player.getInventory().clearContent();
        // Hotbar slot 0 is selected, which makes the main hand that slot.
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 3));
        WaxTools.form(player, WaxTools.Kind.PICKAXE, 0);
        ItemStack tool = player.getMainHandItem();
        // The main hand is emptied before the tool moves, so the tool exists only in the off hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, tool);
        // The host ticks the off hand as index 0, selected while hotbar slot 0 is.
        tool.inventoryTick(helper.getLevel(), player, 0, true);
        // The apples return to the off hand where the tool was, and the main hand stays empty.
        helper.assertTrue(player.getOffhandItem().is(Items.APPLE) && player.getOffhandItem().getCount() == 3
                        && player.getMainHandItem().isEmpty(),
                "out of the main hand it dissolves, and the apples come back where it was");
        player.getInventory().clearContent();
        done(helper, player);
    }

    /** A redo asked for in another dimension keeps the change for when the player is back there. */
    @GameTest(template = PLATFORM)
    public static void redoElsewhereKeepsTheChange(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Takes the last level that is not the test level; it stays null if the server has only
        // one level.
        ResourceKey<Level> elsewhere = null;
        for (ServerLevel level : helper.getLevel().getServer().getAllLevels()) {
            if (level != helper.getLevel()) elsewhere = level.dimension();
        }
        // A pour in another dimension, undone there; the player is now back in this one.
        UndoHistory.pushRedo(player.getUUID(), new UndoHistory.Change(elsewhere,
                new Long2LongOpenHashMap(), new Long2IntOpenHashMap(), new Long2LongOpenHashMap(),
                new Long2IntOpenHashMap(), 0f));
        // After command is given 1, the assertion expects the entry to stay on the redo stack
        // instead of being applied here.
        BuildEngine.command(player, 1);
        helper.assertTrue(UndoHistory.redoCount(player.getUUID()) == 1, "the change waits on the redo stack");
        // Clears this UUID's undo and redo data so it doesn't carry into later tests.
        UndoHistory.forget(player.getUUID());
        done(helper, player);
    }
}
