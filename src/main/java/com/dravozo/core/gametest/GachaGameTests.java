/*
 * Game tests that check the gacha roll and the caskets built on it. The roll tests call
 * GachaRoll.roll many times over hand-built pools with fixed-seed randoms and compare the observed
 * shares with the tier and fruit weights. The casket and fruit-item tests open caskets with fake
 * players, drop and damage fruit items, and read WorldFruitData to see whether each fruit is FREE,
 * ITEM or eaten. Every test that changes that data calls save first, then allFree, and calls
 * restore in a finally block, so a failed assertion still puts each playable fruit back as it was.
 * The last two tests check the chest loot modifier and the Golden Key recipe.
 */
package com.dravozo.core.gametest;

import com.dravozo.DravoZo;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.CasketItem;
import com.dravozo.core.gacha.CasketLootModifier;
import com.dravozo.core.gacha.CasketOpening;
import com.dravozo.core.gacha.GachaRoll;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFItems;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The gacha pick and the caskets. Tests that change the fruit world data save
 * it first and restore it afterwards.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class GachaGameTests {
    /**
     * Template name shared by every test; because of PrefixGameTestTemplate(false) it is looked up
     * as given, without the class name in front.
     */
    private static final String PLATFORM = "platform";
    /**
     * Tier weight function used by the pool tests; the first test expects each tier's share of
     * rolls to be its default weight divided by 100.
     */
    private static final ToIntFunction<GachaTier> DEFAULT_WEIGHTS = GachaTier::defaultWeight;

    /**
     * Reads the arguments as flat triples of tier, name and weight, so (LEGENDARY, "l", 4) becomes
     * Candidate("l", LEGENDARY, 4); a length that is not a multiple of 3, or a value of the wrong
     * type, throws.
     */
    private static List<GachaRoll.Candidate<String>> pool(Object... tierNameWeight) {
        List<GachaRoll.Candidate<String>> out = new ArrayList<>();
        for (int i = 0; i < tierNameWeight.length; i += 3) {
            out.add(new GachaRoll.Candidate<>((String) tierNameWeight[i + 1], (GachaTier) tierNameWeight[i], (Integer) tierNameWeight[i + 2]));
        }
        return out;
    }

    /** The tiers come up by their default weights, and the fruit weights decide inside a tier. */
    @GameTest(template = PLATFORM)
    public static void rollFollowsTheTierWeightsThenTheFruitWeights(GameTestHelper helper) {
        List<GachaRoll.Candidate<String>> pool = pool(
                GachaTier.LEGENDARY, "l", 4,
                GachaTier.RARE, "r", 4,
                GachaTier.UNCOMMON, "u", 10,
                GachaTier.COMMON, "c1", 1,
                GachaTier.COMMON, "c3", 3);
        // A fixed seed makes each run draw the same sequence, so the tolerance checks cannot fail
        // by chance from run to run.
        RandomSource random = RandomSource.create(20261023L);
        Map<GachaTier, Integer> tiers = new EnumMap<>(GachaTier.class);
        Map<String, Integer> names = new HashMap<>();
        int n = 40_000;
        for (int i = 0; i < n; i++) {
            // Every tier in this pool holds a fruit with positive weight, so an empty result is a
            // failure and orElseThrow surfaces it.
            var c = GachaRoll.roll(pool, DEFAULT_WEIGHTS, random).orElseThrow();
            tiers.merge(c.tier(), 1, Integer::sum);
            names.merge(c.value(), 1, Integer::sum);
        }
        for (GachaTier tier : GachaTier.values()) {
            // A tier that never came up counts as 0, so a weight that should be positive but is
            // never rolled fails the check instead of being skipped.
            double share = (double) tiers.getOrDefault(tier, 0) / n;
            double want = tier.defaultWeight() / 100.0;
            helper.assertTrue(Math.abs(share - want) < 0.012, tier + " comes up " + share + ", want " + want);
        }
        // within a tier, weight 3 to weight 1
        double c3 = (double) names.get("c3") / tiers.get(GachaTier.COMMON);
        helper.assertTrue(Math.abs(c3 - 0.75) < 0.02, "inside a tier the fruit weights decide (3:1), got " + c3);
        helper.succeed();
    }

    /** An empty tier (nothing free in it) is skipped and the rest stays in proportion, 8/73 for rare. */
    @GameTest(template = PLATFORM)
    public static void anEmptyTierIsSkippedAndTheRestRenormalised(GameTestHelper helper) {
        // The legendary fruit has weight 0, which makes its tier count as empty even though it is
        // listed.
        List<GachaRoll.Candidate<String>> pool = pool(
                GachaTier.RARE, "r", 1,
                GachaTier.COMMON, "c", 1,
                GachaTier.LEGENDARY, "never", 0);
        RandomSource random = RandomSource.create(7L);
        int rare = 0;
        int n = 20_000;
        for (int i = 0; i < n; i++) {
            var c = GachaRoll.roll(pool, DEFAULT_WEIGHTS, random).orElseThrow();
            // Any legendary result would mean a zero-weight fruit or an empty tier was picked.
            helper.assertTrue(c.tier() == GachaTier.RARE || c.tier() == GachaTier.COMMON, "only tiers that hold a fruit: " + c.tier());
            rare += c.tier() == GachaTier.RARE ? 1 : 0;
        }
        // Only rare and common are left, so rare's share is its default weight over the sum of the
        // two defaults; the test puts that at 8 of 73.
        double want = 8.0 / 73.0;
        helper.assertTrue(Math.abs((double) rare / n - want) < 0.012, "rare stays rare (8 of 73), got " + (double) rare / n);
        // a tier weighted down to 0 is as rare as a tier that holds nothing
        var onlyCommon = GachaRoll.roll(pool(GachaTier.COMMON, "c", 1), t -> t == GachaTier.COMMON ? 0 : 5, random);
        helper.assertTrue(onlyCommon.isEmpty(), "a tier weighted 0 never comes up, even when it is the only one");
        helper.assertTrue(GachaRoll.roll(List.of(), DEFAULT_WEIGHTS, random).isEmpty(), "nothing to roll: empty");
        helper.succeed();
    }

    // -- the caskets ---------------------------------------------------------

    private record Saved(DevilFruit fruit, WorldFruitData.State state, @Nullable UUID instance, @Nullable UUID owner, String name) {
    }

    /**
     * Takes one snapshot per playable fruit, turning the Optional instance and owner into nullable
     * values.
     */
    private static List<Saved> save(MinecraftServer server) {
        WorldFruitData data = WorldFruitData.get(server);
        List<Saved> out = new ArrayList<>();
        for (DevilFruit fruit : FruitRegistry.playable()) {
            out.add(new Saved(fruit, data.state(fruit), data.instance(fruit).orElse(null), data.owner(fruit).orElse(null), data.ownerName(fruit)));
        }
        return out;
    }

    /**
     * Writes each snapshot back by fruit id; fruits that were not in the list are left as they
     * are.
     */
    private static void restore(MinecraftServer server, List<Saved> saved) {
        WorldFruitData data = WorldFruitData.get(server);
        for (Saved s : saved) {
            data.set(s.fruit().id(), s.state(), s.instance(), s.owner(), s.name());
        }
    }

    /**
     * Marks every playable fruit FREE, so GachaRoll.candidates then lists every fruit the casket
     * can roll.
     */
    private static void allFree(MinecraftServer server) {
        for (DevilFruit fruit : FruitRegistry.playable()) {
            WorldFruitData.get(server).setFree(fruit);
        }
    }

    /**
     * Each call uses a new random UUID, so every opener is a distinct fake player. It stands on
     * the centre of block (2, 1, 2) of the test structure with an empty inventory, a casket in the
     * main hand and two gold keys in the off hand, so using up one key shows as the count going
     * from 2 to 1.
     */
    private static FakePlayer opener(GameTestHelper helper, String name) {
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        BlockPos pos = helper.absolutePos(new BlockPos(2, 1, 2));
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) DFItems.CASKET.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack((ItemLike) DFItems.GOLD_KEY.get(), 2));
        return player;
    }

    @Nullable
    private static DevilFruit heldFruit(FakePlayer player) {
        // Scans only the main inventory list and returns the first fruit item found, or null; a
        // fruit in the off hand would not be seen.
        for (ItemStack stack : player.getInventory().items) {
            DevilFruit fruit = FruitRegistry.byItem(stack.getItem());
            if (fruit != null) {
                return fruit;
            }
        }
        return null;
    }

    /**
     * Each casket gives a fresh fruit that is then reserved as an item, until
     * none is left and the casket refuses. Opening alone does not deliver the
     * fruit; {@code deliverNow} stands in for the end of the reveal.
     */
    @GameTest(template = PLATFORM)
    public static void casketsNeverHoldTheSameFruitTwice(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        List<Saved> saved = save(server);
        try {
            allFree(server);
            // Opening exactly as many caskets as there are candidates, each giving a fresh fruit,
            // leaves none free for the late opener below.
            int rollable = GachaRoll.candidates(server).size();
            helper.assertTrue(rollable >= 2, "the mod ships several casket fruits, got " + rollable);

            Set<ResourceLocation> found = new HashSet<>();
            for (int i = 0; i < rollable; i++) {
                FakePlayer player = opener(helper, "casket_test_" + i);
                // Opening takes the casket and a key at once, but only marks the fruit as pending;
                // deliverNow is what puts it in the inventory.
                var outcome = CasketOpening.open(player, player.getMainHandItem());
                helper.assertTrue(outcome == CasketOpening.Outcome.OPENED, "casket " + i + " opens, got " + outcome);
                helper.assertTrue(player.getMainHandItem().isEmpty() && player.getOffhandItem().getCount() == 1, "one casket and one key used up");
                helper.assertTrue(CasketOpening.pending(player) && heldFruit(player) == null, "the fruit waits for the end of the reveal");
                CasketOpening.deliverNow(player);
                DevilFruit fruit = heldFruit(player);
                // HashSet.add returns false for an id already seen, so a fruit rolled twice fails
                // here.
                helper.assertTrue(fruit != null && found.add(fruit.id()), "a fresh fruit each time, got " + fruit);
                WorldFruitData data = WorldFruitData.get(server);
                // After delivery the fruit must be reserved as ITEM, which is what keeps the next
                // roll from picking it again.
                helper.assertTrue(data.state(fruit) == WorldFruitData.State.ITEM, fruit.id() + " is reserved as an item");
                player.getInventory().clearContent();
            }

            // every fruit is now held: the casket refuses and keeps the gold keys
            FakePlayer late = opener(helper, "casket_test_late");
            // refusal returns a reason when the casket cannot open, and null when it can; here
            // every fruit is taken, so a reason is expected.
            helper.assertTrue(CasketOpening.refusal(late) != null, "with every fruit taken the casket refuses");
            helper.assertTrue(CasketOpening.open(late, late.getMainHandItem()) == CasketOpening.Outcome.NO_FRUIT, "and does not open");
            helper.assertTrue(late.getMainHandItem().is((Item) DFItems.CASKET.get()) && late.getOffhandItem().getCount() == 2, "nothing is used up");
            late.getInventory().clearContent();
        } finally {
            restore(server, saved);
        }
        helper.succeed();
    }

    /** A fruit eaten or lying in the world never comes up, only the free one does. */
    @GameTest(template = PLATFORM)
    public static void aTakenFruitIsNeverRolled(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        List<Saved> saved = save(server);
        try {
            allFree(server);
            // After allFree this is every rollable fruit; the last one is kept free and all the
            // others are taken.
            List<DevilFruit> fruits = GachaRoll.candidates(server).stream().map(GachaRoll.Candidate::value).toList();
            DevilFruit left = fruits.get(fruits.size() - 1);
            for (DevilFruit fruit : fruits) {
                if (fruit == left) {
                    continue;
                }
                // Logia fruits are taken by marking them eaten; the others are taken by creating a
                // world fruit item, which reserves them as ITEM.
                if (fruit.isLogia()) {
                    WorldFruitData.get(server).setEaten(fruit, UUID.randomUUID(), "someone");
                } else {
                    FruitRules.createWorldFruit(server, fruit);
                }
            }
            RandomSource random = RandomSource.create(3L);
            for (int i = 0; i < 300; i++) {
                // With only one fruit free, each of the 300 rolls must return it; any other fruit,
                // or an empty roll, fails the check.
                Optional<GachaRoll.Candidate<DevilFruit>> c = GachaRoll.roll(server, random);
                helper.assertTrue(c.isPresent() && c.get().value() == left, "only the free fruit comes up, got " + c.map(GachaRoll.Candidate::value));
            }
        } finally {
            restore(server, saved);
        }
        helper.succeed();
    }

    /** Creative opens without taking the casket or the keys. */
    @GameTest(template = PLATFORM)
    public static void creativeOpensWithoutUsingAnythingUp(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        List<Saved> saved = save(server);
        try {
            allFree(server);
            FakePlayer player = opener(helper, "casket_test_creative");
            // instabuild is the creative flag that opening checks before using anything up; it is
            // switched back off afterwards so the fake player is not left in creative.
            player.getAbilities().instabuild = true;
            helper.assertTrue(CasketOpening.open(player, player.getMainHandItem()) == CasketOpening.Outcome.OPENED, "it opens");
            CasketOpening.deliverNow(player);
            helper.assertTrue(player.getMainHandItem().is((Item) DFItems.CASKET.get()) && player.getOffhandItem().getCount() == 2, "casket and keys stay");
            player.getAbilities().instabuild = false;
            player.getInventory().clearContent();
        } finally {
            restore(server, saved);
        }
        helper.succeed();
    }

    /**
     * An interrupted unlock uses nothing up: the unlock lasts
     * {@code CasketItem.useTicks()}, stops once the key leaves the off hand,
     * and a stick is not taken for a key.
     */
    @GameTest(template = PLATFORM)
    public static void anInterruptedUnlockUsesNothingUp(GameTestHelper helper) {
        FakePlayer player = opener(helper, "casket_test_cancel");
        ItemStack casket = player.getMainHandItem();
        // Starting the use sets the remaining ticks to the item's use duration, which must equal
        // CasketItem.useTicks().
        player.startUsingItem(InteractionHand.MAIN_HAND);
        helper.assertTrue(player.isUsingItem() && player.getUseItemRemainingTicks() == CasketItem.useTicks(), "the unlock takes openSeconds");
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // one use tick without the key: the unlock is called off and nothing is used up
        casket.getItem().onUseTick(helper.getLevel(), player, casket, 10);
        helper.assertTrue(!player.isUsingItem(), "the key left the off hand: the unlock stops");
        helper.assertTrue(player.getMainHandItem().is((Item) DFItems.CASKET.get()) && !CasketOpening.pending(player), "and nothing happened");
        // a stick in the hand is no key, and nothing is used up either
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STICK));
        // A stick in the off hand makes open answer NO_KEY, and neither hand changes.
        helper.assertTrue(CasketOpening.open(player, player.getMainHandItem()) == CasketOpening.Outcome.NO_KEY, "a stick is not a key");
        helper.assertTrue(player.getMainHandItem().is((Item) DFItems.CASKET.get()) && player.getOffhandItem().is(Items.STICK), "nothing used up");
        player.getInventory().clearContent();
        helper.succeed();
    }

    // -- the longevity of a fruit item ---------------------------------------

    /** Drops a newly created world fruit above the platform. */
    private static ItemEntity drop(GameTestHelper helper, DevilFruit fruit) {
        // createWorldFruit reserves the fruit and returns its stack; the entity is spawned with no
        // velocity so it stays above the platform.
        ItemStack stack = FruitRules.createWorldFruit(helper.getLevel().getServer(), fruit);
        Vec3 at = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        ItemEntity entity = new ItemEntity(helper.getLevel(), at.x, at.y, at.z, stack, 0.0, 0.0, 0.0);
        helper.getLevel().addFreshEntity(entity);
        return entity;
    }

    @GameTest(template = PLATFORM)
    public static void aDestroyedFruitReturnsToThePool(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        List<Saved> saved = save(server);
        try {
            allFree(server);
            DevilFruit fruit = GachaRoll.candidates(server).get(0).value();
            WorldFruitData data = WorldFruitData.get(server);

            // It never despawns: a fruit item stays where it falls, forever.
            ItemEntity entity = drop(helper, fruit);
            // In vanilla ItemEntity an age of Short.MIN_VALUE is the marker for an unlimited
            // lifetime, so the item never despawns.
            helper.assertTrue(entity.getAge() == Short.MIN_VALUE, "a world fruit never despawns (unlimited lifetime), age " + entity.getAge());

            // fire does not destroy it, lava does not destroy it
            for (DamageSource fire : List.of(helper.getLevel().damageSources().lava(), helper.getLevel().damageSources().inFire())) {
                entity.hurt(fire, 100.0F);
                helper.assertTrue(entity.isAlive() && data.state(fruit) == WorldFruitData.State.ITEM, "fire and lava cannot destroy it (fire resistant)");
            }
            // a cactus destroys it, destroyed back into the pool
            entity.hurt(helper.getLevel().damageSources().cactus(), 100.0F);
            // Destroying the entity must set the fruit back to FREE, so it can be rolled again.
            helper.assertTrue(!entity.isAlive() && data.state(fruit) == WorldFruitData.State.FREE, "a cactus destroys it: free again");

            // an explosion destroys it too
            entity = drop(helper, fruit);
            entity.hurt(helper.getLevel().damageSources().explosion(null, null), 100.0F);
            helper.assertTrue(!entity.isAlive() && data.state(fruit) == WorldFruitData.State.FREE, "an explosion destroys it: free again");

            // falling into the void destroys it too
            entity = drop(helper, fruit);
            // The entity is moved 64 blocks below the minimum build height and then discarded;
            // removal alone must free the fruit.
            entity.setPos(entity.getX(), helper.getLevel().getMinBuildHeight() - 64, entity.getZ());
            entity.discard();
            helper.assertTrue(data.state(fruit) == WorldFruitData.State.FREE, "the void takes it: free again");

            // and a destroyed copy that is no longer the fruit that is known never frees anything
            entity = drop(helper, fruit);
            UUID other = UUID.randomUUID();
            // Recording a different instance UUID makes the dropped entity a stale copy;
            // destroying it must leave the recorded instance untouched.
            data.setItem(fruit, other);
            entity.hurt(helper.getLevel().damageSources().cactus(), 100.0F);
            helper.assertTrue(data.state(fruit) == WorldFruitData.State.ITEM && data.instance(fruit).filter(other::equals).isPresent(), "a stale copy that is destroyed frees nothing");
        } finally {
            restore(server, saved);
        }
        helper.succeed();
    }

    // -- the world chests and the recipe -------------------------------------

    /**
     * A chest holds at most one casket. With the chance forced to 1, the
     * modifier runs twice over the same loot and adds exactly one casket,
     * never a fruit itself.
     */
    @GameTest(template = PLATFORM)
    public static void aChestHoldsAtMostOneCasket(GameTestHelper helper) {
        // A loot context with an empty parameter set and only a queried table id, which is all the
        // modifier is given here.
        LootContext context = new LootContext.Builder(new LootParams.Builder(helper.getLevel()).create(LootContextParamSets.EMPTY))
                .withQueriedLootTableId(DravoZo.id("test/chest")).create(Optional.empty());
        // A chance of 1.0 makes the modifier add a casket whenever the chest has none yet.
        CasketLootModifier modifier = new CasketLootModifier(new LootItemCondition[0], 1.0F, false);
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        loot.add(new ItemStack(Items.GOLD_INGOT));
        loot = modifier.apply(loot, context);
        // The second pass runs over loot that already holds a casket, so it must add nothing; a
        // gold ingot plus one casket gives a size of 2.
        loot = modifier.apply(loot, context);
        long caskets = loot.stream().filter(s -> s.is((Item) DFItems.CASKET.get())).count();
        helper.assertTrue(caskets == 1 && loot.size() == 2, "the chest keeps its loot and gains one casket: " + loot);
        helper.assertTrue(loot.stream().noneMatch(s -> FruitRegistry.byItem(s.getItem()) != null), "and never a fruit itself");
        // The vanilla ancient city chest must be among the tables the config gives a casket
        // chance.
        helper.assertTrue(CasketLootModifier.tableChances().containsKey(ResourceLocation.withDefaultNamespace("chests/ancient_city")), "the config lists the default chests");
        helper.succeed();
    }

    /** Three gold nuggets in a row on the crafting grid make one Golden Key. */
    @GameTest(template = PLATFORM)
    public static void threeGoldNuggetsMakeAGoldenKey(GameTestHelper helper) {
        ItemStack nugget = new ItemStack(Items.GOLD_NUGGET);
        // A 3 by 1 grid holding three separate nugget stacks, so each slot has its own stack.
        CraftingInput input = CraftingInput.of(3, 1, List.of(nugget, nugget.copy(), nugget.copy()));
        Optional<RecipeHolder<CraftingRecipe>> recipe = helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
        helper.assertTrue(recipe.isPresent(), "a shapeless recipe takes three nuggets");
        // The matched recipe builds the output with the level's registry access, and the result
        // must be exactly one Golden Key.
        ItemStack out = recipe.get().value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(out.is((Item) DFItems.GOLD_KEY.get()) && out.getCount() == 1, "and gives one Golden Key, got " + out);
        helper.succeed();
    }
}
