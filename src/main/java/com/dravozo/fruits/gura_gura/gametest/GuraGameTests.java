/*
 * Game tests for the Gura Gura fruit all run on the shared platform template: each builds fake
 * players inside the test structure, gives them the fruit through FruitRules, drives abilities
 * through AbilityManager, and checks PlayerFruitData, world fruit state and entity state. The
 * world-level record of whether the fruit is free or eaten is shared by every test, so tests free
 * the fruit before eating or granting it. The cleanup helper drops powers and frees it again, so
 * the next test starts from a free fruit. Tests that must wait call succeed only inside their
 * runAfterDelay callback. The migration tests parse hand-built NBT through the item and
 * player-data codecs.
 */
package com.dravozo.fruits.gura_gura.gametest;

import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.combat.Stun;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.core.seastone.SeastoneCombat;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.fruits.gura_gura.ability.QuakeDeflect;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDataComponents;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * End-to-end Gura Gura behaviour tests.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class GuraGameTests {

    private static final String PLATFORM = "platform";

    private static DevilFruit fruit() {
        return GuraGura.fruit();
    }

    /**
     * Each call builds a fresh GameProfile with a random UUID, so two players in one test are
     * distinct fake players. The player stands centred on the given relative block with yaw 0,
     * which in Minecraft faces +z, the direction the quake test sweeps along.
     */
    private static FakePlayer player(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = FakePlayerFactory.get(
                helper.getLevel(), new GameProfile(UUID.randomUUID(), "gura_test"));
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        return player;
    }

    /** Put the Gura Gura back in the world — required before eating it. */
    private static void freeWorldFruit(GameTestHelper helper) {
        WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit());
    }

    /**
     * Order matters: running and charging abilities are cancelled and the manager's per-UUID state
     * dropped before the power is removed. Freeing the fruit last lets the next test eat or grant
     * it again. Only the Gura Gura fruit is freed here, so tests that grant another fruit must
     * free it themselves.
     */
    private static void cleanup(GameTestHelper helper, FakePlayer... players) {
        for (FakePlayer p : players) {
            AbilityManager.cancelAll(p);
            AbilityManager.forget(p.getUUID());
            FruitRules.removePower(p);
        }
        freeWorldFruit(helper);
    }

    // ===============================================================
    // Quake — the Gura Gura-specific answer to projectiles
    // ===============================================================

    /** The quake bats an arrow back along the blow and crumbles a ball of sand in flight. */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void quakeBatsProjectilesAwayAndCrumblesSand(GameTestHelper helper) {
        // The arrow is placed 2.5 blocks in front of the player's eyes on +z and moves -1.5 per
        // tick along z, straight at the player.
        FakePlayer gura = player(helper, new BlockPos(2, 2, 2));

        ServerLevel level = helper.getLevel();
        Arrow arrow = EntityType.ARROW.create(level);
        Vec3 eye = gura.getEyePosition();
        arrow.moveTo(eye.x, eye.y, eye.z + 2.5);
        arrow.setDeltaMovement(0, 0, -1.5); // heading toward the Gura Gura player
        level.addFreshEntity(arrow);

        // The cone starts at the eyes, points along +z, reaches 6 blocks and takes an angle of 40
        // degrees, so the arrow sitting on its axis 2.5 blocks out is inside it. The last vector
        // is the direction of the blow.
        QuakeDeflect.sweep(gura, ImpactShape.cone(eye, new Vec3(0, 0, 1), 6.0, Math.toRadians(40)),
                new Vec3(0, 0, 1));

        // Velocity z must go from -1.5 to above 1.0, so the arrow must be reversed, not just
        // slowed, and its owner must now be the Gura user.
        helper.assertTrue(arrow.getDeltaMovement().z > 1.0 && arrow.getOwner() == gura,
                "the arrow flies back along the blow, now the user's: " + arrow.getDeltaMovement());
        // Discarded so the returned arrow cannot hit anything for the rest of the test.
        arrow.discard();

        // The quake crumbles a Sables Pesado ball of sand in flight.
        FakePlayer suna = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "suna_thrower"));
        BlockPos at = helper.absolutePos(new BlockPos(0, 2, 0));
        suna.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        FruitRules.grantPower(suna, SunaSuna.fruit(), false);

        // A bystander in the path: the sand ball crumbles before it can land, so it is never hurt.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(0, 2, 4));
        float health = husk.getHealth();

        // A press followed at once by a release is a tap, the same pattern the cooldown test shows
        // firing Kaishin. Exactly one ability projectile must then be tracked in this level.
        AbilityManager.press(suna, SunaAbilities.SABLES_PESADO);
        AbilityManager.release(suna, SunaAbilities.SABLES_PESADO);
        List<AbilityProjectiles.Flight> flying =
                AbilityProjectiles.active(level);
        helper.assertTrue(flying.size() == 1, "the ball of sand is in the air: " + flying.size());

        // Sweep a sphere around the ball's current position.
        ImpactShape shape =
                ImpactShape.sphere(flying.get(0).position(), 2.0);
        // The sweep returns how many projectiles it broke. Both a count of 1 and an empty active
        // list are required, so a ball that is pushed aside but still tracked fails.
        int broken = QuakeDeflect.sweep(gura, shape, new Vec3(-1, 0, 0));
        helper.assertTrue(broken == 1 && AbilityProjectiles.active(level).isEmpty(),
                "the quake crumbles it");
        // Waiting 10 ticks gives a ball that was not really removed time to land. Health must be
        // exactly unchanged, so any hit fails.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(husk.getHealth() == health, "so it never lands");
            husk.discard();

            cleanup(helper, gura, suna);
            // cleanup frees only the Gura Gura, so the Suna Suna granted to the thrower is freed
            // here.
            WorldFruitData.get(level.getServer()).setFree(SunaSuna.fruit());
            helper.succeed();
        });
    }

    // ===============================================================
    // Seastone weakness
    // ===============================================================

    /** Holding a jitte does not weaken a fruit user, but being struck with one stuns them. */
    @GameTest(template = PLATFORM)
    public static void jitteStunsAFruitUserButSparesItsHolder(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer user = player(helper, new BlockPos(1, 2, 1));
        FruitRules.grantPower(user, fruit(), false);
        // Holding a jitte in the main hand must not count as touching seastone, while a seastone
        // sword in the same slot must.
        user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SeastoneGear.JITTE.get()));
        helper.assertFalse(Weakness.touchesSeastone(user),
                "a fruit user can hold the jitte");

        user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SeastoneGear.SWORD.get()));
        helper.assertTrue(Weakness.touchesSeastone(user),
                "but a seastone sword weakens them");

        // The user's hand is emptied before the blow, so the stun and suppression checked next can
        // only come from being struck.
        user.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        FakePlayer marine = player(helper, new BlockPos(3, 2, 1));
        marine.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SeastoneGear.JITTE.get()));
        // The damage source is a player attack by the marine, who holds the jitte.
        SeastoneCombat.hit(user, marine.damageSources().playerAttack(marine));
        helper.assertTrue(Stun.stunned(user),
                "the jitte's blow stuns a fruit user");
        helper.assertTrue(user.hasEffect(SeastoneGear.SUPPRESSED),
                "and suppresses their powers");

        // The stun is released before cleanup so it does not stay on the fake player.
        Stun.release(user);
        cleanup(helper, user, marine);
        helper.succeed();
    }

    // ===============================================================
    // Eating / single-instance / one-fruit
    // ===============================================================

    /** Eating the world fruit grants Gura Gura at full energy and marks the world as eaten. */
    @GameTest(template = PLATFORM)
    public static void eatingTheFruitGrantsThePower(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer player = player(helper, new BlockPos(1, 1, 1));
        // createWorldFruit returns a non-empty stack only while the world fruit is free, which
        // freeWorldFruit ensured above.
        ItemStack stack = FruitRules.createWorldFruit(helper.getLevel().getServer(), fruit());
        helper.assertTrue(!stack.isEmpty(), "a free world must be able to create the fruit");

        // Eating the world-created stack must return GRANTED, set the fruit id, start energy at
        // the mastery-based maximum and mark the world fruit EATEN.
        FruitRules.EatOutcome outcome = FruitRules.eat(player, fruit(), stack);
        PlayerFruitData data = DFAttachments.data(player);
        helper.assertTrue(outcome == FruitRules.EatOutcome.GRANTED,
                "expected GRANTED but was " + outcome);
        helper.assertTrue(GuraGura.ID.equals(data.fruitId()), "power must be granted");
        helper.assertTrue(data.energy() == Mastery.maxEnergy(data), "energy must start full");
        helper.assertTrue(WorldFruitData.get(helper.getLevel().getServer()).state(fruit())
                        == WorldFruitData.State.EATEN,
                "world fruit must be marked eaten");

        cleanup(helper, player);
        helper.succeed();
    }

    /** A second Devil Fruit kills. */
    @GameTest(template = PLATFORM)
    public static void secondDevilFruitKills(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer player = player(helper, new BlockPos(1, 1, 1));
        // The player already holds the power before eating. The stack is made directly from the
        // item, not through createWorldFruit, and eating it must return KILLED.
        FruitRules.grantPower(player, fruit(), false);

        ItemStack stack = new ItemStack(GuraItems.FRUIT.get());
        FruitRules.EatOutcome outcome = FruitRules.eat(player, fruit(), stack);

        helper.assertTrue(outcome == FruitRules.EatOutcome.KILLED,
                "second fruit must kill, was " + outcome);

        cleanup(helper, player);
        helper.succeed();
    }

    /** A second fruit in the same world cannot be created, and its eater does not gain the power. */
    @GameTest(template = PLATFORM)
    public static void onlyOneFruitPerWorld(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer first = player(helper, new BlockPos(1, 1, 1));
        FakePlayer second = player(helper, new BlockPos(3, 1, 3));

        // After the first player eats, the world fruit is EATEN, so createWorldFruit must now hand
        // back an empty stack.
        FruitRules.eat(first, fruit(), FruitRules.createWorldFruit(helper.getLevel().getServer(), fruit()));
        // While it is eaten, no second fruit can come into being at all.
        helper.assertTrue(FruitRules.createWorldFruit(helper.getLevel().getServer(), fruit()).isEmpty(),
                "no second fruit while one is eaten");

        // The second player eats a directly made stack and must get POWER_TAKEN, leaving their
        // data without a fruit.
        FruitRules.EatOutcome outcome = FruitRules.eat(second, fruit(),
                new ItemStack(GuraItems.FRUIT.get()));
        helper.assertTrue(outcome == FruitRules.EatOutcome.POWER_TAKEN,
                "power must already be taken, was " + outcome);
        helper.assertTrue(!DFAttachments.data(second).hasFruit(),
                "second eater must not gain the power");

        cleanup(helper, first, second);
        helper.succeed();
    }

    // ===============================================================
    // Cooldowns and energy
    // ===============================================================

    /**
     * A tap fires through the real manager and leaves a cooldown that blocks the next cast.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void cooldownBlocksRecast(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer player = player(helper, new BlockPos(2, 1, 2));
        FruitRules.grantPower(player, fruit(), false);

        // Kaishin's press must report CHARGING and the immediate release SUCCESS, the tap path
        // through the real manager.
        helper.assertTrue(AbilityManager.press(player, GuraAbilities.KAISHIN) == CastResult.CHARGING,
                "Kaishin must start charging");
        helper.assertTrue(AbilityManager.release(player, GuraAbilities.KAISHIN) == CastResult.SUCCESS,
                "tap release must fire");

        PlayerFruitData data = DFAttachments.data(player);
        // The remaining cooldown is measured against the level's current game time, so it is in
        // ticks.
        int left = data.cooldownTicksLeft(GuraAbilities.KAISHIN.id(), helper.getLevel().getGameTime());
        helper.assertTrue(left > 0, "cooldown must be running");

        // Recasting right away is blocked; once the cooldown has run out it works again.
        helper.assertTrue(AbilityManager.press(player, GuraAbilities.KAISHIN) == CastResult.COOLDOWN,
                "recast must be blocked by the cooldown");
        // Waiting one tick past the remaining cooldown makes sure it has fully run out; with 60
        // ticks left the check runs after 61. The timeout of 200 ticks must cover this wait.
        helper.runAfterDelay(left + 1, () -> {
            helper.assertTrue(AbilityManager.press(player, GuraAbilities.KAISHIN) == CastResult.CHARGING,
                    "cast must work again after the cooldown");
            cleanup(helper, player);
            helper.succeed();
        });
    }

    /** No energy ⇒ no cast, and idle regeneration brings it back. */
    @GameTest(template = PLATFORM)
    public static void energyIsRequiredAndRegenerates(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer player = player(helper, new BlockPos(2, 1, 2));
        FruitRules.grantPower(player, fruit(), false);
        PlayerFruitData data = DFAttachments.data(player);
        // Energy is set to zero, and the last combat tick is put far in the past, so the player
        // counts as out of combat and idle regeneration can apply.
        data.setEnergy(0f);
        data.setLastCombatTick(-100_000); // outside combat, so regen applies

        helper.assertTrue(AbilityManager.press(player, GuraAbilities.GEKISHIN) == CastResult.NO_ENERGY,
                "cast without energy must fail");

        // The server tick handler is called 40 times directly instead of waiting 40 game ticks, so
        // regeneration is checked at once. It must lift energy above 1.
        for (int i = 0; i < 40; i++) {
            CoreEvents.tickServer(player, data);
        }
        helper.assertTrue(data.energy() > 1f, "energy must regenerate, was " + data.energy());

        cleanup(helper, player);
        helper.succeed();
    }

    // ===============================================================
    // Weaknesses
    // ===============================================================

    /** Deep water suppresses the powers; standing on dry land, they return at once. */
    @GameTest(template = PLATFORM)
    public static void waterSuppressesThePowers(GameTestHelper helper) {
        freeWorldFruit(helper);
        // Water fills both blocks of the player's column, at the feet and at head height, so the
        // player counts as submerged and not just standing in shallow water.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 2, 1), Blocks.WATER);
        FakePlayer wet = player(helper, new BlockPos(1, 1, 1));
        FruitRules.grantPower(wet, fruit(), false);

        helper.assertTrue(Weakness.isSubmerged(wet), "player must count as submerged");
        helper.assertTrue(Weakness.isSuppressed(wet), "powers must be suppressed in deep water");
        helper.assertTrue(AbilityManager.press(wet, GuraAbilities.GEKISHIN) == CastResult.SUPPRESSED,
                "casting must be blocked in water");

        // The new position is centred on a block with no water, and suppression must lift with no
        // tick in between.
        wet.moveTo(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
        helper.assertTrue(!Weakness.isSuppressed(wet), "dry land must lift the suppression");

        cleanup(helper, wet);
        helper.succeed();
    }

    // ===============================================================
    // Migration
    // ===============================================================

    /** The legacy identifiers still resolve. */
    @GameTest(template = PLATFORM)
    public static void legacyIdsResolve(GameTestHelper helper) {
        ResourceLocation oldFruit = ResourceLocation.fromNamespaceAndPath("gura_gura", "gura_gura_no_mi");
        // Lookups compare identity, so an id in the gura_gura namespace must resolve to the very
        // item and attachment type now registered.
        helper.assertTrue(BuiltInRegistries.ITEM.get(oldFruit) == GuraItems.FRUIT.get(),
                "gura_gura:gura_gura_no_mi must resolve to the new item");

        ResourceLocation oldAttachment = ResourceLocation.fromNamespaceAndPath("gura_gura", "power");
        helper.assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.get(oldAttachment)
                        == DFAttachments.PLAYER_DATA.get(),
                "gura_gura:power must resolve to the new attachment");

        // An item saved in the old id with the old component id must load as the new fruit.
        UUID instance = UUID.randomUUID();
        // The stack NBT is built by hand with the gura_gura item id and component key. The UUID is
        // stored as the usual four-int array.
        CompoundTag components = new CompoundTag();
        components.put("gura_gura:fruit_instance",
                new IntArrayTag(UUIDUtil.uuidToIntArray(instance)));

        CompoundTag stackTag = new CompoundTag();
        stackTag.putString("id", "gura_gura:gura_gura_no_mi");
        stackTag.putInt("count", 1);
        stackTag.put("components", components);

        // parseOptional gives an empty stack instead of throwing when parsing fails, so the is()
        // check below is what catches a failed load.
        ItemStack stack = ItemStack.parseOptional(helper.getLevel().registryAccess(), stackTag);
        helper.assertTrue(stack.is(GuraItems.FRUIT.get()),
                "old stack must load as the new fruit item, was " + stack);
        helper.assertTrue(instance.equals(stack.get(DFDataComponents.FRUIT_INSTANCE.get())),
                "old fruit_instance component must survive");
        helper.succeed();
    }

    /** The legacy power data decodes: fruit, mastery and energy survive, the aura flag does not. */
    @GameTest(template = PLATFORM)
    public static void legacyPowerDataDecodes(GameTestHelper helper) {
        // Player data in the format with has_fruit, mastery, energy and aura keys, decoded by the
        // current codec.
        CompoundTag old = new CompoundTag();
        old.putBoolean("has_fruit", true);
        old.putInt("mastery", 4);
        old.putFloat("energy", 55f);
        old.putBoolean("aura", true);

        // getOrThrow turns a decode error into an exception, which fails the test.
        PlayerFruitData data = PlayerFruitData.CODEC
                .parse(NbtOps.INSTANCE, old).getOrThrow();
        helper.assertTrue(GuraGura.ID.equals(data.fruitId()),
                "has_fruit must mean the Gura Gura no Mi, was " + data.fruitId());
        helper.assertTrue(data.mastery() == 4 && data.energy() == 55f, "mastery and energy must survive");
        // The aura flag is set in the input but must not come back as an active toggle.
        helper.assertTrue(!data.hasActiveToggles(), "the old aura flag is not restored (auras reset on login)");
        helper.succeed();
    }

    // ===============================================================
    // Mastery
    // ===============================================================

    /** XP levels the fruit up and raises the energy ceiling. */
    @GameTest(template = PLATFORM)
    public static void masteryLevelsUp(GameTestHelper helper) {
        freeWorldFruit(helper);
        FakePlayer player = player(helper, new BlockPos(2, 1, 2));
        FruitRules.grantPower(player, fruit(), false);
        PlayerFruitData data = DFAttachments.data(player);

        int before = data.mastery();
        int maxBefore = Mastery.maxEnergy(data);

        // 1000 XP must be enough for at least one level up, and the energy ceiling, which depends
        // on mastery, must rise with it.
        Mastery.addXp(player, data, 1_000f);

        helper.assertTrue(data.mastery() > before, "mastery must increase");
        helper.assertTrue(Mastery.maxEnergy(data) > maxBefore, "max energy must grow with mastery");

        cleanup(helper, player);
        helper.succeed();
    }
}
