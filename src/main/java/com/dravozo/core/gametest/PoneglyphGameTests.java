/*
 * Game tests for the poneglyph system, each run on the shared platform structure and ending with
 * succeed() once every assertTrue passes. Pure logic (rubbing assembly, puzzle generation, the
 * mistake and lockout state machine, the cipher) is called directly with fixed seeds and times, so
 * results repeat from run to run. Player-facing behaviour (recipe unlocks, attachment saving, the
 * death clone, block immunity) goes through a fresh FakePlayer from player(). Tests that read word
 * lists depend on poneglyph data already being loaded into PoneglyphData.
 */
package com.dravozo.core.gametest;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.BlueprintAssemblyRecipe;
import com.dravozo.core.poneglyph.BlueprintData;
import com.dravozo.core.poneglyph.Cipher;
import com.dravozo.core.poneglyph.Knowledge;
import com.dravozo.core.poneglyph.PoneglyphData;
import com.dravozo.core.poneglyph.PoneglyphPlayerData.PlayerKnowledge;
import com.dravozo.core.poneglyph.PoneglyphPlayerData.PoneglyphLiteracy;
import com.dravozo.core.poneglyph.PoneglyphPlayerData.RubbingProgress;
import com.dravozo.core.poneglyph.PoneglyphPuzzle;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.poneglyph.RubbingService;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, PLATFORM names the template dravozo:platform rather than a name prefixed
 * by the class.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class PoneglyphGameTests {

    /**
     * Every test in the class names this same template.
     */
    private static final String PLATFORM = "platform";
    /**
     * REFINING is also the poneglyph that learning TOOLS teaches along, as
     * branchesTeachRefiningAlong checks.
     */
    private static final ResourceLocation REFINING = DravoZo.id("seastone_refining");
    private static final ResourceLocation TOOLS = DravoZo.id("seastone_tools");

    /**
     * Each call uses a random UUID, so two calls give two distinct players; the death-clone test
     * needs that so the reborn player is not the original. The player stands at the centre of
     * relative block (2, 2, 2): adding 0.5 to X and Z moves it from the block corner to the
     * middle.
     */
    private static FakePlayer player(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(), new GameProfile(UUID.randomUUID(), "poneglyph_test"));
        player.setGameMode(GameType.SURVIVAL);
        BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0F, 0F);
        return player;
    }

    /**
     * Gathers the words of every loaded poneglyph except the given one, keeping duplicates, to
     * serve as the outside word pool for puzzles and decoys.
     */
    private static List<String> otherWords(ResourceLocation except) {
        List<String> out = new ArrayList<>();
        for (var e : PoneglyphData.poneglyphs().entrySet()) {
            if (!e.getKey().equals(except)) out.addAll(e.getValue().words());
        }
        return out;
    }

    @GameTest(template = PLATFORM)
    public static void rubbingsAssembleOnlyInPlace(GameTestHelper helper) {
        ResourceLocation id = REFINING;
        List<ItemStack> grid = new ArrayList<>();
        // Cells 0 to 8 fill the 3x3 input row by row, so each rubbing sits at the cell index it
        // was made for.
        for (int cell = 0; cell < 9; cell++) grid.add(RubbingService.rubbing(id, cell));

        // assembled returns the poneglyph id on a match and null otherwise, which is why the later
        // cases compare against null.
        helper.assertTrue(id.equals(BlueprintAssemblyRecipe.assembled(CraftingInput.of(3, 3, grid))),
                "nine rubbings in place assemble");

        // Swapping cells 0 and 1 keeps the same nine items, so this case passes only if assembly
        // checks each fragment's position, not just the set of fragments.
        List<ItemStack> swapped = new ArrayList<>(grid);
        swapped.set(0, grid.get(1));
        swapped.set(1, grid.get(0));
        helper.assertTrue(BlueprintAssemblyRecipe.assembled(CraftingInput.of(3, 3, swapped)) == null,
                "two fragments swapped do not");

        List<ItemStack> mixed = new ArrayList<>(grid);
        // The centre fragment is replaced by the same cell from a different poneglyph; cell index
        // alone must not be enough.
        mixed.set(4, RubbingService.rubbing(TOOLS, 4));
        helper.assertTrue(BlueprintAssemblyRecipe.assembled(CraftingInput.of(3, 3, mixed)) == null,
                "fragments of two poneglyphs do not");

        List<ItemStack> missing = new ArrayList<>(grid);
        // One corner is left empty, so a full grid is required.
        missing.set(8, ItemStack.EMPTY);
        helper.assertTrue(BlueprintAssemblyRecipe.assembled(CraftingInput.of(3, 3, missing)) == null,
                "eight fragments do not");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void puzzleIsDeterministicWithOneAnswer(GameTestHelper helper) {
        PoneglyphData.Poneglyph def = PoneglyphData.poneglyph(REFINING);
        // The null check comes first in the same condition, so a missing definition fails here
        // before def.words() is read below.
        helper.assertTrue(def != null && PoneglyphData.poneglyphs().size() >= 5,
                "the poneglyph data is loaded");
        List<String> others = otherWords(REFINING);

        // Same seed, solver and draw reproduce the puzzle exactly.
        var a = PoneglyphPuzzle.generate(42L, 7L, 0, def.words(), others, 3, 10);
        var b = PoneglyphPuzzle.generate(42L, 7L, 0, def.words(), others, 3, 10);
        helper.assertTrue(a.equals(b), "same seed, same solver, same draw: the same puzzle");
        // Changing only the draw index from 0 to 1 must give a different puzzle.
        helper.assertTrue(!a.equals(PoneglyphPuzzle.generate(42L, 7L, 1, def.words(), others, 3, 10)),
                "a redraw changes it");

        // The invariants, over lots of draws and option counts.
        Random r = new Random(1);
        for (int n = 0; n < 200; n++) {
            // Option counts range from 4 to 12, and draw indices from 0 to 4.
            int options = 4 + r.nextInt(9);
            for (var round : PoneglyphPuzzle.generate(r.nextLong(), r.nextLong(), r.nextInt(5),
                    def.words(), others, 3, options)) {
                helper.assertTrue(round.options().size() == options, "the asked number of options");
                // A set of the options matching the list size proves there are no duplicates.
                helper.assertTrue(new java.util.HashSet<>(round.options()).size() == options, "no duplicates: " + round.options());
                helper.assertTrue(round.options().stream().filter(round.clue()::equals).count() == 1, "the answer exactly once");
                // correct is an index into options that must land on the clue.
                helper.assertTrue(round.options().get(round.correct()).equals(round.clue()), "the index points at it");
                helper.assertTrue(round.options().stream().allMatch(w -> w.matches("[a-z]+")), "lowercase letters only (the Galactic font)");
                // A reshuffle with seed 99 must move the correct index together with the clue.
                var shuffled = round.reshuffled(99L);
                helper.assertTrue(shuffled.options().get(shuffled.correct()).equals(round.clue()), "a reshuffle keeps the answer");
            }
        }
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void decoysAreGood(GameTestHelper helper) {
        List<String> others = otherWords(REFINING);
        for (String word : List.of("forge", "ore", "anvil", "blaze")) {
            // Seeding with the word's hashCode gives each word its own fixed decoy sequence, so
            // the thresholds below are checked against stable output.
            List<String> decoys = PoneglyphPuzzle.decoys(word, PoneglyphData.poneglyph(REFINING).words(), others, new Random(word.hashCode()), 11);
            helper.assertTrue(decoys.size() == 11 && !decoys.contains(word)
                            && new java.util.HashSet<>(decoys).size() == 11, "11 distinct decoys without the word: " + decoys);
            long sameLength = decoys.stream().filter(d -> d.length() == word.length()).count();
            // At least 8 of the 11 decoys must match the word's length; the rest may differ.
            helper.assertTrue(sameLength >= 8, "mostly the same length: " + decoys);
            // A decoy counts as sharing if any one of its characters appears in the word; for
            // "ore", a decoy containing 'r' counts.
            long sharing = decoys.stream().filter(d -> d.chars().anyMatch(ch -> word.indexOf(ch) >= 0)).count();
            helper.assertTrue(sharing >= 6, "most share letters with the word: " + decoys);
        }
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void mistakesLockReshuffleAndRedraw(GameTestHelper helper) {
        // The third field is the zero-based round, so 1 here is round 2 of 3; the fields checked
        // below are mistakes, lockUntil, shuffle, draw and round.
        BlueprintData.Progress p = new BlueprintData.Progress(5, 0, 1, 0, 0, 0, 0);
        // Two misses lock, the third one redraws.
        PoneglyphPuzzle.Step wrong = PoneglyphPuzzle.pick(p, false, 3, 100L, 100, 3, false, false);
        helper.assertTrue(wrong.outcome() == PoneglyphPuzzle.Outcome.WRONG
                && wrong.progress().mistakes() == 1 && wrong.progress().lockUntil() == 200
                && wrong.progress().shuffle() == 1, "a mistake locks and reshuffles");
        // At time 150, before 200, even a correct answer returns LOCKED.
        helper.assertTrue(PoneglyphPuzzle.pick(wrong.progress(), true, 3, 150L, 100, 3, false, false)
                .outcome() == PoneglyphPuzzle.Outcome.LOCKED, "nothing counts during the lockout");

        // The second miss is at time 200, when the first lock ends; the third is at 400.
        PoneglyphPuzzle.Step second = PoneglyphPuzzle.pick(wrong.progress(), false, 3, 200L, 100, 3, false, false);
        PoneglyphPuzzle.Step third = PoneglyphPuzzle.pick(second.progress(), false, 3, 400L, 100, 3, false, false);
        // A reset increments draw to 1, returns to round index 0 and clears mistakes, so a new
        // puzzle is generated from the start.
        helper.assertTrue(third.outcome() == PoneglyphPuzzle.Outcome.RESET
                && third.progress().draw() == 1 && third.progress().round() == 0
                && third.progress().mistakes() == 0, "the third mistake redraws the words from round one");

        // Hard mode destroys the blueprint instead.
        helper.assertTrue(PoneglyphPuzzle.pick(second.progress(), false, 3, 400L, 100, 3, false, true)
                .outcome() == PoneglyphPuzzle.Outcome.DESTROYED, "hard mode destroys the blueprint");

        // Literacy forgives one miss, and only one.
        PoneglyphPuzzle.Step forgiven = PoneglyphPuzzle.pick(p, false, 3, 100L, 100, 3, true, false);
        helper.assertTrue(forgiven.outcome() == PoneglyphPuzzle.Outcome.FORGIVEN
                && forgiven.progress().mistakes() == 0, "literacy 4 forgives one");
        // The same flag passed again on the forgiven progress gives WRONG, so the progress must
        // record that the forgiveness was already used.
        helper.assertTrue(PoneglyphPuzzle.pick(forgiven.progress(), false, 3, 100L, 100, 3, true, false)
                .outcome() == PoneglyphPuzzle.Outcome.WRONG, "only one");

        // And the rounds: a hit advances, the last one solves.
        helper.assertTrue(PoneglyphPuzzle.pick(p, true, 3, 100L, 100, 3, false, false).outcome()
                == PoneglyphPuzzle.Outcome.CORRECT, "round 2 -> 3");
        // Round index 2 is the last of 3, so a hit there returns SOLVED rather than CORRECT.
        helper.assertTrue(PoneglyphPuzzle.pick(new BlueprintData.Progress(5, 0, 2, 0, 0, 0, 0), true, 3, 100L, 100, 3, false, false)
                .outcome() == PoneglyphPuzzle.Outcome.SOLVED, "the last round solves it");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void worldboundCipherIsBijective(GameTestHelper helper) {
        Random r = new Random(3);
        for (int n = 0; n < 100; n++) {
            // Each permutation maps the 26 letters by index, for a hundred seeds from a fixed
            // generator.
            int[] perm = Cipher.permutation(r.nextLong());
            helper.assertTrue(Cipher.isBijective(perm), "a permutation");
            // No index maps to itself, so every letter of a message changes when written.
            for (int i = 0; i < 26; i++) helper.assertTrue(perm[i] != i, "no letter stays itself");

            // Reading is the inverse of writing.
            int[] inverse = new int[26];
            // Inverting the mapping turns writing into reading: if perm[0] is 5, inverse[5] is 0.
            for (int i = 0; i < 26; i++) inverse[perm[i]] = i;
            helper.assertTrue(Cipher.encode(Cipher.encode("seastone", perm), inverse).equals("seastone"),
                    "it decodes back");
        }
        // The same seed gives the same permutation.
        helper.assertTrue(Arrays.equals(Cipher.permutation(12345L), Cipher.permutation(12345L)),
                "stable per world seed");
        // The identity table keeps letters, lowercases them and passes other characters through,
        // so "Forge!" becomes "forge!".
        helper.assertTrue(Cipher.encode("Forge!", Cipher.identity()).equals("forge!"),
                "standard mode is letter for letter");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void lockedRecipeNeedsKnowledge(GameTestHelper helper) {
        FakePlayer player = player(helper);
        // In CraftingMenu, slot 0 is the result and slots 1 to 9 are the grid row by row. Slots 1
        // to 3 form the top row and slots 5 and 8 form the middle column, making the pickaxe
        // shape.
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(BlockPos.ZERO)));
        for (int slot : new int[] {1, 2, 3}) menu.getSlot(slot).set(new ItemStack(DFItems.SEASTONE_INGOT.get()));
        menu.getSlot(5).set(new ItemStack(Items.STICK));
        menu.getSlot(8).set(new ItemStack(Items.STICK));

        // Without the blueprint the pickaxe does not exist.
        helper.assertTrue(menu.getSlot(0).getItem().isEmpty(), "no pickaxe without Seastone Tools");

        Knowledge.learn(player, TOOLS);
        // The result slot is only recomputed on slotsChanged, so this call is needed after
        // learning, or slot 0 would keep its old contents.
        menu.slotsChanged(menu.getSlot(1).container);
        helper.assertTrue(menu.getSlot(0).getItem().is(SeastoneGear.PICKAXE.get()),
                "the pickaxe once learned");
        helper.assertTrue(player.getRecipeBook().contains(DravoZo.id("seastone/seastone_pickaxe")),
                "and it is in the recipe book");

        Knowledge.revoke(player, TOOLS);
        // Recomputing after the revoke shows that the check runs at crafting time and is not
        // cached on the menu.
        menu.slotsChanged(menu.getSlot(1).container);
        helper.assertTrue(menu.getSlot(0).getItem().isEmpty(), "revoked: locked again");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void branchesTeachRefiningAlong(GameTestHelper helper) {
        FakePlayer player = player(helper);
        // A player who knows nothing can still learn TOOLS directly.
        helper.assertTrue(Knowledge.learn(player, TOOLS).result() == Knowledge.Result.LEARNED,
                "no prerequisite blocks a blueprint");
        helper.assertTrue(Knowledge.knows(player, REFINING), "refining comes along, so the ingots can be made");
        helper.assertTrue(player.getRecipeBook().contains(DravoZo.id("seastone/seastone_ingot")), "its recipes too");

        // Repeating a learn returns ALREADY. Learning REFINING directly does too, since it came
        // along with TOOLS.
        helper.assertTrue(Knowledge.learn(player, TOOLS).result() == Knowledge.Result.ALREADY, "once");
        helper.assertTrue(Knowledge.learn(player, REFINING).result() == Knowledge.Result.ALREADY, "refining is known");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void attachmentsSaveAndSurviveDeath(GameTestHelper helper) {
        FakePlayer player = player(helper);
        // The knowledge holds REFINING, literacy is level 3 with 150 xp, and rubbing cell 4 of
        // REFINING is ready at time 12345.
        player.setData(Poneglyphs.KNOWLEDGE, PlayerKnowledge.EMPTY.plus(REFINING));
        player.setData(Poneglyphs.LITERACY, new PoneglyphLiteracy(3, 150));
        player.setData(Poneglyphs.RUBBING_PROGRESS, RubbingProgress.EMPTY.with(REFINING, 4, 12345L));

        // A save round trip keeps all of it.
        PlayerKnowledge k = PlayerKnowledge.CODEC.parse(JsonOps.INSTANCE,
                PlayerKnowledge.CODEC.encodeStart(JsonOps.INSTANCE, player.getData(Poneglyphs.KNOWLEDGE)).getOrThrow()).getOrThrow();
        RubbingProgress rp = RubbingProgress.CODEC.parse(JsonOps.INSTANCE,
                RubbingProgress.CODEC.encodeStart(JsonOps.INSTANCE, player.getData(Poneglyphs.RUBBING_PROGRESS)).getOrThrow()).getOrThrow();
        PoneglyphLiteracy lit = PoneglyphLiteracy.CODEC.parse(JsonOps.INSTANCE,
                PoneglyphLiteracy.CODEC.encodeStart(JsonOps.INSTANCE, player.getData(Poneglyphs.LITERACY)).getOrThrow()).getOrThrow();
        // Cell 3 was never recorded, so its ready time reads as 0.
        helper.assertTrue(k.knows(REFINING) && rp.readyAt(REFINING, 4) == 12345L
                && rp.readyAt(REFINING, 3) == 0 && lit.level() == 3 && lit.xp() == 150, "saved and loaded the same");

        // The clone event on death carries it over to the new player.
        FakePlayer reborn = player(helper);
        // The third argument marks the clone as caused by death, so the mod's listeners copy the
        // data as they would on respawn.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(reborn, player, true));
        helper.assertTrue(Knowledge.knows(reborn, REFINING)
                && reborn.getData(Poneglyphs.LITERACY).level() == 3
                && reborn.getData(Poneglyphs.RUBBING_PROGRESS).readyAt(REFINING, 4) == 12345L,
                "kept through death");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void poneglyphBlocksAreImmune(GameTestHelper helper) {
        FakePlayer player = player(helper);
        // The stone and the face go on separate positions and get the same checks.
        BlockPos stone = new BlockPos(1, 2, 1);
        BlockPos face = new BlockPos(3, 2, 1);
        helper.setBlock(stone, Poneglyphs.PONEGLYPH_STONE.get());
        helper.setBlock(face, Poneglyphs.PONEGLYPH_FACE.get());

        for (BlockPos rel : new BlockPos[] {stone, face}) {
            BlockPos pos = helper.absolutePos(rel);
            BlockState state = helper.getLevel().getBlockState(pos);
            helper.assertTrue(state.is(Poneglyphs.UNBREAKABLE) && state.is(DFTags.DESTRUCTION_IMMUNE),
                    "tagged immune");
            // Terrain destruction leaves it alone either way.
            helper.assertTrue(!TerrainDestruction.canAffect(helper.getLevel(), player, pos, state, true),
                    "no technique tears it out");
            helper.assertTrue(!TerrainDestruction.canAffect(helper.getLevel(), player, pos, state, false),
                    "nor breaks it by hardness");
            // A negative destroy speed makes the block unbreakable by mining, and a resistance of
            // at least three million covers explosions.
            helper.assertTrue(state.getBlock().getExplosionResistance() >= 3_000_000F
                    && state.getDestroySpeed(helper.getLevel(), pos) < 0, "blast-proof and unbreakable");
            // BLOCK means pistons can neither push nor pull it.
            helper.assertTrue(state.getPistonPushReaction() == PushReaction.BLOCK, "pistons cannot move it");
        }
        helper.succeed();
    }

}
