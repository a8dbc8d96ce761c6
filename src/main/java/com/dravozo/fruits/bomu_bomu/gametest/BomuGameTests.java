/*
 * Game tests for the Bomu Bomu fruit. They check its immunity to explosions and knockback and how
 * seastone cancels it, the armed punch, the sticking booger bomb, the bomb pistol's bomb and
 * plain-air rounds, and the self-destruct tiers and timings. They also cover the explosion
 * service's per-tick cap, mobGriefing and restore-queue handling, the pistol villager trade, and
 * the keep-fruit rule. Most tests start from user(), which places a fake player holding the power
 * with full energy, and end in done(), which wipes the static per-player state kept by the ability
 * and explosion classes. blocked() posts damage events straight to the bus, so immunity is judged
 * by listener cancellation alone.
 */
package com.dravozo.fruits.bomu_bomu.gametest;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.rules.DFGameRules;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.world.BlockRestoreData;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuEntities;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.ability.ExplosivePunchAbility;
import com.dravozo.fruits.bomu_bomu.ability.SelfDestructAbility;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.dravozo.fruits.bomu_bomu.entity.BoogerBomb;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;
import com.dravozo.fruits.bomu_bomu.trade.PistolTrade;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;
import com.dravozo.registry.DFItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Bomu Bomu's in-world behaviour.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class BomuGameTests {

    /**
     * Structure name that every test loads; with prefixing turned off by the class annotation, the
     * name is used without the class name in front of it.
     */
    private static final String PLATFORM = "platform";

    /**
     * The random UUID gives each call a separate fake player. The player stands at the centre of
     * the given block, relative to the test structure, with no motion. Before the power is
     * granted, the world fruit data marks the fruit as free again. The 1000 energy lets ability
     * casts pass their energy check.
     */
    private static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "bomu_test"));
        var pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        player.setDeltaMovement(Vec3.ZERO);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(BomuBomu.fruit());
        FruitRules.grantPower(player, BomuBomu.fruit(), false);
        DFAttachments.data(player).setEnergy(1000f);
        return player;
    }

    /**
     * Abilities are cancelled before their per-UUID records are forgotten. The ability classes and
     * the explosion service keep static per-player state that would otherwise outlive this fake
     * player. The hand is emptied so a pistol or seastone goes nowhere with it. The fruit is freed
     * again after the power is removed, and succeed() comes last, so this must be the final call
     * of a test.
     */
    private static void done(GameTestHelper helper, FakePlayer player) {
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        ExplosivePunchAbility.forget(player.getUUID());
        SelfDestructAbility.forget(player);
        BombExplosionService.forget(player.getUUID());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        FruitRules.removePower(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(BomuBomu.fruit());
        helper.succeed();
    }

    /** Whether an incoming-damage event for {@code source} is cancelled. */
    private static boolean blocked(FakePlayer player, DamageSource source) {
        // No damage is dealt; the event is only posted, so the answer depends solely on whether
        // some listener cancels it, with no armour or invulnerability frames involved.
        return NeoForge.EVENT_BUS
                .post(new LivingIncomingDamageEvent(player,
                        new DamageContainer(source, 10)))
                .isCanceled();
    }

    /**
     * Builds a blast spec that takes the given radius in both of its first two slots and the given
     * damage and profile, and passes the SHOT ability's id as its last argument.
     */
    private static ExplosionSpec spec(float radius, float damage, ExplosionProfile profile) {
        return new ExplosionSpec(radius, radius, 1.0f, damage, 1.0f, 0f, profile,
                BomuAbilities.SHOT.id());
    }

    /**
     * Every vanilla explosion-flavoured damage source is tried, each with a different kind of
     * cause: none, a creeper, a fireball, a wither skull with a creeper owner, fireworks, and a
     * bed or anchor respawn blast.
     */
    @GameTest(template = PLATFORM)
    public static void immuneToEveryExplosionSource(GameTestHelper helper) {
        var player = user(helper, new BlockPos(2, 1, 2));
        var level = helper.getLevel();
        var creeper = helper.spawn(EntityType.CREEPER, new BlockPos(4, 1, 4));
        var fireball = new LargeFireball(EntityType.FIREBALL, level);
        var skull = new WitherSkull(EntityType.WITHER_SKULL, level);
        // A wholly unrelated player's explosion: immunity is not a pvp setting.
        var other = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "bomu_other"));

        // The last entry is the fruit's own explosion damage type credited to a stranger, so the
        // immunity must not hinge on who set the blast off.
        var sources = List.of(
                level.damageSources().explosion(null, null),
                level.damageSources().explosion(creeper, creeper),
                level.damageSources().fireball(fireball, null),
                level.damageSources().witherSkull(skull, creeper),
                level.damageSources().fireworks(null, null),
                level.damageSources().badRespawnPointExplosion(Vec3.ZERO),
                DFDamageTypes.source(level, BomuBomu.EXPLOSION_DAMAGE, other));
        // A single unblocked source fails the test and names that source's message id.
        for (var source : sources) {
            helper.assertTrue(blocked(player, source), "immune to " + source.getMsgId());
        }

        // And the immunity is narrow: ordinary hurts still land.
        helper.assertTrue(!blocked(player, level.damageSources().generic())
                        && !blocked(player, level.damageSources().playerAttack(other)),
                "other damage still hurts");

        // The spawned creeper is removed before success so it is not left in the level.
        creeper.discard();
        done(helper, player);
    }

    /**
     * Tests in the bomu_blast batch run together in one batch.
     */
    @GameTest(template = PLATFORM, batch = "bomu_blast")
    public static void noKnockbackUnlessNullified(GameTestHelper helper) {
        var player = user(helper, new BlockPos(2, 1, 2));
        // The blast centre is 1.5 blocks along x and half a block up from the player's feet.
        var at = player.position().add(1.5, 0.5, 0);

        // This explosion is never run; it only serves as the payload of the events posted below.
        // The double cast turns the sound reference into the Holder type the constructor expects.
        var blast = new Explosion(helper.getLevel(), null, null, null,
                at.x, at.y, at.z, 3f, false, Explosion.BlockInteraction.KEEP,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER,
                (Holder<SoundEvent>) (Holder<?>) SoundEvents.GENERIC_EXPLODE);

        // The user is left out of the blast's list and gets no knockback.
        var affected = new ArrayList<Entity>(List.of(player));
        // The Detonate listener is expected to take the immune user out of the mutable list it is
        // given.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(helper.getLevel(), blast, affected));
        helper.assertTrue(affected.isEmpty(), "the user left the blast's list");
        // A non-zero starting vector of (1, 0.5, 0) is passed in, so a squared length of 0
        // afterwards shows that a listener zeroed it.
        var knockback = NeoForge.EVENT_BUS.post(
                new ExplosionKnockbackEvent(helper.getLevel(), blast, player, new Vec3(1, 0.5, 0)));
        helper.assertTrue(knockback.getKnockbackVelocity().lengthSqr() == 0,
                "no knockback");

        // Holding seastone nullifies the power: the user is hit AND thrown
        // like anyone else.
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(DFItems.SEASTONE_INGOT.get()));
        // Seastone in the main hand must turn off both the immune() check and the damage-event
        // cancellation.
        helper.assertTrue(!BomuBomu.immune(player)
                        && !blocked(player, helper.getLevel().damageSources().explosion(null, null)),
                "seastone: immunity lost");
        // The player is put back into the list, so a size of 1 after the event means the listener
        // left it alone.
        affected.add(player);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(helper.getLevel(), blast, affected));
        knockback = NeoForge.EVENT_BUS.post(
                new ExplosionKnockbackEvent(helper.getLevel(), blast, player, new Vec3(1, 0.5, 0)));
        helper.assertTrue(affected.size() == 1
                        && knockback.getKnockbackVelocity().lengthSqr() > 0,
                "nullified: hit and thrown like anyone");
        done(helper, player);
    }

    @GameTest(template = PLATFORM, batch = "bomu_blast")
    public static void punchArmsAndIsSpentByABlow(GameTestHelper helper) {
        var player = user(helper, new BlockPos(1, 1, 2));
        // A single press arms the punch at once; SUCCESS and the armed flag are checked together.
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.PUNCH) == CastResult.SUCCESS
                        && ExplosivePunchAbility.armed(player),
                "armed");
        // A swing at the air spends nothing: only a blow lands it.
        player.swing(InteractionHand.MAIN_HAND);
        // The air swing goes through the same swing path as a blow, yet must leave the punch
        // armed.
        helper.assertTrue(ExplosivePunchAbility.armed(player),
                "a swing at the air keeps it armed");
        // Pressing again while armed must be refused with some result other than SUCCESS.
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.PUNCH) != CastResult.SUCCESS,
                "cannot arm twice");

        var zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(3, 1, 2));
        float before = zombie.getHealth();
        player.attack(zombie);
        helper.assertTrue(!ExplosivePunchAbility.armed(player), "the blow spent it");
        // A bare-handed player hit alone deals about 1 damage, so a drop of more than 4 shows that
        // the explosive punch added its own damage.
        helper.assertTrue(zombie.getHealth() < before - 4,
                "the fist went off on the zombie: " + zombie.getHealth());
        zombie.discard();
        done(helper, player);
    }

    @GameTest(template = PLATFORM, batch = "bomu_booger", timeoutTicks = 60)
    public static void boogerSticksThenDetonates(GameTestHelper helper) {
        // A 3 by 3 stone wall at x = 5 stands across the booger's path along +x, so it has a
        // surface to stick to.
        for (int y = 1; y <= 3; y++) {
            for (int z = 1; z <= 3; z++) {
                helper.setBlock(5, y, z, Blocks.STONE);
            }
        }
        var player = user(helper, new BlockPos(1, 1, 2));
        // The zombie stands one block in front of the wall, within the 1.8 radius of the blast.
        var zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 1, 1));
        float before = zombie.getHealth();

        var from = player.getEyePosition();
        var booger = BoogerBomb.shoot(player, from, new Vec3(1.5, 0, 0),
                spec(1.8f, 6f, ExplosionProfile.SMALL), 4);

        // A one-element array lets the tick lambda set the flag. OR-ing keeps it true once it has
        // been seen, even after removal, when stuck() may no longer report it.
        boolean[] stuck = {false};
        helper.onEachTick(() -> stuck[0] |= booger.stuck());
        // succeedWhen runs this check every tick until every assertion passes or the 60-tick
        // timeout ends the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(booger.isRemoved(), "still clinging");
            helper.assertTrue(stuck[0], "it stuck before it went off");
            helper.assertTrue(zombie.getHealth() < before, "the blast hurt the zombie");
            zombie.discard();
            // succeedWhen marks the test a success by itself, so only the power is removed here
            // instead of calling done(), which would call succeed() a second time.
            FruitRules.removePower(player);
        });
    }

    /**
     * The cannon check runs before any player is made. 300 ticks at 20 ticks a second is the 15 s
     * in the message.
     */
    @GameTest(template = PLATFORM, batch = "bomu_shot")
    public static void pistolFiresBreath(GameTestHelper helper) {
        // Nose Fancy Cannon: one instant shot, then a long cooldown.
        helper.assertTrue(BomuAbilities.CANNON.config().cooldownTicks() == 300
                        && BomuAbilities.CANNON.castType() == CastType.INSTANT,
                "Nose Fancy Cannon: one shot, then a 15 s cooldown");

        // user() grants the power without raising mastery, so the shot should report LOCKED.
        var player = user(helper, new BlockPos(1, 1, 2));
        // The shot unlocks at mastery 4.
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.SHOT) == CastResult.LOCKED,
                "unlocked at mastery 4");

        // Mastery 10 clears the lock. Energy is topped up again right after, before the next
        // presses.
        Mastery.setLevel(player, DFAttachments.data(player), 10, false);
        DFAttachments.data(player).setEnergy(1000f);
        // Two REQUIREMENT results come in turn: one with an empty hand, then one with a pistol
        // that has no rounds in it.
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.SHOT) == CastResult.REQUIREMENT,
                "no pistol");

        var pistol = new ItemStack(BomuItems.BOMB_PISTOL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, pistol);
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.SHOT) == CastResult.REQUIREMENT,
                "an empty cylinder");

        // Blown full of bomu bomu's breath.
        BombPistolItem.fill(pistol, player);
        // fill() loads up to capacity(), and for a fruit user it also marks the rounds as bomb
        // breath.
        int cap = BombPistolItem.capacity();
        helper.assertTrue(BombPistolItem.rounds(pistol) == cap
                        && BombPistolItem.bombBreath(pistol),
                "blown full of bomb breath");

        // A successful press must spend exactly one round, taking capacity down to capacity − 1.
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.SHOT) == CastResult.SUCCESS
                        && BombPistolItem.rounds(pistol) == cap - 1,
                "fired, one round spent");
        helper.assertTrue(DFAttachments.data(player)
                        .isOnCooldown(BomuAbilities.SHOT.id(), helper.getLevel().getGameTime()),
                "the shot's cooldown runs");

        // Bullets are searched for in a box inflated 16 blocks around the shooter; exactly one
        // must be found, and it must not be a gust.
        var shots = helper.getLevel().getEntities(BomuEntities.BULLET.get(),
                player.getBoundingBox().inflate(16), b -> true);
        helper.assertTrue(shots.size() == 1 && !shots.get(0).isGust(),
                "a shot of bomb breath flies: " + shots.size());
        shots.forEach(Entity::discard);

        // Plain air in the cylinder is no bomb.
        DFAttachments.data(player).clearCooldowns();
        // Cooldowns were cleared just above, so this press gets past the cooldown check and
        // reaches the bomb-breath requirement.
        BombPistolItem.setBombBreath(pistol, false);
        helper.assertTrue(AbilityManager.press(player, BomuAbilities.SHOT) == CastResult.REQUIREMENT,
                "plain air is no bomb");

        // Anyone without the fruit fills the pistol with plain air and fires gusts.
        var plain = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "bomu_plain"));
        // The second fake player stands one block along +z from the user. It gets no fruit, so
        // fill() loads plain air.
        plain.moveTo(player.getX(), player.getY(), player.getZ() + 1, 0, 0);
        var other = new ItemStack(BomuItems.BOMB_PISTOL.get());
        plain.setItemInHand(InteractionHand.MAIN_HAND, other);
        BombPistolItem.fill(other, plain);
        helper.assertTrue(BombPistolItem.rounds(other) == cap
                        && !BombPistolItem.bombBreath(other),
                "anyone else blows plain air");
        // The ability path refuses with NO_FRUIT, yet the item's own fire() still shoots a round,
        // which must be a gust.
        helper.assertTrue(AbilityManager.press(plain, BomuAbilities.SHOT) == CastResult.NO_FRUIT,
                "no fruit, no bomb");
        BombPistolItem.fire(plain, InteractionHand.MAIN_HAND, other);
        // The earlier bullet was discarded, so a count of 1 within this box can only be the new
        // gust.
        var gusts = helper.getLevel().getEntities(BomuEntities.BULLET.get(),
                plain.getBoundingBox().inflate(16), b -> true);
        helper.assertTrue(gusts.size() == 1 && gusts.get(0).isGust()
                        && BombPistolItem.rounds(other) == cap - 1,
                "a gust of plain air, one round spent");
        gusts.forEach(Entity::discard);
        done(helper, player);
    }

    @GameTest(template = PLATFORM, batch = "bomu_self", timeoutTicks = 120)
    public static void selfDestructTiersAndInvulnerability(GameTestHelper helper) {
        // The tier checks call methods on the ability object itself and need no player.
        var ability = BomuAbilities.SELF_DESTRUCT;

        // Charge fractions map to tiers: 0.05 gives 0, 0.2 gives 1, 0.6 gives 2 and 1 gives 3.
        helper.assertTrue(ability.tier(0.05f) == 0 && ability.tier(0.2f) == 1
                        && ability.tier(0.6f) == 2 && ability.tier(1f) == 3,
                "tiers by charge");
        // Tier 0 is a fizzle with no energy cost and no cooldown. Above it, costs rise strictly
        // with each tier.
        helper.assertTrue(ability.energyCost(0.05f) == 0f
                        && ability.cooldownTicks(0.05f) == 0
                        && ability.energyCost(1f) > ability.energyCost(0.6f)
                        && ability.energyCost(0.6f) > ability.energyCost(0.2f),
                "cost by tier, none for a fizzle");

        var player = user(helper, new BlockPos(2, 1, 2));
        Mastery.setLevel(player, DFAttachments.data(player), 10, false);
        DFAttachments.data(player).setEnergy(1000f);

        var level = helper.getLevel();
        // mobGriefing is switched off for the test so the full-charge blast breaks no blocks. The
        // old value is saved and put back in the final step.
        var griefing = level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean was = griefing.get();
        griefing.set(false, level.getServer());

        // The test drives the self-destruct state by calling its tick every game tick.
        helper.onEachTick(() -> SelfDestructAbility.tick(player));

        AbilityManager.press(player, ability);
        int full = ability.maxChargeTicks();
        // Two spare ticks past maxChargeTicks make sure the charge is full when it is released.
        // The last check runs at full + 36 ticks, so under the 120-tick timeout maxChargeTicks
        // must stay below 84.
        helper.runAfterDelay(full + 2, () -> {
            helper.assertTrue(AbilityManager.release(player, ability) == CastResult.SUCCESS,
                    "released at full charge");
            helper.assertTrue(SelfDestructAbility.vanished(player)
                            && SelfDestructAbility.invulnerable(player),
                    "the body is gone, untouchable");
            helper.assertTrue(blocked(player, level.damageSources().generic()),
                    "nothing hurts it in the first 0.6 s");
            helper.assertTrue(DFAttachments.data(player)
                            .isOnCooldown(ability.id(), level.getGameTime()),
                    "the long cooldown runs");
        });
        // Invulnerability ends before the body reforms.
        helper.runAfterDelay(full + 2 + 16, () ->
                helper.assertTrue(SelfDestructAbility.vanished(player)
                                && !SelfDestructAbility.invulnerable(player),
                        "still gone, no longer invulnerable"));
        // By 34 ticks after release the body must be back. Only then are the rule restored and
        // done() called.
        helper.runAfterDelay(full + 2 + 34, () -> {
            helper.assertTrue(!SelfDestructAbility.vanished(player), "reformed");
            griefing.set(was, level.getServer());
            done(helper, player);
        });
    }

    @GameTest(template = PLATFORM, batch = "bomu_blast")
    public static void capsGriefingAndHealingCraters(GameTestHelper helper) {
        var player = user(helper, new BlockPos(0, 1, 0));

        // The per-tick cap on one player's explosions.
        int cap = (int) BomuBomu.setting("maxExplosionsPerTickPerPlayer");
        // All cap + 3 detonations happen in one tick, 6 blocks above the player with zero damage.
        // If the setting were 4, seven calls would be made, four would go off and three would come
        // back cancelled.
        int went = 0;
        for (int i = 0; i < cap + 3; i++) {
            var result = BombExplosionService.detonate(helper.getLevel(),
                    player.position().add(0, 6, 0), spec(0.5f, 0f, ExplosionProfile.SMALL), player);
            if (!result.cancelled()) {
                went++;
            }
        }
        helper.assertTrue(went == cap, "capped at " + cap + " a tick: " + went);

        // mobGriefing off: nothing breaks.
        helper.setBlock(3, 1, 3, Blocks.DIRT);
        // The centre of the block above the dirt is used, so a radius of 2 reaches the dirt one
        // block below.
        var at = Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)));
        var level = helper.getLevel();
        var griefing = level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean was = griefing.get();
        griefing.set(false, level.getServer());
        // Everything here runs in the same tick, so the per-tick count is reset first. Otherwise
        // the cap loop above would have this blast cancelled, and it would carve nothing no matter
        // what the rule says.
        BombExplosionService.forget(player.getUUID());
        var denied = BombExplosionService.detonate(helper.getLevel(), at,
                spec(2f, 0f, ExplosionProfile.SMALL), player);
        // A blast that is allowed but cannot grief must report zero broken blocks, and the dirt
        // must still be there.
        helper.assertTrue(denied.blocks() == 0, "mobGriefing off: nothing breaks");
        helper.assertBlockPresent(Blocks.DIRT, 3, 1, 3);
        griefing.set(true, level.getServer());

        // mobGriefing on: a crater is carved.
        var result = BombExplosionService.detonate(helper.getLevel(), at,
                spec(2f, 0f, ExplosionProfile.SMALL), player);
        // The rule is put back before the assertions, so a failed check does not leave mobGriefing
        // changed.
        griefing.set(was, level.getServer());
        helper.assertTrue(result.blocks() > 0, "a crater: " + result.blocks());
        helper.assertBlockPresent(Blocks.AIR, 3, 1, 3);
        // A restore entry must exist exactly when the debris mode is TEMPORARY and must be absent
        // in any other mode, so comparing with heals covers both cases.
        boolean heals = CoreConfig.DEBRIS_MODE.get() == CoreConfig.DebrisMode.TEMPORARY;
        helper.assertTrue((BlockRestoreData.get(helper.getLevel())
                                .pending(helper.absolutePos(new BlockPos(3, 1, 3))) != null) == heals,
                "queued for restoring like every fruit's damage");

        done(helper, player);
    }

    @GameTest(template = PLATFORM)
    public static void pistolTradeChanceIsStablePerVillager(GameTestHelper helper) {
        double chance = BomuBomu.setting("pistolTradeChance");
        // The fixed seed makes the 4000 UUIDs the same on every run.
        var rng = new Random(7);
        int yes = 0;
        int n = 4_000;
        for (int i = 0; i < n; i++) {
            var id = new UUID(rng.nextLong(), rng.nextLong());
            boolean a = PistolTrade.chosen(id, chance);
            // Each UUID is asked twice, and the two answers must match.
            helper.assertTrue(a == PistolTrade.chosen(id, chance),
                    "stable per UUID");
            yes += a ? 1 : 0;
        }
        // The chosen fraction must fall within 0.03 of the setting. At a chance of 0.25 that means
        // strictly between 880 and 1120 of the 4000.
        helper.assertTrue(Math.abs((double) yes / n - chance) < 0.03,
                "about " + chance + ": " + (double) yes / n);

        // The listing is read straight off the villager's own id, so asking
        // again changes nothing.
        var villager = helper.spawn(EntityType.VILLAGER, new BlockPos(2, 1, 2));
        var offer = new PistolTrade()
                .getOffer(villager, villager.getRandom());
        boolean chosen = PistolTrade
                .chosen(villager.getUUID(), chance);
        // When the villager is chosen, the offer must be a one-use bomb pistol listing; otherwise
        // getOffer must return null.
        helper.assertTrue(chosen
                        ? offer != null
                                && offer.getResult().is(BomuItems.BOMB_PISTOL.get())
                                && offer.getMaxUses() == 1
                        : offer == null,
                "the listing follows the villager: chosen " + chosen + ", offer " + offer);
        // The second offer comes from a new PistolTrade instance, yet it must match the first in
        // whether it is null.
        helper.assertTrue((offer == null) == (new PistolTrade()
                        .getOffer(villager, villager.getRandom()) == null),
                "asking again changes nothing");
        villager.discard();
        // No fake player was made, so the test succeeds directly rather than through done().
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void keepFruitKeepsTheImmunity(GameTestHelper helper) {
        var player = user(helper, new BlockPos(2, 1, 2));
        var level = helper.getLevel();
        // The keep-fruit game rule is switched on and its old value saved, then put back before
        // done().
        var rule = level.getGameRules().getRule(DFGameRules.KEEP_FRUIT);
        boolean was = rule.get();
        rule.set(true, level.getServer());

        // Pressing the punch first leaves active ability state on the player when keepOnDeath
        // runs.
        AbilityManager.press(player, BomuAbilities.PUNCH);
        FruitRules.keepOnDeath(player);
        helper.assertTrue(BomuBomu.isUser(player) && BomuBomu.immune(player)
                        && blocked(player, level.damageSources().explosion(null, null)),
                "power and immunity kept");

        rule.set(was, level.getServer());
        done(helper, player);
    }

    @GameTest(template = PLATFORM, batch = "bomu_blast")
    public static void blastsPostTheExplosionEvents(GameTestHelper helper) {
        // Other listeners can cancel a blast through ExplosionEvent.Start.
        var player = user(helper, new BlockPos(0, 1, 0));
        // seen[0] records that the listener saw this test's blast.
        boolean[] seen = {false, false};
        // The listener only cancels explosions whose direct source entity is this test's player,
        // so other blasts running in the same batch are left alone.
        Consumer<ExplosionEvent.Start> start = e -> {
            if (e.getExplosion().getDirectSourceEntity() == player) {
                seen[0] = true;
                e.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(start);

        var result = BombExplosionService.detonate(helper.getLevel(),
                player.position().add(2, 1, 2), spec(2f, 5f, ExplosionProfile.SMALL), player);

        // The listener is removed right after the single detonation so it does not linger on the
        // global bus.
        NeoForge.EVENT_BUS.unregister(start);
        // A cancelled result together with the flag shows that the service posted Start and obeyed
        // the cancellation.
        helper.assertTrue(seen[0] && result.cancelled(),
                "ExplosionEvent.Start fired and its cancel honoured");
        done(helper, player);
    }

    @GameTest(template = PLATFORM, batch = "bomu_booger", timeoutTicks = 60)
    public static void boogerStaysStuckThroughASave(GameTestHelper helper) {
        for (int y = 1; y <= 3; y++) {
            for (int z = 1; z <= 3; z++) {
                helper.setBlock(5, y, z, Blocks.STONE);
            }
        }
        var player = user(helper, new BlockPos(1, 1, 2));
        // The wall and the shot are the same as in the sticking test, but the last argument is 30
        // here, leaving time for the save and reload before it goes off.
        var booger = BoogerBomb.shoot(player, player.getEyePosition(), new Vec3(1.5, 0, 0),
                spec(1.8f, 6f, ExplosionProfile.SMALL), 30);
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(booger.stuck(), "stuck to the wall");
            // Saved and loaded again, as when its chunk unloads and loads.
            var copy = BomuEntities.BOOGER.get().create(helper.getLevel());
            // The copy is loaded from the original's saved data. The original is discarded before
            // the copy is added, so only one booger is in the level.
            copy.load(booger.saveWithoutId(new CompoundTag()));
            var at = booger.position();
            booger.discard();
            helper.getLevel().addFreshEntity(copy);
            helper.runAfterDelay(5, () -> {
                // The position must match to within 1.0e-6 of where the original stuck, so loading
                // must restore it exactly rather than let it fall.
                helper.assertTrue(copy.stuck() && copy.position().distanceTo(at) < 1.0e-6,
                        "still clinging where it stuck: " + copy.position() + " " + at);
                // No fixed time is set for the explosion; the check waits for removal within the
                // test's 60-tick timeout.
                helper.succeedWhen(() -> {
                    helper.assertTrue(copy.isRemoved(), "its fuse still runs out");
                    FruitRules.removePower(player);
                });
            });
        });
    }

    @GameTest(template = PLATFORM, batch = "bomu_draught")
    public static void bulletShovesWhatItPassesBy(GameTestHelper helper) {
        var player = user(helper, new BlockPos(0, 2, 2));
        // A block to the side of the bullet's line, three blocks along it: out of the shove's
        // reach on the tick it first comes near, within it as the bullet goes by.
        var zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(3, 2, 3));
        // A zombie with no free will does not move by itself, so any change in its z comes from
        // the shove.
        double z = zombie.getZ();
        // The bullet starts from the player's x and z, at the height of the zombie's centre, so it
        // passes level with the zombie one block to its −z side.
        var from = new Vec3(player.getX(), zombie.getBoundingBox().getCenter().y, player.getZ());
        // At 0.5 blocks a tick, a bullet that keeps its speed covers six blocks in the 12 ticks
        // before the check, well past the zombie three blocks along.
        BombBullet.gust(player, from, new Vec3(0.5, 0, 0), 20);
        helper.runAfterDelay(12, () -> {
            // The shove pushes away from the bullet's line, which is toward +z for this zombie, so
            // its z must have grown.
            helper.assertTrue(zombie.getZ() > z, "shoved aside: " + (zombie.getZ() - z));
            zombie.discard();
            done(helper, player);
        });
    }
}
