package com.dravozo.fruits.uo_uo_seiryu.gametest;

import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.body.BodyFrames;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.form.SafeLanding;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.HybridSize;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuItems;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.ability.TailWhipAbility;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuBodyPart;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Logic-only assertions for Uo Uo no Mi, Model: Seiryu: the form switches and
 * their mastery gates, the transformation delays and conditions, the hybrid's
 * size, and the serpentine body's geometry (pure maths, so it is checkable
 * without the renderer).
 *
 * <p>After each test {@link #done} cancels ability states, forgets the form
 * state and frees every fruit again, so the suite cannot leak into itself.</p>
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class SeiryuGameTests {

    private static final String PLATFORM = "platform";

    /** The fruit under test — always the registered Uo Uo no Mi. */
    private static DevilFruit seiryu() {
        return UoUoSeiryu.fruit();
    }

    /** A fruit user with the given mastery and 1000 energy, standing at rel. */
    private static FakePlayer user(GameTestHelper helper, BlockPos rel, int mastery) {
        // Each call uses a random UUID, so every test gets its own fake player and its own
        // attached data.
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "seiryu_test"));
        BlockPos at = helper.absolutePos(rel);
        // Placed at the centre of the block, facing yaw 0 and pitch 0.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        FruitRules.grantPower(player, seiryu(), false);
        PlayerFruitData d = DFAttachments.data(player);
        d.setMastery(mastery);
        d.setEnergy(1000f);
        return player;
    }

    /** Wind the players and their activity down fully, free every fruit and pass. */
    private static void done(GameTestHelper helper, FakePlayer... players) {
        for (FakePlayer p : players) {
            AbilityManager.cancelAll(p);
            AbilityManager.forget(p.getUUID());
            FormManager.forget(p);
            FruitRules.removePower(p);
        }
        // Every registered fruit is freed, including ones these tests only ate or granted in
        // passing. That way the world's fruit record starts the next test with every fruit free.
        for (DevilFruit f : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(f);
        }
        helper.succeed();
    }

    private static List<String> names(FruitForm form) {
        // The names are returned in the form's order. `List.equals` is order-sensitive, so the
        // line-up checks below also fix the order.
        return form.abilities().stream().map(fa -> fa.ability().name()).toList();
    }

    // ---------------------------------------------------------------- forms

    /**
     * The three forms and their ability line-ups: the forms must SHARE one
     * ability id per move, and the same move rides in three forms with
     * different modifiers (the hybrid's Blast Breath is still the same move as
     * the dragon's, only weaker).
     */
    @GameTest(template = PLATFORM)
    public static void formListsShareAbilityIds(GameTestHelper helper) {
        FruitForm human = seiryu().baseForm();
        FruitForm hybrid = seiryu().form("hybrid");
        FruitForm dragon = seiryu().form("dragon");

        helper.assertTrue("human".equals(human.name()) && hybrid != null && dragon != null,
                "three forms");

        helper.assertTrue(names(human).equals(List.of(
                "thunder_bagua", "blast_breath", "flame_cloud", "dragon_dash",
                "transform_hybrid", "transform_dragon")),
                "human list " + names(human));
        helper.assertTrue(names(hybrid).equals(List.of(
                "thunder_bagua", "hellfire_ray", "thunderclaw_rush",
                "draconic_cataclysm", "thunderclad_veil", "draconic_ascension",
                "draconic_thunderfall", "draconic_tail_slam", "blast_breath")),
                "hybrid list " + names(hybrid));
        helper.assertTrue(names(dragon).equals(List.of(
                "serpentine_flight", "blast_breath", "bolo_breath",
                "dragon_twister", "thunder_storm", "tail_whip", "roar",
                "transform_hybrid")),
                "dragon list " + names(dragon));

        // The same id resolves to the same ability instance in every form,
        // with the form's modifiers deciding the difference.
        var humanBreath = human.find(SeiryuAbilities.BLAST_BREATH.id());
        var dragonBreath = dragon.find(SeiryuAbilities.BLAST_BREATH.id());
        // These comparisons use `==`: the forms must hold the very same ability object, not an
        // equal copy.
        helper.assertTrue(dragonBreath != null
                && humanBreath.ability() == dragonBreath.ability()
                && humanBreath.modifiers().isDefault()
                && "dragon".equals(dragonBreath.modifiers().variant())
                && dragonBreath.modifiers().damage() > 3f,
                "Blast Breath is one move with a much stronger dragon variant");

        var humanBagua = human.find(SeiryuAbilities.THUNDER_BAGUA.id());
        var hybridBagua = hybrid.find(SeiryuAbilities.THUNDER_BAGUA.id());
        helper.assertTrue(humanBagua.ability() == hybridBagua.ability()
                && humanBagua.modifiers().isDefault()
                && "hybrid".equals(hybridBagua.modifiers().variant())
                && hybridBagua.modifiers().damage() > 2f,
                "Raimei Hakke is one move with a much stronger hybrid variant");
        var hybridBreath = hybrid.find(SeiryuAbilities.BLAST_BREATH.id());
        helper.assertTrue("hybrid".equals(hybridBreath.modifiers().variant())
                && dragonBreath.modifiers().damage() > hybridBreath.modifiers().damage(),
                "the Hybrid breathes a beam, the dragon's is still the strongest");

        // The ultimates are also compared by identity against the shared ability constants.
        helper.assertTrue(human.ultimate() == SeiryuAbilities.THUNDER_BAGUA
                && hybrid.ultimate() == SeiryuAbilities.DRACONIC_CATACLYSM
                && dragon.ultimate() == SeiryuAbilities.THUNDER_STORM,
                "per-form ultimates");
        helper.succeed();
    }

    /** The hybrid needs mastery 3, the whole dragon mastery 6. */
    @GameTest(template = PLATFORM)
    public static void formsUnlockByMastery(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 2);
        PlayerFruitData d = DFAttachments.data(player);

        helper.assertTrue(FormManager.check(player, "hybrid") == FormManager.Result.LOCKED,
                "hybrid needs mastery 3");
        d.setMastery(3);
        helper.assertTrue(FormManager.check(player, "hybrid") == FormManager.Result.SWITCHED,
                "hybrid unlocks at mastery 3");

        helper.assertTrue(FormManager.check(player, "dragon") == FormManager.Result.LOCKED,
                "dragon needs mastery 6");
        d.setMastery(6);
        FormManager.Result dragon = FormManager.check(player, "dragon");
        helper.assertTrue(dragon == FormManager.Result.SWITCHED,
                "dragon unlocks at mastery 6, was " + dragon);
        done(helper, player);
    }

    // ---------------------------------------------------------- transformation

    /**
     * The hybrid transformation takes its cast time: nothing happens on the
     * request itself, then the form is active, much bigger and immune to fall
     * damage.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 100)
    public static void hybridTransformationTakesItsCastTime(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 10);
        PlayerFruitData d = DFAttachments.data(player);
        double baseWidth = player.getAttributeValue(Attributes.SCALE);

        helper.assertTrue(FormManager.request(player, "hybrid", FormManager.Reason.PLAYER)
                == FormManager.Result.WINDUP, "the hybrid winds up");
        // An empty form name stands for human form. The request alone must not change it.
        helper.assertTrue(d.formName().isEmpty(), "still human during the wind-up");

        // After 32 ticks one explicit server tick is run for the player, so the finished wind-up
        // is applied before the form is checked.
        helper.runAfterDelay(32L, () -> {
            CoreEvents.tickServer(player, d);
            helper.assertTrue("hybrid".equals(d.formName()),
                    "hybrid after the cast time, was '" + d.formName() + "'");
            // The scale attribute must have grown by more than 0.5 over the value it had in human
            // form.
            helper.assertTrue(player.getAttributeValue(Attributes.SCALE) > baseWidth + 0.5,
                    "the hybrid is much bigger");
            // A multiplier of about zero means falls deal no damage. The 1e-6 absorbs
            // floating-point rounding.
            helper.assertTrue(player.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER) <= 1.0e-6,
                    "the hybrid takes no fall damage");
            done(helper, player);
        });
    }

    /** The dragon needs room: a low ceiling blocks the transformation, and a
     *  leaf canopy does not. */
    @GameTest(template = PLATFORM)
    public static void dragonNeedsRoom(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 10);

        // A plain stone ceiling 2 blocks above the player.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE);
            }
        }
        helper.assertTrue(FormManager.check(player, "dragon") == FormManager.Result.CONDITION,
                "no room under a 2-block ceiling");

        // The same ceiling woven of leaves: clearance restored.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.OAK_LEAVES);
            }
        }
        FormManager.Result leaves = FormManager.check(player, "dragon");
        helper.assertTrue(leaves == FormManager.Result.SWITCHED,
                "leaves do not block the dragon, was " + leaves);
        done(helper, player);
    }

    /** Switching forms keeps the health: hybrid to dragon keeps every health
     *  point, and going back to human caps the health to the human maximum. */
    @GameTest(template = PLATFORM)
    public static void switchingFormsKeepsHealth(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 10);

        // A COMMAND request switches at once, with no wind-up.
        FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);
        // The health is filled after switching, because the hybrid's maximum is higher than the
        // human one.
        player.setHealth(player.getMaxHealth());
        float hybridHealth = player.getHealth();
        helper.assertTrue(hybridHealth > 30f, "the hybrid has more health, was " + hybridHealth);

        FormManager.request(player, "dragon", FormManager.Reason.COMMAND);
        helper.assertTrue(UoUoSeiryu.isIn(player, "dragon"), "dragon now");
        // Exact float equality: the hybrid-to-dragon switch must not rescale or round the health.
        helper.assertTrue(player.getHealth() == hybridHealth,
                "hybrid -> dragon keeps every health point, was " + player.getHealth());

        FormManager.revert(player, FormManager.Reason.COMMAND);
        // Equality with the maximum after reverting means the hybrid's larger health was clamped
        // down to the human maximum.
        helper.assertTrue(player.getHealth() == player.getMaxHealth(),
                "back to human: capped to the human maximum");
        done(helper, player);
    }

    /** A second fruit still kills a Seiryu user. */
    @GameTest(template = PLATFORM)
    public static void secondFruitKillsASeiryuUser(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 1);
        FruitRules.EatOutcome outcome = FruitRules.eat(
                player, GuraGura.fruit(), new ItemStack(GuraItems.FRUIT.get()));
        helper.assertTrue(outcome == FruitRules.EatOutcome.KILLED,
                "a second fruit kills, was " + outcome);
        helper.assertTrue(new ItemStack(SeiryuItems.FRUIT.get()).getItem() != null,
                "the fruit item exists");
        done(helper, player);
    }

    /** Fruit, form and mastery survive the codec round trip (the form persists!). */
    @GameTest(template = PLATFORM)
    public static void formSurvivesSerialization(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 10);
        PlayerFruitData d = DFAttachments.data(player);
        FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);

        // `getOrThrow` makes an encode or parse error fail the test, instead of leaving an empty
        // result.
        Tag tag = PlayerFruitData.CODEC.encodeStart(NbtOps.INSTANCE, d).getOrThrow();
        PlayerFruitData back = PlayerFruitData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();

        helper.assertTrue(UoUoSeiryu.ID.equals(back.fruitId())
                && "hybrid".equals(back.formName())
                && back.mastery() == 10,
                "fruit, form and mastery survive: " + tag);
        done(helper, player);
    }

    // --------------------------------------------------------------- attacks

    /** A user at (2, 2, 0) facing +z (south), towards the mobs the attack
     *  tests place. */
    private static FakePlayer facingSouth(GameTestHelper helper, int mastery) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 0), mastery);
        BlockPos at = helper.absolutePos(new BlockPos(2, 2, 0));
        // Yaw 0 faces +Z, so the mobs placed at larger z are straight ahead.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        return player;
    }

    /** Raimei Hakke strikes the mob standing in front, after its wind-up. */
    @GameTest(template = PLATFORM, timeoutTicks = 60)
    public static void thunderBaguaStrikesAhead(GameTestHelper helper) {
        FakePlayer player = facingSouth(helper, 1);
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 2));
        float hpBefore = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.THUNDER_BAGUA)
                == CastResult.SUCCESS, "Thunder Bagua casts");

        // Waits the configured wind-up, plus 3 ticks of margin for the blow to land.
        helper.runAfterDelay((long) SeiryuAbilities.THUNDER_BAGUA.config().extra("windupTicks") + 3L, () -> {
            helper.assertTrue(husk.getHealth() < hpBefore,
                    "the lightning blow hits the mob in front");
            // The knockback counts either as horizontal velocity left on the mob, or as the mob
            // already pushed past the middle of its block.
            helper.assertTrue(husk.getDeltaMovement().horizontalDistanceSqr() > 0
                    || husk.getZ() > helper.absolutePos(new BlockPos(2, 2, 2)).getZ() + 0.5,
                    "and knocks it back");
            done(helper, player);
        });
    }

    /** Blast Breath hurts and ignites what is in front of the face. */
    @GameTest(template = PLATFORM)
    public static void blastBreathBurnsTarget(GameTestHelper helper) {
        FakePlayer player = facingSouth(helper, 1);
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 3));
        float hpBefore = husk.getHealth();

        // The breath is a charged move: the press starts the charge, and an immediate release
        // still fires it.
        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.BLAST_BREATH)
                == CastResult.CHARGING, "the breath charges");
        helper.assertTrue(AbilityManager.release(player, SeiryuAbilities.BLAST_BREATH)
                == CastResult.SUCCESS, "a quick tap still fires");
        helper.assertTrue(husk.getHealth() < hpBefore && husk.isOnFire(),
                "the fire hurts and ignites the target");
        done(helper, player);
    }

    /** Flame Cloud Strike ignites whatever the cloud touches. */
    @GameTest(template = PLATFORM)
    public static void flameCloudIgnitesWhatItTouches(GameTestHelper helper) {
        FakePlayer player = facingSouth(helper, 1);
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 1));

        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.FLAME_CLOUD)
                == CastResult.SUCCESS, "Flame Cloud Strike casts");
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(husk.isOnFire(),
                    "the burning cloud ignites the mob it touches");
            done(helper, player);
        });
    }

    // --------------------------------------------------------------- hybrid

    /**
     * A transformed hybrid at the given position/pitch — the transformation
     * command switches instantly, so the cast wind-up is not in these tests'
     * way.
     */
    private static FakePlayer hybrid(GameTestHelper helper, BlockPos rel, float pitch) {
        FakePlayer player = user(helper, rel, 10);
        FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);
        BlockPos at = helper.absolutePos(rel);
        // Moved after the form request so the chosen pitch is what the player ends up with.
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, pitch);
        return player;
    }

    /**
     * Under a low ceiling the hybrid shrinks — but never below human size —
     * and grows back once the ceiling is gone; leaving the form takes its size
     * modifier along.
     */
    @GameTest(template = PLATFORM)
    public static void hybridShrinksUnderALowCeiling(GameTestHelper helper) {
        FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2), 0f);
        double full = player.getAttributeValue(Attributes.SCALE);

        // A 5x5 stone ceiling three blocks above the feet: the full-size
        // hybrid no longer fits.
        for (int x = 0; x < 5; x++) {
            // The ceiling at y = 5 leaves three free blocks (y = 2, 3, 4) above the feet.
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        // The size is ticked directly instead of waiting for the server. 20 calls give the shrink
        // time to settle.
        for (int i = 0; i < 20; i++) {
            HybridSize.tick(player);
        }
        double shrunk = player.getAttributeValue(Attributes.SCALE);
        // At least 1 means never smaller than human scale.
        helper.assertTrue(shrunk < full - 0.01 && shrunk >= 1f,
                "shrinks but stays at least human-sized, was " + shrunk + " of " + full);
        helper.assertTrue(HybridSize.fits(player, shrunk), "and fits under the ceiling");

        // Remove the ceiling: it grows all the way back.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 5, z), Blocks.AIR);
            }
        }
        // Twice as many ticks as the shrink, for growing all the way back.
        for (int i = 0; i < 40; i++) {
            HybridSize.tick(player);
        }
        helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.SCALE) - full) < 1.0e-6,
                "grows back to full size outside");

        // Back to human form: the size modifier is gone entirely.
        FormManager.revert(player, FormManager.Reason.COMMAND);
        // One more tick after reverting, so the size logic can drop its modifier.
        HybridSize.tick(player);
        helper.assertTrue(player.getAttribute(Attributes.SCALE).getModifier(HybridSize.MODIFIER)
                == null, "no size modifier outside the Hybrid");
        done(helper, player);
    }

    /**
     * Draconic Cataclysm: the grounded hybrid leaps, then smashes down,
     * hurting a mob beside it and throwing it up — and the leap causes no fall
     * damage.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80)
    public static void cataclysmSmashesEverythingAround(GameTestHelper helper) {
        FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2), 0f);
        // Set by hand because the test relies on the hybrid standing on the ground when it casts.
        player.setOnGround(true);
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(4, 2, 2));
        float hpBefore = husk.getHealth();

        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.DRACONIC_CATACLYSM)
                == CastResult.SUCCESS, "Draconic Cataclysm casts in Hybrid form");
        // By tick 10 the leap must be moving up faster than 0.5 blocks per tick.
        helper.runAfterDelay(10L, () -> helper.assertTrue(
                player.getDeltaMovement().y > 0.5, "the user leaps"));
        helper.runAfterDelay(34L, () -> {
            helper.assertTrue(husk.getHealth() < hpBefore,
                    "the smash hits the mob beside the user");
            // Being thrown up counts either as upward velocity or as a height above where the mob
            // spawned.
            helper.assertTrue(husk.getDeltaMovement().y > 0.0
                    || husk.getY() > helper.absolutePos(new BlockPos(4, 2, 2)).getY(),
                    "and throws it up");
            // Exactly zero means the fall distance was reset and never built up.
            helper.assertTrue(player.fallDistance == 0f, "the leap causes no fall damage");
            done(helper, player);
        });
    }

    // ------------------------------------------------------------- the body

    /**
     * The serpentine body obeys the head's position history: after the head
     * goes somewhere, the tail tip trails the whole length behind, straight
     * back down the path — and never rolls about its own axis.
     */
    @GameTest(template = PLATFORM)
    public static void serpentBodyFollowsTheHeadsPath(GameTestHelper helper) {
        SerpentBody body = new SerpentBody(60f, 1.3f);
        body.reset(0, 100, 0, 0f, true);
        // 80 blocks of steady travel south.
        for (int t = 1; t <= 160; t++) {
            body.tick(0, 100, t * 0.5, 0f, true);
        }
        BodyFrames f = new BodyFrames(64);
        body.sample(f, 64, 1f);

        // The head moved 0.5 blocks per tick for 160 ticks: 160 × 0.5 = 80.
        double anchorZ = 80.0;
        double tailZ = f.z[f.count - 1];
        // The tail tip should sit a neck plus a full body length behind the head. The 2.5-block
        // tolerance allows for the wave and the sampling.
        double expected = anchorZ - body.neck - body.length;
        helper.assertTrue(Math.abs(tailZ - expected) < 2.5,
                "the tail tip trails the whole length behind, z " + tailZ
                        + " vs " + expected);

        for (int i = 0; i < f.count; i++) {
            // The x bound of 2.6 leaves room for the sideways wave. The height must stay near the
            // path's y plus the anchor height.
            helper.assertTrue(Math.abs(f.x[i]) < 2.6
                            && Math.abs(f.y[i] - (100f + body.anchorHeight)) < 2.0,
                    "the body stays on the path (with its wave), section " + i
                            + " at " + f.x[i] + ", " + f.y[i]);
            // Orthonormal derived frame at every section.
            float tl = f.tx[i] * f.tx[i] + f.ty[i] * f.ty[i] + f.tz[i] * f.tz[i];
            float ul = f.ux[i] * f.ux[i] + f.uy[i] * f.uy[i] + f.uz[i] * f.uz[i];
            float dot = f.tx[i] * f.ux[i] + f.ty[i] * f.uy[i] + f.tz[i] * f.uz[i];
            helper.assertTrue(Math.abs(tl - 1f) < 1e-3 && Math.abs(ul - 1f) < 1e-3
                            && Math.abs(dot) < 1e-3,
                    "orthonormal frame at " + i);
            // No roll: the side vector stays level and the up vector points up.
            helper.assertTrue(Math.abs(f.sy[i]) < 1e-3 && f.uy[i] > 0f,
                    "the body never rolls about its axis, section " + i);
            // Sections are evenly spread along the path.
            if (i > 0) {
                double step = Math.sqrt(Math.pow(f.x[i] - f.x[i - 1], 2)
                        + Math.pow(f.y[i] - f.y[i - 1], 2)
                        + Math.pow(f.z[i] - f.z[i - 1], 2));
                // Neighbouring sections must be neither bunched up nor stretched apart.
                helper.assertTrue(step > 0.5 && step < 1.4,
                        "sections evenly spread, step " + step + " at " + i);
            }
        }
        helper.succeed();
    }

    /**
     * Like a slithering dragon, the body coils on the ground when it stops:
     * after the resting period the coil factor saturates and the sections lie
     * around the head instead of heading south.
     */
    @GameTest(template = PLATFORM)
    public static void serpentBodyCoilsAtRest(GameTestHelper helper) {
        SerpentBody body = new SerpentBody(60f, 1.3f);
        body.reset(0, 100, 0, 0f, false);
        for (int t = 1; t <= 120; t++) {
            // 120 ticks at 0.5 blocks each makes 60 blocks, so the head ends at z = 60.
            body.tick(0, 100, t * 0.5, 0f, false);   // walk 60 blocks south
        }
        // The coil must be exactly zero while moving, not just small.
        helper.assertTrue(body.coil(1f) == 0f, "uncoiled while moving");
        for (int t = 0; t < 120; t++) {
            // 120 ticks is 6 seconds at 20 ticks per second, long enough for the coil factor to
            // saturate.
            body.tick(0, 100, 60, 0f, false);        // stand still 6 seconds
        }
        helper.assertTrue(body.coil(1f) >= 1f, "coiled after resting, was " + body.coil(1f));

        BodyFrames f = new BodyFrames(48);
        body.sample(f, 48, 1f);
        for (int i = 0; i < f.count; i++) {
            double dx = f.x[i];
            // The distance is measured from the resting head at (0, 60).
            double dz = f.z[i] - 60.0;
            helper.assertTrue(Math.sqrt(dx * dx + dz * dz) < 16.0,
                    "the coil lies around the head, section " + i);
            // Coiled sections lie between the ground at y = 100 and one body thickness above it,
            // with 0.3 of slack.
            helper.assertTrue(f.y[i] >= 100.0 && f.y[i] <= 100f + body.thickness + 0.3,
                    "a slithering dragon coils on the ground, section " + i
                            + " at " + f.y[i]);
        }
        helper.succeed();
    }

    /**
     * The dragon form's hitboxes are real entities: entering the form creates
     * the shell, every configured part is placed as thick as the body, and
     * leaving the form removes it again.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void dragonBodyShellFollowsTheDragon(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 2, 2), 10);
        FormManager.request(player, "dragon", FormManager.Reason.COMMAND);
        DragonShells.tick(player);

        SeiryuDragonEntity shell = DragonShells.get(player);
        helper.assertTrue(shell != null, "entering the dragon form creates the body shell");
        helper.assertTrue(FormFlags.has(player, 2),
                "the dragon flies by default");

        // Placing the parts happens on the shell's own tick.
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(!shell.isRemoved() && shell.body() != null, "the shell keeps a body");
            int active = 0;
            for (var part : shell.getParts()) {
                if (((SeiryuBodyPart) part).active()) {
                    active++;
                }
            }
            helper.assertTrue(active == shell.partCount(),
                    "every configured hitbox is placed, was " + active);
            helper.assertTrue(shell.getParts()[0].getBoundingBox().getSize() > 1.0,
                    "body hitboxes are as thick as the body");

            // Reverting happens here. The removal is only checked three ticks later, once the
            // shell has had a chance to react.
            FormManager.revert(player, FormManager.Reason.COMMAND);
        });
        helper.runAfterDelay(6, () -> {
            helper.assertTrue(shell.isRemoved(), "leaving the dragon form removes the shell");
            // A further tick after the revert must not bring a shell back.
            DragonShells.tick(player);
            helper.assertTrue(DragonShells.get(player) == null,
                    "and no new one is made");
            done(helper, player);
        });
    }

    /**
     * The hitboxes are real parts: damage something else deals to a body part
     * arrives on the owner instead, while the owner cannot hurt its own body.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80)
    public static void hitsOnTheBodyHurtTheOwnerOnly(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "seiryu_dragon_test")) {
            @Override
            public boolean isInvulnerableTo(DamageSource source) {
                // Unlike a plain fake player this one takes damage, so the
                // transfer to the owner can be measured.
                return false;
            }
        };
        BlockPos at = helper.absolutePos(new BlockPos(2, 2, 2));
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        FruitRules.grantPower(player, seiryu(), false);
        PlayerFruitData d = DFAttachments.data(player);
        d.setMastery(10);
        d.setEnergy(1000f);
        FormManager.request(player, "dragon", FormManager.Reason.COMMAND);
        DragonShells.tick(player);

        // A one-element array, because the per-tick lambda cannot reassign a local variable. It
        // also stops the check from running again on later ticks.
        boolean[] checked = {false};
        helper.onEachTick(() -> {
            SeiryuDragonEntity body = DragonShells.get(player);
            // Runs only once, on the first tick where part index 3 has been placed by the shell's
            // own tick. Parts only get a position on that tick, so testing earlier would hit an
            // unplaced hitbox.
            if (!checked[0] && body != null && ((SeiryuBodyPart) body.getParts()[3]).active()) {
                checked[0] = true;
                SeiryuDragonEntity shell = DragonShells.get(player);
                SeiryuBodyPart part = (SeiryuBodyPart) shell.getParts()[3];

                // Clears the invulnerability window so the 6-point hit is not swallowed by damage
                // cooldown. Without this the owner's health could stay the same, and the transfer
                // would look broken.
                player.invulnerableTime = 0;
                float before = player.getHealth();
                // Something else hits the body: the owner takes the blow.
                helper.assertTrue(part.hurt(player.damageSources().fellOutOfWorld(), 6f),
                        "something else can hit the body");
                helper.assertTrue(player.getHealth() < before, "and the owner takes the damage");

                // The owner cannot hit its own body back.
                player.invulnerableTime = 0;
                float after = player.getHealth();
                helper.assertFalse(part.hurt(player.damageSources().playerAttack(player), 6f),
                        "the owner cannot hit its own body");
                helper.assertTrue(player.getHealth() == after, "and is not hurt by trying");

                FormManager.revert(player, FormManager.Reason.COMMAND);
                DragonShells.forget(player.getUUID());
                done(helper, player);
            }
        });
        // Fails the test if no tick ever found part 3 placed within 60 ticks. That is still inside
        // the 80-tick timeout.
        helper.runAfterDelay(60, () -> helper.assertTrue(checked[0], "the dragon has a body in place"));
    }

    /** The fruit itself: a Mythical Zoan is a legendary casket fruit. */
    @GameTest(template = PLATFORM)
    public static void seiryuIsALegendaryCasketFruit(GameTestHelper helper) {
        DevilFruit fruit = seiryu();
        helper.assertTrue(fruit.defaultGachaTier() == GachaTier.LEGENDARY,
                "a Mythical Zoan is legendary");
        helper.assertTrue(fruit.config().lootWeight() > 0,
                "and a casket does roll it (weight in its tier)");
        helper.succeed();
    }

    // ============================================================ the dragon

    /** A dragon user standing at rel, dragon form active (slithering if asked),
     *  one shell ticked. */
    private static FakePlayer dragon(GameTestHelper helper, BlockPos rel, boolean slither) {
        FakePlayer player = user(helper, rel, 10);
        FormManager.request(player, "dragon", FormManager.Reason.COMMAND);
        if (slither) {
            FormFlags.set(player, DragonShells.SLITHER, true);
        }
        DragonShells.tick(player);
        return player;
    }

    /** A mob standing at rel with enough health to survive the hits. */
    private static Mob dummy(GameTestHelper helper, BlockPos rel) {
        Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, rel);
        // The maximum is raised before the health is set, because health is clamped to the current
        // maximum.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0);
        husk.setHealth(500f);
        return husk;
    }

    /** Cleanup for dragon tests: the given mobs, the shell and the user. */
    private static void doneDragon(GameTestHelper helper, FakePlayer player, Entity... mobs) {
        // Mobs are discarded before the shell is forgotten and the player is wound down.
        for (Entity mob : mobs) {
            mob.discard();
        }
        DragonShells.forget(player.getUUID());
        done(helper, player);
    }

    /**
     * The tail sweep swings the TAIL, not the body: the tip travels round to
     * the head's right and past the pivot section while the front of the body
     * stays where it was — and once the action ends the tail is back behind,
     * trailing the path.
     */
    @GameTest(template = PLATFORM)
    public static void tailSweepSwingsTheTailRound(GameTestHelper helper) {
        SerpentBody body = new SerpentBody(60f, 1.3f);
        body.reset(0, 100, 0, 0f, true);
        for (int t = 1; t <= 160; t++) {
            body.tick(0, 100, t * 0.5, 0f, true);
        }
        // Heading +Z (south): the head's right is -X.
        double[] front = new double[3];
        double[] tip = new double[3];
        double[] pivot = new double[3];
        // The front reference point is 20% down the body past the neck. The tip point is 98% down,
        // almost the end.
        double dFront = body.neck + body.length * 0.2;
        double dTip = body.neck + body.length * 0.98;
        body.point(dFront, 1f, front);
        double frontX = front[0];
        double frontZ = front[2];

        body.sweep(26, 1f);
        // Let the sweep run for a while.
        for (int t = 0; t < 10; t++) {
            // The head stays at z = 80, where the earlier travel left it, so all movement comes
            // from the sweep.
            body.tick(0, 100, 80, 0f, true);
        }
        body.point(body.neck + body.length * 0.35f, 0f, pivot);
        body.point(dTip, 0f, tip);
        // Heading +Z, the head's right is −X. So the tip must lie more than 12 blocks to the −X
        // side of the pivot.
        helper.assertTrue(tip[0] < pivot[0] - 12.0,
                "the tail swung to the head's right, tip x " + tip[0] + ", pivot x " + pivot[0]);
        helper.assertTrue(tip[2] > pivot[2] + 15.0,
                "and round past the pivot, tip z " + tip[2] + ", pivot z " + pivot[2]);
        body.point(dFront, 0f, front);
        // The front section may drift at most 2.5 blocks in x and z while the tail swings.
        helper.assertTrue(Math.abs(front[0] - frontX) < 2.5 && Math.abs(front[2] - frontZ) < 2.5,
                "the front of the body stays where it was");

        // The action ends: the tail comes back behind, trailing the path.
        for (int t = 0; t < 20; t++) {
            // 20 more ticks, 30 in total after `sweep`, for the action to run out.
            body.tick(0, 100, 80, 0f, true);
        }
        helper.assertTrue(body.action() == 0, "the sweep ends");
        body.point(dTip, 1f, tip);
        // Back behind means the tip lies more than 25 blocks south of where the pivot was during
        // the sweep.
        helper.assertTrue(tip[2] < pivot[2] - 25.0, "with the tail back behind, tip z " + tip[2]);
        helper.succeed();
    }

    /**
     * The TAIL WHIP really hits what its tail sweeps through: a mob placed on
     * the sweep's path is hurt and flung.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_dragon_tail_whip")
    public static void tailWhipHitsWhatTheTailSweepsThrough(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 2), true);
        helper.runAfterDelay(2L, () -> {
            SeiryuDragonEntity shell = DragonShells.get(player);
            helper.assertTrue(shell != null && shell.body() != null, "the dragon has a body");
            SerpentBody body = shell.body();
            double[] pivot = new double[3];
            double[] tip = new double[3];
            body.point(body.neck + body.length * 0.35f, 1f, pivot);
            body.point(body.neck + body.length * 0.9, 1f, tip);

            // A spot on the sweep's path: the tail direction rotated 50 degrees
            // about the pivot, on the side that lies to the head's right.
            Vec3 at = null;
            // Tries the +50° rotation first, then −50°, and keeps the one that lands on the head's
            // right. The loop stops as soon as `at` is set. Example: with the tail straight behind
            // (vx = 0, vz = −30), side +1 gives cos ≈ 0.643 and sin ≈ 0.766. The spot lands at x =
            // pivot − 23.0 and z = pivot − 19.3, which is on the −X side, the right.
            for (int side = 1; side >= -1 && at == null; side -= 2) {
                double a = Math.toRadians(50.0) * side;
                double c = Math.cos(a);
                double s = Math.sin(a);
                double vx = tip[0] - pivot[0];
                double vz = tip[2] - pivot[2];
                // This is a rotation of the pivot-to-tip vector in the x/z plane. The mob's height
                // is set one block below the tip.
                Vec3 spot = new Vec3(pivot[0] + vx * c + vz * s, tip[1] - 1.0,
                        pivot[2] - vx * s + vz * c);
                // The spot counts as right of the head when its x is not greater than the
                // player's, because heading +Z puts the right at −X.
                boolean right = player.getX() - spot.x >= 0;
                if (right == (side > 0)) {
                    at = spot;
                }
            }
            helper.assertTrue(at != null, "a spot on the tail's path");
            Mob husk = dummy(helper, new BlockPos(0, 2, 0));
            // Without gravity the mob stays at the computed spot until the tail reaches it,
            // instead of dropping off the path.
            husk.setNoGravity(true);
            husk.moveTo(at.x, at.y, at.z, 0, 0);
            // An effectively final copy of `at`, so the delayed lambda can compare the mob's final
            // position against it.
            Vec3 placed = at;
            float hp = husk.getHealth();

            CastResult cast = AbilityManager.press(player, SeiryuAbilities.TAIL_WHIP);
            // The first press of the whip opens a combo, so COMBO_STEP rather than SUCCESS is
            // expected here.
            helper.assertTrue(cast == CastResult.COMBO_STEP, "the tail whip casts: " + cast);
            helper.runAfterDelay(14L, () -> {
                helper.assertTrue(husk.getHealth() < hp, "the sweeping tail hits the mob on its path");
                helper.assertTrue(husk.position().distanceTo(placed) > 0.5
                                || husk.getDeltaMovement().horizontalDistance() > 0.3,
                        "and flings it");
                doneDragon(helper, player, husk);
            });
        });
    }

    /**
     * The second press is a COIL-CRUSH: pressing again after the whip wraps
     * the body around the victim — held, squeezed, then let go.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 140, batch = "seiryu_dragon_coil_crush")
    public static void coilCrushHoldsAndSqueezesItsVictim(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 1), true);
        Mob husk = dummy(helper, new BlockPos(2, 2, 4));

        helper.runAfterDelay(2L, () -> {
            CastResult whip = AbilityManager.press(player, SeiryuAbilities.TAIL_WHIP);
            helper.assertTrue(whip == CastResult.COMBO_STEP, "the whip: " + whip);
            // The follow-up press right after the whip: the coil crush.
            CastResult crush = AbilityManager.press(player, SeiryuAbilities.TAIL_WHIP);
            helper.assertTrue(crush == CastResult.SUCCESS, "then the coil crush: " + crush);
        });
        // The health at tick 22, to measure the squeeze against.
        float[] hp = new float[1];
        // The baseline is taken after the whip's own hit has landed. The later check then measures
        // only the squeeze.
        helper.runAfterDelay(22L, () -> hp[0] = husk.getHealth());
        helper.runAfterDelay(46L, () -> {
            helper.assertTrue(TailWhipAbility.isHeld(husk), "the victim is held in the coil");
            SeiryuDragonEntity shell = DragonShells.get(player);
            helper.assertTrue(shell != null && shell.body().action() == 2,
                    "the body is wrapped around it");
            helper.assertTrue(husk.getHealth() < hp[0], "and squeezes it");
        });
        helper.runAfterDelay(86L, () -> {
            helper.assertFalse(TailWhipAbility.isHeld(husk), "and lets it go in the end");
            doneDragon(helper, player, husk);
        });
    }

    /**
     * The ROAR throws AND stuns — the mob in front takes a slowing and
     * weakening stun, the damage, and the blow-back (a pushed-up one, so the
     * highest point seen shows it rise even on the ground).
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40, batch = "seiryu_dragon_roar")
    public static void roarBlowsBackAndStuns(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 1), true);
        Mob husk = dummy(helper, new BlockPos(2, 2, 4));
        float hp = husk.getHealth();
        double baseY = husk.getY();
        double[] maxY = {baseY};
        // The highest point is tracked every tick, because the mob may have fallen back by the
        // time of the check.
        helper.onEachTick(() -> maxY[0] = Math.max(maxY[0], husk.getY()));

        CastResult roar = AbilityManager.press(player, SeiryuAbilities.ROAR);
        helper.assertTrue(roar == CastResult.SUCCESS, "the roar: " + roar);
        helper.runAfterDelay(9L, () -> {
            helper.assertTrue(husk.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                            && husk.hasEffect(MobEffects.WEAKNESS),
                    "stuns the mob in front");
            helper.assertTrue(husk.getHealth() < hp, "hurts it");
            helper.assertTrue(maxY[0] > baseY + 0.5, "and blows it away, rose " + (maxY[0] - baseY));
            doneDragon(helper, player, husk);
        });
    }

    /**
     * The storm's lightning strikes what is under the cloud, never the dragon
     * itself.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "seiryu_dragon_storm")
    public static void thunderStormStrikesEnemiesUnderTheCloud(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 1), true);
        Mob husk = dummy(helper, new BlockPos(2, 2, 4));
        float hp = husk.getHealth();

        CastResult storm = AbilityManager.press(player, SeiryuAbilities.THUNDER_STORM);
        helper.assertTrue(storm == CastResult.SUCCESS, "the storm is called: " + storm);
        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(husk.getHealth() < hp, "lightning from the cloud strikes the mob under it");
            helper.assertTrue(UoUoSeiryu.isIn(player, "dragon"), "the dragon itself is never struck down");
            doneDragon(helper, player, husk);
        });
    }

    /**
     * The Dragon's Twister channels: the vortex lifts and batters the mob
     * beside it while the body spirals with it. Released early, the spin ends.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_dragon_twister")
    public static void dragonTwisterPullsInAndLifts(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 2), false);
        // Airborne, five blocks up.
        player.setPos(player.getX(), player.getY() + 5.0, player.getZ());
        Mob husk = dummy(helper, new BlockPos(0, 2, 2));
        float hp = husk.getHealth();
        double baseY = husk.getY();

        // The channel only advances while the player's server tick runs, so the test drives it
        // every tick.
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));
        CastResult twister = AbilityManager.press(player, SeiryuAbilities.DRAGON_TWISTER);
        helper.assertTrue(twister == CastResult.CHANNELLING, "the twister spins up: " + twister);
        helper.assertTrue(FormFlags.has(player, DragonShells.TWISTING), "the body winds into its spiral");
        helper.runAfterDelay(14L, () -> {
            helper.assertTrue(husk.getY() > baseY + 0.3, "the vortex lifts the mob, y " + husk.getY()
                    + " from " + baseY);
            helper.assertTrue(husk.getHealth() < hp, "and batters it");
            SeiryuDragonEntity shell = DragonShells.get(player);
            helper.assertTrue(shell != null && shell.body().twist(1f) > 0.5f, "the body spins with it");
            AbilityManager.release(player, SeiryuAbilities.DRAGON_TWISTER);
            // Checked right after release, with no wait: letting go must clear the flag at once.
            helper.assertFalse(FormFlags.has(player, DragonShells.TWISTING), "letting go ends the spin");
        });
        // Cleanup runs a few ticks after the release check, in a callback of its own.
        helper.runAfterDelay(18L, () -> doneDragon(helper, player, husk));
    }

    /**
     * The Bolo Breath: charged and released, it is spat into the sky, and a
     * while later meteors rain down on the aimed area, hurting and igniting
     * the mob there.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 160, batch = "seiryu_dragon_meteors")
    public static void meteorBarrageRainsOnTheAimedArea(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 1), true);
        // A positive pitch looks down. The aimed area is then the ground just ahead, where the mob
        // stands.
        player.setXRot(35f);   // looking down at the area ahead
        Mob husk = dummy(helper, new BlockPos(2, 2, 3));   // in front, under it
        float hp = husk.getHealth();
        // Pin the player's random seed so the result does not depend on what
        // ran before.
        player.getRandom().setSeed(20261009L);

        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.BOLO_BREATH)
                == CastResult.CHARGING, "the barrage charges");
        // Turn mob griefing off so the meteors break no blocks; restore puts
        // the old value back.
        var griefing = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean before = griefing.get();
        griefing.set(false, helper.getLevel().getServer());
        Runnable restore = () -> griefing.set(before, helper.getLevel().getServer());
        // Tick the player every game tick so the charge fills, then release it.
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));
        helper.runAfterDelay(24L, () -> {
            var fired = AbilityManager.release(player, SeiryuAbilities.BOLO_BREATH);
            // A failing assertion ends the test, and the later callbacks that restore mob griefing
            // never run. So the old value is put back first whenever this check is about to fail.
            if (fired != CastResult.SUCCESS) {
                restore.run();
            }
            helper.assertTrue(fired == CastResult.SUCCESS,
                    "and is spat into the sky on release: " + fired);
        });
        helper.runAfterDelay(36L, () -> {
            // The first meteors take a moment to fall.
            if (husk.getHealth() != hp) {
                restore.run();
            }
            helper.assertTrue(husk.getHealth() == hp, "the meteors take a moment to fall");
        });
        helper.runAfterDelay(120L, () -> {
            // Restored unconditionally here, since this is the last callback that touches the game
            // rule.
            restore.run();
            helper.assertTrue(husk.getHealth() < hp && husk.isOnFire(), "then they rain down on the mob"
                    + " in the aimed area (health " + husk.getHealth() + " of " + hp + ", burning "
                    + husk.isOnFire() + ", at " + husk.blockPosition() + ")");
            doneDragon(helper, player, husk);
        });
    }

    /**
     * The dragon form is not free — its energy is traded against TIME, not
     * techniques. Attacks cost nothing extra, but every second in the form
     * drains a sixtieth of the bar, in creative too.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_dragon_time")
    public static void theDragonIsLimitedByTimeNotByTechniques(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 2), true);
        PlayerFruitData d = DFAttachments.data(player);
        // The drain is measured from a bar filled to the maximum that the mastery allows.
        int max = Mastery.maxEnergy(d);
        d.setEnergy(max);

        // Attacks cost nothing in this form.
        CastResult roar = AbilityManager.press(player, SeiryuAbilities.ROAR);
        helper.assertTrue(roar == CastResult.SUCCESS, "a technique casts: " + roar);
        // Exact equality: casting a technique in this form must take no energy at all.
        helper.assertTrue(d.energy() == max, "for free: " + d.energy() + " of " + max);

        // Time is the bill: a flat rate per second.
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));
        helper.runAfterDelay(20L, () -> {
            float spent = max - d.energy();
            // 20 ticks make one second, which should cost a sixtieth of the maximum, within 15%.
            // For a 1200 bar that is 20 energy, with a window of 17 to 23.
            helper.assertTrue(Math.abs(spent - max / 60f) < max / 60f * 0.15f,
                    "the form spends a sixtieth of the bar a second: " + spent);
            player.setGameMode(GameType.CREATIVE);
            // The creative-mode drain is measured from this point, over the next second.
            float before = d.energy();
            helper.runAfterDelay(20L, () -> {
                float creative = before - d.energy();
                helper.assertTrue(Math.abs(creative - max / 60f) < max / 60f * 0.15f,
                        "the clock runs in creative too: " + creative);
                // Set back to survival before cleanup so the game mode does not carry over.
                player.setGameMode(GameType.SURVIVAL);
                doneDragon(helper, player);
            });
        });
    }

    /**
     * An area hit at a body part reaches the dragon itself, never the parts —
     * while the dragon's OWN blasts still never reach it through its body.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 30, batch = "seiryu_dragon_forwarding")
    public static void areaHitsOnTheBodyReachTheDragon(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 2), true);
        FakePlayer other = FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), "seiryu_rival"));

        helper.runAfterDelay(3L, () -> {
            SeiryuDragonEntity shell = DragonShells.get(player);
            helper.assertTrue(shell != null, "the dragon has a body");
            // The placed part farthest from the player.
            PartEntity<?> part = null;
            // Picks the placed part farthest from the player, so the blast centre is well away
            // from the player's own hitbox.
            for (var e : shell.getParts()) {
                if (((SeiryuBodyPart) e).active()
                        && (part == null || e.distanceToSqr(player) > part.distanceToSqr(player))) {
                    part = e;
                }
            }
            net.minecraft.world.phys.Vec3 at = part.getBoundingBox().getCenter();
            helper.assertTrue(at.distanceTo(player.getBoundingBox().getCenter()) > 3.0,
                    "a part away from the head");

            java.util.List<net.minecraft.world.entity.Entity> hits =
                    Targeting.inRadius(helper.getLevel(), at, 1.5, e -> e != other);
            helper.assertTrue(hits.contains(player), "a blast at the body reaches the dragon itself");
            helper.assertTrue(hits.stream().noneMatch(
                            e -> e instanceof net.neoforged.neoforge.entity.PartEntity<?>
                                    || e instanceof SeiryuDragonEntity),
                    "never its parts");

            // The dragon's own blast, filtered by canHurt, skips the dragon.
            helper.assertFalse(Targeting.inRadius(helper.getLevel(), at, 1.5,
                            e -> Targeting.canHurt(player, e)).contains(player),
                    "the dragon's own blasts never reach it through its body");
            doneDragon(helper, player);
        });
    }

    /** The other edge of the time bill: an empty bar ENDS the form — the dragon
     *  reverts and the fall from on high is softened. */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_dragon_drain")
    public static void theDragonRevertsWhenItsEnergyRunsOut(GameTestHelper helper) {
        FakePlayer player = dragon(helper, new BlockPos(2, 2, 2), false);
        // Airborne, so the revert leaves the player falling.
        player.setPos(player.getX(), player.getY() + 4.0, player.getZ());
        PlayerFruitData d = DFAttachments.data(player);
        // A tiny reserve, so the flat time drain empties the bar within the 20 ticks before the
        // check.
        d.setEnergy(1.5f);
        // Tick the player every game tick so the form drains, as long as it
        // still has the fruit.
        helper.onEachTick(() -> {
            // `done` removes the power at the end. The guard keeps this per-tick hook, which stays
            // registered, from ticking a player that no longer has a fruit.
            if (d.fruitId() != null) {
                CoreEvents.tickServer(player, d);
            }
        });

        helper.runAfterDelay(20L, () -> {
            helper.assertFalse(UoUoSeiryu.isIn(player, "dragon"),
                    "the dragon form drains its energy and ends with it");
            helper.assertTrue(SafeLanding.isActive(player), "the fall from the sky is softened");
        });
        helper.runAfterDelay(24L, () -> {
            helper.assertTrue(DragonShells.get(player) == null, "and the body is gone");
            // The safe-landing state is dropped by hand, since the regular cleanup does not touch
            // it.
            SafeLanding.forget(player.getUUID());
            doneDragon(helper, player);
        });
    }
}
