/*
 * Game tests for the supa_supa fruit: mastery gating of its abilities, Steel Body's absorption and
 * its end when energy runs out, and the skate motion's speed cap and braking. The two tests that
 * need a player build one with user, which frees the fruit in the world data, grants it and sets
 * energy to 1000. They end with done, which cancels the player's abilities, forgets them, removes
 * the power and frees the fruit again before reporting success. The skate test calls SkateMotion's
 * step function directly and needs no player.
 */
package com.dravozo.fruits.supa_supa.gametest;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.fruits.supa_supa.SkateMotion;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.ability.SteelBodyAbility;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix off, "platform" names the template directly under the "dravozo" namespace
 * rather than a class-prefixed one.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class SupaGameTests {

    /**
     * The template name shared by every test; it resolves in the dravozo namespace because
     * prefixing is off.
     */
    private static final String PLATFORM = "platform";

    private SupaGameTests() {}

    /**
     * Each call builds a fake player with a fresh random UUID and places it at the centre of the
     * given block, relative to the test structure, at yaw 0 and pitch 0 with no motion.
     */
    static FakePlayer user(GameTestHelper helper, BlockPos relative) {
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "supa_test"));
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        player.setDeltaMovement(Vec3.ZERO);
        // The fruit is marked free before it is granted, so the grant starts from the fruit
        // unclaimed in this world's data.
        WorldFruitData.get(helper.getLevel().getServer()).setFree(SupaSupa.fruit());
        FruitRules.grantPower(player, SupaSupa.fruit(), false);
        // Energy is set high so the drain check in supaSteelBodyBlows has a reserve to lower.
        DFAttachments.data(player).setEnergy(1000f);
        return player;
    }

    /**
     * Teardown runs in order: abilities are cancelled while the power is still held, forget is
     * called with the UUID, then the power is removed and the fruit freed so later tests can grant
     * it again.
     */
    static void done(GameTestHelper helper, FakePlayer player) {
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        FruitRules.removePower(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(SupaSupa.fruit());
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void supaUnlockGating(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));

        // Mastery 1 is below every unlock level named in the messages (2, 3, 5, 8), so each press
        // must return LOCKED.
        DFAttachments.data(player).setMastery(1);
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.STEEL_BODY) == CastResult.LOCKED,
                "Steel Body at mastery 2");
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.BLADE_SKATES) == CastResult.LOCKED,
                "Blade Skates at mastery 3");
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.SPIRAL_HOLLOW) == CastResult.LOCKED,
                "Spiral Hollow at mastery 5");
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.SUPER_SLASH) == CastResult.LOCKED,
                "Super Slash at mastery 8");

        // At mastery 8 Super Slash unlocks, and the press answers CHARGING rather than casting at
        // once.
        DFAttachments.data(player).setMastery(8);
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.SUPER_SLASH) == CastResult.CHARGING,
                "Super Slash charges at mastery 8");

        done(helper, player);
    }

    /**
     * Steel body turns blows aside with energy, blades and arrows are turned away, and it ends
     * itself when the reserve runs dry.
     */
    @GameTest(template = PLATFORM)
    public static void supaSteelBodyBlows(GameTestHelper helper) {
        FakePlayer player = user(helper, new BlockPos(2, 1, 2));
        // Mastery 2 is the unlock level for Steel Body named in the gating test.
        DFAttachments.data(player).setMastery(2);

        // CHANNELLING means the ability stays on after the press; active then confirms the steel
        // state is set.
        helper.assertTrue(AbilityManager.press(player, SupaAbilities.STEEL_BODY) == CastResult.CHANNELLING,
                "Steel Body holds");
        helper.assertTrue(SteelBodyAbility.active(player), "the body is steel");

        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 1, 2));
        DamageSources damage = helper.getLevel().damageSources();
        float energy = DFAttachments.data(player).energy();

        // A bare fist shrinks to 5 %.
        float fist = SteelBodyAbility.absorb(player, damage.mobAttack(zombie), 20f);
        // 20 damage times 0.05 gives 1, checked within 0.001 to allow for float error.
        helper.assertTrue(Math.abs(fist - 1f) < 0.001f, "a bare blow shrinks to 5 %: " + fist);
        // The check compares against the energy read before the blow, so it only shows that some
        // energy was spent.
        helper.assertTrue(DFAttachments.data(player).energy() < energy, "turning a blow aside costs energy");

        // Steel turns blades away completely.
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // The same zombie now holds an iron sword, so its mob attack must be absorbed completely.
        float sword = SteelBodyAbility.absorb(player, damage.mobAttack(zombie), 20f);
        helper.assertTrue(sword == 0f, "a blade does nothing to steel: " + sword);

        // Nor arrows.
        Arrow arrow = new Arrow(helper.getLevel(), zombie, new ItemStack(Items.ARROW), null);
        // The arrow is owned by the zombie and wrapped in an arrow damage source.
        float shot = SteelBodyAbility.absorb(player, damage.arrow(arrow, zombie), 20f);
        helper.assertTrue(shot == 0f, "an arrow does nothing to steel: " + shot);

        // Void damage passes through untouched.
        float voidHit = SteelBodyAbility.absorb(player, damage.fellOutOfWorld(), 20f);
        helper.assertTrue(voidHit == 20f, "the void passes every defence");

        // When the reserve runs dry the ability ends itself.
        DFAttachments.data(player).setEnergy(0f);
        // Ticking the manager once by hand runs the per-tick upkeep that must notice the empty
        // reserve.
        AbilityManager.tickPlayer(player, DFAttachments.data(player));
        helper.assertFalse(SteelBodyAbility.active(player), "Steel Body ends at 0 energy");

        // The zombie is discarded before done so it does not stay in the test area.
        zombie.discard();
        done(helper, player);
    }

    /**
     * Skating stays under its top speed, and brakes hard when you sneak.
     */
    @GameTest(template = PLATFORM)
    public static void supaSkateSpeedCap(GameTestHelper helper) {
        // Uses the skate ability's parameters with SkateMotion.step alone; no player or world is
        // involved.
        SkateMotion.Params p = SupaAbilities.BLADE_SKATES.params();

        // Push forward for 400 steps while weaving side to side: the cap must hold.
        Vec3 v = Vec3.ZERO;
        double top = 0;
        // Each step pushes forward at 1.0 and strafes +1 for the first 20 of every 40 steps and -1
        // for the rest. The fourth argument grows by 3 per step. The fifth is false only when i is
        // a multiple of 50 (0, 50, 100 ...), and the sixth stays false.
        for (int i = 0; i < 400; i++) {
            v = SkateMotion.step(v, 1.0, i % 40 < 20 ? 1.0 : -1.0, i * 3f, i % 50 != 0, false, p);
            top = Math.max(top, v.length());
        }
        // 1e-6 allows for rounding at the cap; the 80 % check that follows shows the run really
        // got close to the cap.
        helper.assertTrue(top <= p.maxSpeed() + 1e-6, "never past the top speed: " + top);
        helper.assertTrue(top > p.maxSpeed() * 0.8, "pushing on reaches near the top speed: " + top);

        // Sneak brakes it to a stand.
        Vec3 braked = v;
        // Twenty steps with no input and both flags true, starting from the velocity where the
        // weave ended.
        for (int i = 0; i < 20; i++) braked = SkateMotion.step(braked, 0, 0, 0f, true, true, p);
        helper.assertTrue(braked.length() < 0.1, "sneaking brakes hard: " + braked.length());

        // Far below the vanilla moved-too-quickly limit.
        helper.assertTrue(p.maxSpeed() < 10.0, "far below the vanilla moved-too-quickly limit");
        // tooFast must let a move at exactly top speed pass and catch one at twice that speed.
        helper.assertTrue(!SkateMotion.tooFast(p.maxSpeed(), p.maxSpeed()), "top speed is fine");
        helper.assertTrue(SkateMotion.tooFast(p.maxSpeed() * 2, p.maxSpeed()), "twice the top speed is caught");
        // Calls succeed directly instead of done, because no player or fruit was granted.
        helper.succeed();
    }

}
