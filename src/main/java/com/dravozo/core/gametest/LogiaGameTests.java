package com.dravozo.core.gametest;

import com.dravozo.DravoZo;
import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gametest.fixture.DebugLogia;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.HitRule;
import com.dravozo.core.logia.LogiaDamage;
import com.dravozo.core.logia.LogiaDash;
import com.dravozo.core.logia.LogiaInteractionRegistry;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaMovement;
import com.dravozo.core.logia.LogiaReform;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFMobEffects;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * LogiaGameTests: live tests for the Logia body.
 *
 * <p>The body is driven through the manager, damage and tick entry points in
 * a real level, so float physics, collision walls, projectile impact and the
 * wall rule of a dash are checked in the real dimension.</p>
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class LogiaGameTests {

    /**
     * With template prefixing turned off, every test loads this one structure by this name rather
     * than a per-class name.
     */
    private static final String PLATFORM = "platform";

    /** A Logia user of the debug fixture on the platform, ready for power and damage. */
    private static FakePlayer logia(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "logia_test")) {
            // FakePlayer refuses every hit by default, which would make
            // "Logia is invulnerable" pass vacuously.
            @Override
            public boolean isInvulnerableTo(DamageSource source) {
                return false;
            }
        };
        BlockPos pos = helper.absolutePos(relative);
        player.setGameMode(GameType.SURVIVAL);
        // Spawn protection would make the first hurt calls of a test return false no matter what
        // the body decides. The field is zeroed so that only the Logia rules settle whether a hit
        // lands.
        ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "spawnInvulnerableTime");
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // The pool is filled to 100 after granting the power, which is the baseline the energy
        // checks compare against.
        FruitRules.grantPower(player, DebugLogia.fruit(), false);
        DFAttachments.data(player).setEnergy(100.0f);
        return player;
    }

    /**
     * Nothing else moves this player's time in these tests, so counters, durations, drains and
     * reforms only advance through this loop. tickCount is raised before each server tick so that
     * logic keyed to it sees a new tick every time.
     */
    private static void tick(FakePlayer player, int ticks) {
        PlayerFruitData data = DFAttachments.data(player);
        for (int i = 0; i < ticks; i++) {
            player.tickCount++;
            CoreEvents.tickServer(player, data);
        }
    }

    /** Ends a body game test, leaving no state behind for the next one. */
    private static void done(GameTestHelper helper, FakePlayer... players) {
        // Abilities are cancelled before their record is forgotten, so nothing still running
        // refers to a dropped entry. The power goes last, after the Logia state is dropped.
        for (FakePlayer p : players) {
            AbilityManager.cancelAll(p);
            AbilityManager.forget(p.getUUID());
            LogiaManager.forget(p);
            FruitRules.removePower(p);
        }
        // Granting a power can mark its fruit as taken in the server-wide world data. Every fruit
        // is freed here so the next test can grant the fixture fruit again.
        for (DevilFruit fruit : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        }
        // This is reached only when every assertion has passed. A failing assertion throws before
        // the cleanup above runs.
        helper.succeed();
    }

    // ----- Intangibility -------------------------------------------------------

    /** The core promise: weapons, hazards and any source, all pass through. */
    @GameTest(template = PLATFORM)
    public static void hitsPassThroughTheElement(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        PlayerFruitData data = DFAttachments.data(player);
        float health = player.getHealth();

        // The explosion has no direct or causing entity, so only the damage type matters to the
        // verdict.
        helper.assertFalse(player.hurt(player.damageSources().explosion(null, null), 8.0f),
                "an explosion goes through the element");
        helper.assertFalse(player.hurt(player.damageSources().cactus(), 2.0f),
                "so does a cactus");
        helper.assertFalse(player.hurt(player.damageSources().fall(), 6.0f),
                "and a fall");
        // Nothing should have changed, so exact float equality is intended.
        helper.assertTrue(player.getHealth() == health, "no health lost");
        // The pool was set to 100 when the player was created. Any spend would show up here.
        helper.assertTrue(data.energy() == 100.0f,
                "and intangibility is free: no energy spent, now " + data.energy());

        // And a blow from a real mob, with the same verdict.
        Mob husk = helper.spawnWithNoFreeWill(
                EntityType.HUSK, new BlockPos(2, 2, 4));
        // The husk's blow is checked through decide, not hurt, so only the Logia verdict is
        // compared.
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().mobAttack(husk))
                .rule() == HitRule.PASS, "a blow passes");
        husk.discard();
        done(helper, player);
    }

    /** Three states: intangible passive, intangible off, elemental body. */
    @GameTest(template = PLATFORM)
    public static void intangibilityIsPassiveAndCanBeSwitchedOff(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        PlayerFruitData data = DFAttachments.data(player);

        // 1. Passive protection is free: an empty pool cannot turn it off.
        data.setEnergy(0);
        // One tick lets the manager re-evaluate the body with an empty pool.
        tick(player, 1);
        helper.assertTrue(LogiaManager.bodyReady(player),
                "an exhausted body is still element");
        helper.assertFalse(player.hurt(player.damageSources().fall(), 6.0f),
                "so hits still pass without any energy");

        // 2. Switched off by choice, hits connect.
        data.setEnergy(0);
        // With zero energy, the request for an elemental body is refused and returns false.
        helper.assertFalse(LogiaManager.setElemental(player, true),
                "but the whole elemental body needs energy");
        LogiaManager.setIntangible(player, false);
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().fall())
                .rule() == HitRule.CONNECT, "switched off, hits connect");

        // 3. Nothing hits the elemental body.
        data.setEnergy(50.0f);
        helper.assertTrue(LogiaManager.setElemental(player, true), "the elemental body still works");
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().fall())
                .rule() == HitRule.PASS, "and nothing hits a body of pure element");

        // Both flags are restored so the body leaves this test in its default passive state.
        LogiaManager.setElemental(player, false);
        LogiaManager.setIntangible(player, true);
        helper.assertTrue(LogiaManager.intangible(player), "switched back on");
        done(helper, player);
    }

    /** Some sources always connect — the body cannot escape the void, walls or starvation. */
    @GameTest(template = PLATFORM)
    public static void someHarmAlwaysConnects(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));

        DamageSource[] always = {
                player.damageSources().genericKill(),
                player.damageSources().fellOutOfWorld(),
                player.damageSources().starve(),
                player.damageSources().inWall(),
                player.damageSources().drown(),
                player.damageSources().cramming(),
                player.damageSources().outOfBorder(),
        };
        for (DamageSource source : always) {
            helper.assertTrue(LogiaDamage.decide(player, source).rule() == HitRule.CONNECT,
                    source.getMsgId() + " must connect (anti-exploit)");
        }

        // Starvation really hurts the body.
        float health = player.getHealth();
        // hurt returns true only when the damage was applied.
        helper.assertTrue(player.hurt(player.damageSources().starve(), 2.0f),
                "starvation hurts a Logia body");
        helper.assertTrue(player.getHealth() < health, "health went down");
        done(helper, player);
    }

    // ----- Rules ---------------------------------------------------------------

    /** Per-element rules: a profile can soften this harm or let it connect. */
    @GameTest(template = PLATFORM)
    public static void rulesSoftenOrConnectPerElement(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        float health = player.getHealth();

        // Lightning is softened by half — it still strikes.
        player.hurt(player.damageSources().lightningBolt(), 10.0f);
        float afterLightning = player.getHealth();
        // Half of 10 is 5, so the body should lose 5 health. The 0.01 tolerance absorbs float
        // rounding.
        helper.assertTrue(Math.abs((health - afterLightning) - 5.0f) < 0.01f,
                "lightning is softened by half: lost " + (health - afterLightning));

        // The profile lets fire touch this element in full.
        // The player is made hittable again first: the previous blow left its
        // invulnerability window behind, and a blow inside it is simply ignored.
        player.invulnerableTime = 0;
        // Fire at 4 should cost the full 4 health, with no halving.
        player.hurt(player.damageSources().inFire(), 4.0f);
        helper.assertTrue(Math.abs((afterLightning - player.getHealth()) - 4.0f) < 0.01f,
                "this element lets fire connect in full (profile override)");
        done(helper, player);
    }

    /** Seastone and Armament pierce an intangible body. */
    @GameTest(template = PLATFORM)
    public static void seastoneWeaponsAndArmamentBypass(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        Mob husk = helper.spawnWithNoFreeWill(
                EntityType.HUSK, new BlockPos(2, 2, 4));
        // The source keeps the husk itself, not a snapshot of it. Changing the husk's hand or
        // effects below changes the verdict for this same blow.
        DamageSource blow = player.damageSources().mobAttack(husk);

        helper.assertTrue(LogiaDamage.decide(player, blow).rule() == HitRule.PASS, "a bare blow passes");

        // The attacker hits with a seastone weapon: the same blow now connects.
        husk.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) DFItems.SEASTONE_INGOT.get()));
        helper.assertTrue(LogiaDamage.decide(player, blow).rule() == HitRule.CONNECT, "a seastone weapon connects");

        // Armament coating pierces too.
        husk.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        husk.addEffect(new MobEffectInstance(DFMobEffects.ARMAMENT_COATING, 100));
        helper.assertTrue(LogiaDamage.decide(player, blow).rule() == HitRule.CONNECT,
                "an Armament-coated blow connects");
        husk.discard();
        done(helper, player);
    }

    // ----- Counters (water) ----------------------------------------------------

    /** Wet suppresses the body, slows it, and it dries on its own. */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void waterSuppressesTheBodyUntilItDries(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        DamageSource blast = player.damageSources().explosion(null, null);

        // Stand in water: the body wets within a tick.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.WATER);
        tick(player, 1);
        helper.assertTrue(LogiaManager.counterActive(player, "wet"), "standing in water makes the body wet");
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SUPPRESSED, "a wet body is suppressed");
        helper.assertTrue(LogiaDamage.decide(player, blast).rule() == HitRule.CONNECT, "hits connect while wet");
        helper.assertTrue(Weakness.isSuppressed(player),
                "and the powers are blocked");
        helper.assertTrue(player.getAttribute(Attributes.MOVEMENT_SPEED)
                        .getModifier(DravoZo.id("logia_counter_slow")) != null,
                "and the wet body is slower");

        // Leave the water: it takes a while to dry.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.AIR);
        // Thirty ticks out of the water the body is still wet, but seventy ticks out it is dry.
        // The drying time therefore lies between 30 and 70 ticks.
        tick(player, 30);
        // The ticks are simulated inside this one call, so 71 of them fit within a 40 tick
        // timeout.
        helper.assertTrue(LogiaManager.counterActive(player, "wet"), "out of the water it takes a while to dry");
        tick(player, 40);
        helper.assertFalse(LogiaManager.counterActive(player, "wet"), "then it is dry");
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SOLID, "and the body is ready again");
        helper.assertTrue(LogiaDamage.decide(player, blast).rule() == HitRule.PASS, "hits pass again");
        done(helper, player);
    }

    /** A splash of water and a bucket wet the body just the same. */
    @GameTest(template = PLATFORM)
    public static void splashesAndBucketsWetTheBody(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));

        LogiaManager.trigger(player, CounterTrigger.Kind.SPLASH_WATER, null);
        tick(player, 1);
        helper.assertTrue(LogiaManager.counterActive(player, "wet"), "a splash of water wets the body");

        // Let it dry fully before the next source, so the test checks the
        // source and not a still-lingering timer.
        tick(player, 80);
        helper.assertFalse(LogiaManager.counterActive(player, "wet"), "and it dries");

        LogiaManager.trigger(player, CounterTrigger.Kind.WATER_BUCKET, null);
        tick(player, 1);
        helper.assertTrue(LogiaManager.counterActive(player, "wet"), "a water bucket wets it too");
        done(helper, player);
    }

    // ----- Counters (seastone) -------------------------------------------------

    /** Seastone forces the element back into the body. */
    @GameTest(template = PLATFORM)
    public static void seastoneForcesTheElementBack(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));

        // First the body is elemental...
        helper.assertTrue(LogiaManager.setElemental(player, true), "the body turns into the element");

        // ...then the user holds seastone.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) DFItems.SEASTONE_INGOT.get()));
        // One tick is enough for held seastone to end the elemental body. The 20 that follow check
        // that it stays suppressed.
        tick(player, 1);
        helper.assertTrue(LogiaManager.state(player) != LogiaState.ELEMENTAL_BODY,
                "seastone forces a reform");

        // And keeps the body there while it is held: powers and
        // intangibility are suppressed.
        tick(player, 20);
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SUPPRESSED,
                "and holds the body: " + LogiaManager.state(player));
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().explosion(null, null))
                .rule() == HitRule.CONNECT, "hits connect");
        // The cast gate: an elemental body cannot be (re)started meanwhile.
        helper.assertFalse(LogiaManager.setElemental(player, true),
                "no elemental body while seastone holds it");
        done(helper, player);
    }

    /** The elemental body drains energy and reforms when it is empty. */
    @GameTest(template = PLATFORM)
    public static void elementalBodyDrainsThenReforms(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        PlayerFruitData data = DFAttachments.data(player);
        data.setEnergy(3.0f);

        helper.assertTrue(LogiaManager.setElemental(player, true), "the body turns into the element");
        // Even softened harm cannot touch a fully elemental body.
        helper.assertTrue(LogiaDamage.decide(player, player.damageSources().lightningBolt())
                .rule() == HitRule.PASS, "a fully elemental body lets even softened harm pass");

        // Three energy: the pool empties quickly.
        tick(player, 10);
        // The exact tick on which three energy runs out is not fixed here, so either stage after
        // the elemental body is accepted.
        helper.assertTrue(LogiaManager.state(player) == LogiaState.REFORMING
                        || LogiaManager.state(player) == LogiaState.SOLID,
                "the elemental body drains the energy and reforms when it is empty: "
                        + LogiaManager.state(player) + ", energy " + data.energy());
        helper.assertTrue(data.energy() < 3.0f, "energy was spent, now " + data.energy());

        // The pool is refilled so that the rest of the reform is not held back by an empty pool.
        data.setEnergy(50.0f);
        // Twenty more ticks give the reform time to finish.
        tick(player, 20);
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SOLID, "and stands solid again");
        done(helper, player);
    }

    /** With free energy an empty pool holds the elemental body as well. */
    @GameTest(template = PLATFORM)
    public static void freeEnergyHoldsTheElementalBody(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        // Creative play spends no energy at the default config.
        player.setGameMode(GameType.CREATIVE);
        DFAttachments.data(player).setEnergy(0.0f);

        helper.assertTrue(LogiaManager.setElemental(player, true), "an empty pool may turn with free energy");
        tick(player, 10);
        helper.assertTrue(LogiaManager.state(player) == LogiaState.ELEMENTAL_BODY,
                "and stays elemental: " + LogiaManager.state(player));
        done(helper, player);
    }

    /** A partial body frees the limbs again after its time. */
    @GameTest(template = PLATFORM)
    public static void partialLimbsExpire(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        LogiaManager.partial(player, 12, 5);
        PlayerFruitData data = DFAttachments.data(player);
        helper.assertTrue(data.logia().state() == LogiaState.PARTIAL
                && data.logia().limbs() == 12,
                "the arms turn into the element");
        // 5 + 1 ticks: the expiry tick runs inside this window.
        tick(player, 6);
        helper.assertTrue(data.logia().state() == LogiaState.SOLID && data.logia().limbs() == 0,
                "and back");

        // And not at all while wet.
        LogiaManager.forceCounter(player, "wet", 40);
        // One tick lets the forced wet counter suppress the body before the partial change is
        // attempted.
        tick(player, 1);
        LogiaManager.partial(player, 12, 5);
        helper.assertTrue(data.logia().limbs() == 0, "a wet body cannot turn its arms into the element");
        done(helper, player);
    }

    // ----- Abilities inside the body -------------------------------------------

    /** An elemental ability turns the limbs it uses into the element. */
    @GameTest(template = PLATFORM)
    public static void abilitiesTurnLimbsIntoTheElement(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        CastResult result = AbilityManager.press(player, DebugLogia.PULSE);
        helper.assertTrue(result == CastResult.SUCCESS, "pulse casts (" + result + ")");
        helper.assertTrue(DFAttachments.data(player).logia().limbs() == 12,
                "and turns the arms into the element");
        done(helper, player);
    }

    // ----- Projectiles ---------------------------------------------------------

    /** Projectiles fly straight through the intangible body. */
    @GameTest(template = PLATFORM)
    public static void projectilesFlyThroughTheBody(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        Vec3 at = player.position().add(0, 1.0, -2.0);
        // The arrows are never added to the level. They only serve as arguments to the impact
        // hook.
        Arrow arrow =
                new Arrow(helper.getLevel(),
                        at.x, at.y, at.z, new ItemStack(Items.ARROW), null);
        // The arrow moves toward the player along +z, from two blocks behind.
        arrow.setDeltaMovement(0, 0, 1.5);
        float health = player.getHealth();

        // The handler reports pass-through, so a second tick while it is still
        // inside has to pass too. Either way it does no harm.
        helper.assertTrue(EventHooks.onProjectileImpact(
                arrow, new EntityHitResult(player)),
                "the arrow does not stop at the body");
        helper.assertTrue(EventHooks.onProjectileImpact(
                arrow, new EntityHitResult(player)),
                "nor on the next tick while it is still inside");
        helper.assertTrue(player.getHealth() == health, "and does no harm");

        // A fresh arrow, and a wet body: the projectile connects again.
        Arrow second =
                new Arrow(helper.getLevel(),
                        at.x, at.y, at.z, new ItemStack(Items.ARROW), null);
        // The second arrow is given no motion. Only the wet state of the body differs from the
        // first check.
        LogiaManager.forceCounter(player, "wet", 40);
        tick(player, 1);
        helper.assertFalse(EventHooks.onProjectileImpact(
                second, new EntityHitResult(player)),
                "a wet body is hit");
        done(helper, player);
    }

    // ----- The dash ------------------------------------------------------------

    /**
     * The dash: motion as the element, a cooldown, and a reform that refuses
     * to happen behind a wall.
     */
    @GameTest(template = PLATFORM)
    public static void dashReformsWhereTheUserLooksButNeverThroughWalls(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 0));
        double z = player.getZ();

        // Looking straight ahead: a flat dash of up to its range
        LogiaDash.Result result = LogiaDash.dash(player, player.getEyePosition(),
                new Vec3(0, 0, 1), 3.0);
        helper.assertTrue(result == LogiaDash.Result.OK, "the dash works: " + result);
        helper.assertTrue(LogiaManager.state(player) == LogiaState.ELEMENTAL_BODY,
                "the body flows as its element");

        // The flight time plus a margin for the reform
        tick(player, LogiaDash.flightTicks(3.0) + 10 + 2);
        // Whatever happened, the session is over and the body has reformed.
        helper.assertTrue(LogiaMovement.session(player) == null, "the dash is over");
        helper.assertTrue(LogiaManager.state(player) != LogiaState.ELEMENTAL_BODY,
                "and the body reforms");
        // The body must have moved more than half of the 3.0 range, since the dash may stop short
        // of its full range.
        helper.assertTrue(player.getZ() > z + 1.5, "ahead, z " + player.getZ() + " from " + z);
        helper.assertTrue(LogiaReform.fits(player, player.position(), false),
                "standing where it fits");

        // Cooldown
        helper.assertTrue(LogiaDash.dash(player, player.getEyePosition(),
                new Vec3(0, 0, 1), 3.0) == LogiaDash.Result.COOLDOWN,
                "then it cools down");
        // The cooldown is cleared so the wall dash below is judged on the wall and not refused for
        // cooldown.
        DFAttachments.data(player).clearCooldowns();

        // The wall rule: a wall directly ahead means no reform behind it.
        BlockPos wall = player.blockPosition().south();
        helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(wall.above(),
                Blocks.STONE.defaultBlockState());
        double before = player.getZ();
        LogiaDash.Result blocked = LogiaDash.dash(player, player.getEyePosition(),
                new Vec3(0, 0, 1), 3.0);
        tick(player, LogiaDash.flightTicks(3.0) + 10 + 2);
        // The dash result is only reported, not asserted. The rule under test is the final
        // position in front of the wall.
        helper.assertTrue(player.getZ() < wall.getZ(),
                "never reforms behind a wall it cannot pass (" + blocked + "), z "
                        + player.getZ() + " from " + before + ", wall " + wall.getZ());
        done(helper, player);
    }

    // ----- Movement modes ------------------------------------------------------

    /** A movement mode runs freely and ends with a safe reform. */
    @GameTest(template = PLATFORM, timeoutTicks = 60)
    public static void movementModesEndWithASafeReform(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        helper.assertTrue(LogiaMovement.start(player, DebugLogia.DRIFT_MODE), "the drift starts");
        helper.assertTrue(LogiaManager.state(player) == LogiaState.ELEMENTAL_BODY, "as an elemental body");
        helper.assertTrue(DFAttachments.data(player).logia().movementMode() != null, "with its mode known");

        // The drift is over within 25 ticks, the reform within 10 more.
        tick(player, 25);
        helper.assertTrue(LogiaMovement.session(player) == null, "the drift ends by itself");
        helper.assertTrue(LogiaReform.fits(player, player.position(), false),
                "the body stands where it fits");
        tick(player, 10);
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SOLID, "and is solid again");
        done(helper, player);
    }

    // ----- Persistence and relog -----------------------------------------------

    /**
     * The relog case end to end: a partial body and a wet counter survive the
     * codec, and a dissolved body is whole again — at its feet, never inside a
     * block — after the login settles it.
     */
    @GameTest(template = PLATFORM)
    public static void aDissolvedBodyNeverResumesAfterALogin(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        PlayerFruitData data = DFAttachments.data(player);
        // Eight limbs for 100 ticks and wet for 300 ticks: both are still running when the data is
        // encoded below.
        LogiaManager.partial(player, 8, 100);
        LogiaManager.forceCounter(player, "wet", 300);

        // The save round trip.
        Tag tag = PlayerFruitData.CODEC
                .encodeStart(NbtOps.INSTANCE, data).getOrThrow();
        PlayerFruitData decoded = PlayerFruitData.CODEC
                .parse(NbtOps.INSTANCE, tag).getOrThrow();
        helper.assertTrue(decoded.sameState(data), "the Logia state survives saving: " + tag);
        helper.assertTrue(decoded.logia().counterTimers().getOrDefault("wet", 0) == 300,
                "a wet user is still wet after a relog");

        // The counter is spent, then the body is left dissolved.
        LogiaManager.forceCounter(player, "wet", 0);
        tick(player, 1);
        // The body is forced into the dissolved state with a timer of 0, as it might be left
        // before a logout.
        LogiaManager.forceState(player, LogiaState.ELEMENTAL_BODY, 0);
        // Now the nasty case: stone at the feet and the head.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);
        LogiaManager.settle(player); // the login hook
        helper.assertTrue(LogiaManager.state(player) == LogiaState.SOLID,
                "the body is whole after a login");
        helper.assertTrue(LogiaReform.fits(player, player.position(), true),
                "and out of the stone, at " + player.position());
        done(helper, player);
    }

    // ----- Environment ---------------------------------------------------------

    /** The element regenerates faster on its own source. */
    @GameTest(template = PLATFORM)
    public static void environmentFeedsTheElement(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));

        // Exact double comparisons are used for the multipliers, 1.0 on plain ground and 2.0 on
        // the source.
        helper.assertTrue(LogiaManager.regenMultiplier(player) == 1.0,
                "plain ground: normal regeneration");

        // Place wool under the feet: the fixture's element feeds there.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.WHITE_WOOL);
        helper.assertTrue(LogiaManager.regenMultiplier(player) == 2.0,
                "on the element's source (wool for the fixture): faster");
        done(helper, player);
    }

    // ----- Logia vs Logia ------------------------------------------------------

    /** Logia vs Logia follows the registry: neutral passes, bypass connects. */
    @GameTest(template = PLATFORM)
    public static void logiaVersusLogiaFollowsTheRegistry(GameTestHelper helper) {
        FakePlayer victim = logia(helper, new BlockPos(2, 2, 2));
        // Both players use the same fixture fruit, so attacker and victim share one element, and
        // one registry entry covers the pair.
        FakePlayer attacker = logia(helper, new BlockPos(2, 2, 4));
        DamageSource blow = victim.damageSources().playerAttack(attacker);

        // Same element twice: neutral, the blow passes — a rule, not immunity.
        helper.assertTrue(LogiaDamage.decide(victim, blow).rule() == HitRule.PASS,
                "neutral by default: the blow passes");

        ResourceLocation element = DebugLogia.ELEMENT;
        // The interaction registry is shared by every test. The finally block removes the entry
        // even when an assertion throws, so later tests see the neutral default again.
        try {
            LogiaInteractionRegistry.register(element, element,
                    LogiaInteractionRegistry.Interaction.BYPASS);
            helper.assertTrue(LogiaDamage.decide(victim, blow).rule() == HitRule.CONNECT,
                    "a declared bypass connects");
            LogiaInteractionRegistry.register(element, element,
                    LogiaInteractionRegistry.Interaction.RESISTED);
            // A fresh source is built for the second verdict, so nothing from the earlier decision
            // carries over.
            helper.assertTrue(LogiaDamage.decide(victim, victim.damageSources().playerAttack(attacker))
                    .rule() == HitRule.PASS, "a resisted element passes");
        } finally {
            LogiaInteractionRegistry.unregister(element, element);
        }
        done(helper, victim, attacker);
    }

    /** Losing the power clears the state and the counter modifiers it caused. */
    @GameTest(template = PLATFORM)
    public static void losingThePowerClearsTheBody(GameTestHelper helper) {
        FakePlayer player = logia(helper, new BlockPos(2, 2, 2));
        LogiaManager.forceCounter(player, "wet", 100);
        tick(player, 1);
        helper.assertTrue(player.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(DravoZo.id("logia_counter_slow")) != null, "wet and slow");

        // The power is removed here on purpose; done removes it once more while cleaning up.
        FruitRules.removePower(player);
        helper.assertTrue(player.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(DravoZo.id("logia_counter_slow")) == null,
                "no slow without the power");
        helper.assertTrue(DFAttachments.data(player).logia().isDefault(), "and no Logia state");
        done(helper, player);
    }
}
