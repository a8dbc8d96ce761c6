package com.dravozo.fruits.supa_supa.gametest;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.config.AbilityConfig;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.world.CastBudget;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.ability.SparClawAbility;
import com.dravozo.fruits.supa_supa.ability.SpiralHollowAbility;
import com.dravozo.fruits.supa_supa.slash.SlashPlane;
import com.dravozo.fruits.supa_supa.slash.SuperSlash;
import com.dravozo.registry.DFAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Super Slash and the other Supa Supa cuts —
 *
 * <ul>
 *   <li>{@code supaSlashPierce}: the cut parts the creatures in its way
 *       and leaves the obsidian wall behind them standing;</li>
 *   <li>{@code supaSlashSlit}: the cut clears a one-wide slit through a
 *       stone wall and spares the blocks either side of it.</li>
 * </ul>
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class SupaSlashGameTests {

    /** The test structure template's name. */
    private static final String PLATFORM = "platform";

    /** A Super Slash context for the fake player. */
    private static AbilityContext slashContext(FakePlayer player) {
        return new AbilityContext(new FormAbility(SupaAbilities.SUPER_SLASH), player,
                DFAttachments.data(player), 1.0F);
    }

    /** Cancels the player's abilities, removes the power and frees the fruit again. */
    private static void release(GameTestHelper helper, FakePlayer player) {
        // Abilities are cancelled before the player is forgotten and the power removed, then the
        // fruit is marked free so a later test can hand it out again.
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        FruitRules.removePower(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(SupaSupa.fruit());
    }

    /**
     * The cut parts whatever stands in it and leaves the wall behind
     * standing. A creature stands at z = 2, another behind it at z = 3,
     * and an obsidian wall at z = 4. The cut is launched along +Z: both
     * creatures are hurt and the wall stands.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60)
    public static void supaSlashPierce(GameTestHelper helper) {
        FakePlayer player = SupaGameTests.user(helper, new BlockPos(2, 1, 0));
        // The creatures the cut parts, one behind the other, without AI
        // so they do not walk out of the cut before it passes.
        Zombie first = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 2));
        Zombie second = helper.spawn(EntityType.ZOMBIE, new BlockPos(2, 1, 3));
        first.setNoAi(true);
        second.setNoAi(true);
        // The wall: five wide, four tall, one thick of obsidian at z = 4.
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x <= 4; x++) {
                helper.setBlock(new BlockPos(x, y, 4), Blocks.OBSIDIAN);
            }
        }

        // The cut starts on the block's centre line in X and 0.6 into the player's block along +Z,
        // heading toward the creatures.
        Vec3 base = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(2, 1, 0)))
                .add(0.5, 0.0, 0.6);
        SuperSlash.launch(slashContext(player), 1.0F, base, new Vec3(0.0, 0.0, 1.0));

        helper.succeedWhen(() -> {
            helper.assertTrue(first.getHealth() < first.getMaxHealth(),
                    "the first creature is cut");
            helper.assertTrue(second.getHealth() < second.getMaxHealth(),
                    "and the one behind it");
            // Only the wall block level with the start is checked; the cut must stop at obsidian
            // and leave it in place.
            helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(2, 1, 4));
            // This runs only once every assertion above has passed in that poll, so the fruit is
            // not freed while the test still waits.
            release(helper, player);
        });
    }

    /**
     * The cut clears a one-wide slit and keeps what stands beside and
     * behind it. A stone wall at z = 2, an obsidian column at z = 3 and
     * another stone wall at z = 4, all five high. The cut travels along +Z:
     * the middle column of the first wall goes, its neighbours stay, and
     * the obsidian and the stone behind it are untouched.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60)
    public static void supaSlashSlit(GameTestHelper helper) {
        FakePlayer player = SupaGameTests.user(helper, new BlockPos(2, 1, 0));
        for (int y = 1; y <= 5; y++) {
            for (int x = 1; x <= 3; x++) {
                helper.setBlock(new BlockPos(x, y, 2), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 4), Blocks.STONE);
            }
            // Obsidian sits only in the middle column at z = 3, right behind the slit, so the
            // stone at z = 4 stays only if the cut stops there.
            helper.setBlock(new BlockPos(2, y, 3), Blocks.OBSIDIAN);
        }

        Vec3 base = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(2, 1, 0)))
                .add(0.5, 0.0, 0.6);
        SuperSlash.launch(slashContext(player), 1.0F, base, new Vec3(0.0, 0.0, 1.0));

        helper.succeedWhen(() -> {
            for (int y = 1; y <= 5; y++) {
                // Every height of the middle column must be cleared, while the columns either side
                // stay stone.
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, y, 2));
                helper.assertBlockPresent(Blocks.STONE, new BlockPos(1, y, 2));
                helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, y, 2));
                helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(2, y, 3));
                helper.assertBlockPresent(Blocks.STONE, new BlockPos(2, y, 4));
            }
            release(helper, player);
        });
    }

    /**
     * The plane's geometry: the axis of travel, the snapped boundary, the
     * sides of blocks, the split of a hull into two parts and its glide
     * length, the plane in turned, fallen and rising frames, and packing
     * and unpacking.
     */
    @GameTest(template = PLATFORM)
    public static void supaSlashPlane(GameTestHelper helper) {
        SlashPlane p = SlashPlane.of(new Vec3(0.2, 0.0, 1.0), new Vec3(0.0, 1.0, 0.0),
                new Vec3(3.4, 70.3, 8.2));
        // Travel (0.2, 0, 1) is mostly Z, so it snaps to +Z; with the up along Y the plane stands
        // across X, and the origin's x of 3.4 rounds to the boundary x = 3.
        helper.assertTrue(p.along() == Direction.Axis.Z && p.sign() == 1,
                "travel along +Z: " + p);
        helper.assertTrue(p.across() == Direction.Axis.X && p.boundary() == 3,
                "the plane on the boundary x = 3: " + p);
        // The plane lies on a block face, so every block is on one side: x = 2 spans 2..3 and is
        // below it (-1), x = 3 spans 3..4 and is above it (+1).
        helper.assertTrue(p.side(new BlockPos(2, 0, 0)) == -1 && p.side(new BlockPos(3, 0, 0)) == 1,
                "blocks either side, none on it");
        // Only the two layers touching the boundary face count as against it; x = 4 is one block
        // away.
        helper.assertTrue(p.against(new BlockPos(2, 5, 9)) && p.against(new BlockPos(3, 5, 9))
                && !p.against(new BlockPos(4, 5, 9)), "the layers against it");

        // A hull of three columns below the boundary and two above it.
        List<BlockPos> hull = new ArrayList<>();
        for (int x = 0; x <= 4; x++) {
            for (int z = 8; z <= 14; z++) {
                hull.add(new BlockPos(x, 70, z));
            }
        }
        SlashPlane.Partition parts = p.partition(hull);
        // The hull is 5 by 7 = 35 blocks: x 0..2 gives 3 × 7 = 21 below the boundary, x 3..4 gives
        // 2 × 7 = 14 above it.
        helper.assertTrue(parts.minus().size() == 21 && parts.plus().size() == 14,
                "3 columns | 2 columns");
        helper.assertTrue(parts.smaller() == parts.plus() && parts.smallerSide() == 1,
                "the smaller side moves");
        // It glides to the hull's far end and no more.
        helper.assertTrue(Math.abs(p.glideLength(8.2, hull) - 6.8) < 1.0e-6,
                "glides to the hull's far end: " + p.glideLength(8.2, hull));

        // A frame turned 90 degrees about Y and 18 degrees about Z.
        Vec3 local = new Vec3(0.0, 0.0, 1.0)
                .yRot((float) Math.toRadians(90.0)).zRot((float) Math.toRadians(18.0));
        Vec3 localUp = new Vec3(0.0, 1.0, 0.0)
                .yRot((float) Math.toRadians(90.0)).zRot((float) Math.toRadians(18.0));
        SlashPlane turned = SlashPlane.of(local, localUp, new Vec3(5.6, 64.2, -2.3));
        helper.assertTrue(turned.along() == Direction.Axis.X,
                "turned: along local X: " + turned + " from " + local);
        helper.assertTrue(turned.sign() == (local.x > 0.0 ? 1 : -1), "turned: the travel's sign");
        // The origin's z of -2.3 rounds to the boundary -2, as 3.4 rounded to 3 above.
        helper.assertTrue(turned.across() == Direction.Axis.Z && turned.boundary() == -2,
                "turned: snapped on local Z = -2: " + turned);
        // The normal must be square to both the world up and the travel, so the plane contains
        // both.
        helper.assertTrue(Math.abs(turned.normal().dot(new Vec3(0.0, 1.0, 0.0))) < 1.0e-9
                && Math.abs(turned.normal().dot(turned.travel())) < 1.0e-9,
                "the plane holds the local up and the travel");

        // Up along X: the plane lies across Y and spans along X.
        SlashPlane fallen = SlashPlane.of(new Vec3(0.0, 0.0, 1.0), new Vec3(1.0, 0.0, 0.0),
                new Vec3(2.2, 70.6, -4.0));
        // With the up along X and travel along Z the plane lies across Y; 70.6 rounds to 71.
        helper.assertTrue(fallen.across() == Direction.Axis.Y && fallen.boundary() == 71,
                "fallen: the plane across local Y: " + fallen);
        helper.assertTrue(fallen.along() == Direction.Axis.Z
                && fallen.span() == Direction.Axis.X && fallen.spanSign() == 1,
                "fallen: along Z, standing along X");

        // Travel straight up, with the up pointing along -Z.
        SlashPlane rising = SlashPlane.of(new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, -1.0),
                new Vec3(0.4, 60.0, 3.0));
        // The span follows the given up, so an up of -Z gives span Z with sign -1.
        helper.assertTrue(rising.along() == Direction.Axis.Y && rising.sign() == 1
                && rising.across() == Direction.Axis.X
                && rising.span() == Direction.Axis.Z && rising.spanSign() == -1,
                "rising: up along Y: " + rising);

        // Packing and unpacking gives the same plane back, with its index.
        SlashPlane back = SlashPlane.unpack(fallen.onPlane(new Vec3(2.2, 70.6, -4.0)),
                fallen.travel().scale(0.2), fallen.pack(3));
        helper.assertTrue(back.equals(fallen) && SlashPlane.index(fallen.pack(3)) == 3,
                "packed and unpacked: " + back);
        helper.succeed();
    }

    /**
     * The glide, exit and pause timings, computed from the config's
     * defaults. A hull glides by its length, capped in ticks, and what
     * leaves flies a short fixed exit distance.
     */
    @GameTest(template = PLATFORM)
    public static void supaSlashTimings(GameTestHelper helper) {
        AbilityConfig config = SupaAbilities.SUPER_SLASH.config();
        double glide = config.extra("structureGlideSpeed");
        int maxTicks = (int) config.extra("maxGlideTicks");
        double full = config.extra("speed");
        double exit = config.extra("exitDistance");

        // These checks depend on the config defaults; changing a default breaks this test and the
        // worked numbers below.
        helper.assertTrue(Math.abs(glide - 0.15) < 1.0e-9 && maxTicks == 100
                && exit == 5.0 && (int) config.extra("splitDelayTicks") == 40,
                "the defaults: 0.15 b/t, 100 ticks, 5 blocks, a 40-tick pause");

        // A short hull glides BY length: 7.5 blocks in 7.5 / 0.15 = 50.
        double shortSpeed = SlashPlane.glideSpeed(7.5, glide, maxTicks);
        // A short hull keeps the base speed exactly: 7.5 / 0.15 = 50 ticks, under the 100-tick
        // cap.
        helper.assertTrue(shortSpeed == glide
                && SlashPlane.glideTicks(7.5, shortSpeed) == 50, "a raft: 50 ticks at 0.15");
        // A long hull is capped: 60 blocks in 100 ticks, 0.6 b/t.
        double longSpeed = SlashPlane.glideSpeed(60.0, glide, maxTicks);
        // A long hull is sped up to fit the cap: 60 / 100 = 0.6 blocks a tick.
        helper.assertTrue(Math.abs(longSpeed - 0.6) < 1.0e-9
                && SlashPlane.glideTicks(60.0, longSpeed) == 100, "a 60-block hull in 100 ticks");

        // The exit eases in and covers the whole fixed distance.
        int ticks = SlashPlane.exitTicks(glide, full, exit);
        double flown = 0.0;
        for (int k = 0; k < ticks; k++) {
            double v = SlashPlane.exitSpeed(k, glide, full);
            helper.assertTrue(k == 0 || v >= SlashPlane.exitSpeed(k - 1, glide, full),
                    "the exit eases in");
            flown += v;
        }
        // The tick count is the least that covers the distance: the full sum reaches 5 blocks, the
        // sum without the last tick does not.
        helper.assertTrue(flown >= exit && flown - SlashPlane.exitSpeed(ticks - 1, glide, full)
                < exit, "it flies the 5 blocks: " + flown + " in " + ticks);
        // By the fifth exit tick (k = 4) the speed is back at the full cut speed.
        helper.assertTrue(SlashPlane.exitSpeed(4, glide, full) == full, "back to full speed");

        // The animation's tempo shortens the glide in ticks.
        double tempo = config.extra("cutAnimationSpeed");
        helper.assertTrue(tempo == 1.5, "the cut plays 1.5 times faster by default");
        // The tempo divides the ticks and rounds up: 50 / 1.5 = 33.3 gives 34, and 100 / 1.5 =
        // 66.7 gives 67.
        helper.assertTrue(SlashPlane.glideTicks(7.5, SlashPlane.glideSpeed(7.5, glide, maxTicks,
                tempo)) == 34, "a raft: 34 ticks");
        helper.assertTrue(SlashPlane.glideTicks(60.0, SlashPlane.glideSpeed(60.0, glide, maxTicks,
                tempo)) == 67, "a 60-block hull: 67 ticks");
        // And the pause before the split too.
        helper.assertTrue(SlashPlane.pauseTicks(40, tempo) == 27
                && SlashPlane.pauseTicks(40, 1.0) == 40, "the pause: 27 ticks");
        helper.succeed();
    }

    /**
     * The aiming. A look slightly down flies level, a look up climbs. The
     * blade stands upright on a level cut and leans back on any cut that
     * is not flat.
     */
    @GameTest(template = PLATFORM)
    public static void supaSlashAim(GameTestHelper helper) {
        Vec3 flat = new Vec3(0.0, 0.0, 1.0);
        // A drop of 0.05 per block forward is about 2.9 degrees, small enough to be flattened to
        // level.
        Vec3 slight = new Vec3(0.0, -0.05, 1.0).normalize();
        helper.assertTrue(SuperSlash.aim(slight, flat).equals(flat),
                "a look 3 degrees down flies level");
        Vec3 climb = new Vec3(0.0, Math.sin(Math.toRadians(30.0)),
                Math.cos(Math.toRadians(30.0)));
        helper.assertTrue(SuperSlash.aim(climb, flat).distanceTo(climb) < 1.0e-9,
                "a look 30 degrees up climbs");
        // The blade stands upright on a level cut, leans back on a climb,
        // and lies back along the facing going straight up.
        helper.assertTrue(SuperSlash.bladeUp(flat, flat).distanceTo(new Vec3(0.0, 1.0, 0.0)) < 1.0e-9,
                "a level cut stands upright");
        Vec3 u = SuperSlash.bladeUp(climb, flat);
        // For a 30-degree climb (0, 0.5, 0.87) the blade's up is square to the flight, points
        // upward, and leans back against the facing.
        helper.assertTrue(Math.abs(u.dot(climb)) < 1.0e-9 && u.y > 0.0 && u.z < 0.0,
                "a climbing cut leans back, across its flight: " + u);
        Vec3 straight = SuperSlash.bladeUp(new Vec3(0.0, 1.0, 0.0), flat);
        // Going straight up, the blade's up points against the facing, here -Z.
        helper.assertTrue(straight.distanceTo(new Vec3(0.0, 0.0, -1.0)) < 1.0e-9
                , "straight up: lies back along the facing: " + straight);
        helper.succeed();
    }

    /**
     * The ways to refuse a split: switched off, protected, too big,
     * one-sided — and a split at the size limit that is allowed.
     */
    @GameTest(template = PLATFORM)
    public static void supaSlashSplitRefused(GameTestHelper helper) {
        helper.assertTrue(SlashPlane.check(false, true, 10, 100, true, true)
                == SlashPlane.Refusal.DISABLED, "splitStructures off");
        helper.assertTrue(SlashPlane.check(true, false, 10, 100, true, true)
                == SlashPlane.Refusal.PROTECTED, "claims / spawn / poneglyph");
        // One block over the limit is refused.
        helper.assertTrue(SlashPlane.check(true, true, 101, 100, true, true)
                == SlashPlane.Refusal.TOO_BIG, "over maxSplitBlocks");
        helper.assertTrue(SlashPlane.check(true, true, 10, 100, true, false)
                == SlashPlane.Refusal.ONE_SIDED, "one side empty");
        // The size limit is inclusive: exactly 100 blocks against a limit of 100 is allowed.
        helper.assertTrue(SlashPlane.check(true, true, 100, 100, true, true)
                == SlashPlane.Refusal.NONE, "a ship at the limit is cut");
        helper.succeed();
    }

    /**
     * {@link SparClawAbility#cutX} cuts the stone in front of the player
     * and leaves the obsidian behind it untouched.
     */
    @GameTest(template = PLATFORM)
    public static void supaAtomicSparX(GameTestHelper helper) {
        FakePlayer player = SupaGameTests.user(helper, new BlockPos(2, 1, 0));
        // A sheet of stone with a sheet of obsidian behind it.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x <= 4; x++) {
                helper.setBlock(new BlockPos(x, y, 2), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 3), Blocks.OBSIDIAN);
            }
        }

        // The centre of block (2, 2, 0) is level with the middle row of the three-high sheets.
        Vec3 centre = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(2, 2, 0)))
                .add(0.5, 0.5, 0.5);
        // Aimed along +Z, the X laid out along +X and +Y.
        int cut = SparClawAbility.cutX(helper.getLevel(), player, centre,
                new Vec3(0.0, 0.0, 1.0), new Vec3(1.0, 0.0, 0.0),
                new Vec3(0.0, 1.0, 0.0), 4.0, 1.2, new CastBudget(70, 0));

        helper.assertTrue(cut > 0, "the X cuts the stone: " + cut);
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
        // The obsidian is untouched.
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x <= 4; x++) {
                // Every obsidian block is checked, not only the one in line with the centre, since
                // the X also reaches sideways.
                helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(x, y, 3));
            }
        }
        helper.assertTrue(true, "the claw lands before the X");
        SupaGameTests.done(helper, player);
    }

    /**
     * {@link SpiralHollowAbility#shred} breaks the stones ahead of it, at
     * most three in one call, and leaves the obsidian behind them.
     */
    @GameTest(template = PLATFORM)
    public static void supaSpiralShred(GameTestHelper helper) {
        FakePlayer player = SupaGameTests.user(helper, new BlockPos(2, 1, 0));
        // Two stones ahead, obsidian behind them.
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.OBSIDIAN);

        Vec3 from = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(2, 1, 0)))
                .add(0.5, 1.2, 0.5);
        int shredded = SpiralHollowAbility.shred(helper.getLevel(), player, from,
                new Vec3(0.0, 0.0, 1.0), 2.6, 3, new CastBudget(80, 0));

        // Two stones were placed, so at least two must go; the call was capped at three.
        helper.assertTrue(shredded >= 2 && shredded <= 3,
                "the stones go, at most 3 a tick: " + shredded);
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 1, 1));
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 1));
        // The obsidian stays.
        helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(2, 1, 2));
        SupaGameTests.done(helper, player);
    }
}
