/*
 * Fires the bomb pistol as an ability. checkRequirements refuses the cast unless a pistol is held,
 * loaded and holding bomb breath. activate then spends a round, launches a BombBullet carrying the
 * blast from spec, and sends the sound, effect and animation. Both methods look up the hand
 * through BombPistolItem.hand on their own, and activate returns without doing anything if no
 * pistol is found.
 */
package com.dravozo.fruits.bomu_bomu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.BomuSounds;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Bomu Shot — fire a shot of bomb breath from the bomb pistol: a {@link BombBullet} that explodes
 * where it hits, or in the air once it has flown {@code maxDistance}.
 */
public class ExplosiveShotAbility extends Ability {
    public ExplosiveShotAbility() {
        // Range is the blast radius at the base stats, so with range 4.0 the maxRadius cap of 6.5
        // only matters once range passes it.
        super(BomuBomu.id("explosive_shot"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(14).cooldown(16).mastery(4)
                        .damage(16.0).range(4.0)
                        .knockback(1.3).blockDamage(true) // range = the blast radius
                        .extra("bulletSpeed", 5.0, 1.0, 12.0, "Speed of the shot of breath (blocks per tick).")
                        .extra("maxDistance", 96.0, 8.0, 256.0, "Blocks the breath flies before it goes off in the air.")
                        .extra("maxRadius", 6.5, 1.0, 16.0, "Cap of the blast radius (blocks); keep it below the Self-Destruct's.")
                        .extra("maxPlayerDamage", 18.0, 0.0, 200.0, "Most damage the blast deals to a player (PvP cap).")
                        .build());
    }

    @Override
    public boolean coatable() {
        return true;
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL).force(0.8).blockDamage(0.8).manual().build();
    }

    @Override
    public @Nullable Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        InteractionHand hand = BombPistolItem.hand(player);
        if (hand == null) {
            return Component.translatable("ability.dravozo.bomu_bomu.explosive_shot.no_pistol");
        }
        ItemStack pistol = player.getItemInHand(hand);
        // The empty check comes before the breath check, so an empty pistol reports empty rather
        // than plain air; passing null as the player makes the click audible to everyone nearby,
        // the shooter included.
        if (BombPistolItem.rounds(pistol) <= 0) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BomuSounds.SHOT_CLICK.get(), SoundSource.PLAYERS, 0.6f, 0.8f);
            return Component.translatable("ability.dravozo.bomu_bomu.explosive_shot.empty");
        }
        // Only a round of bomb breath can be fired as an explosive shot.
        if (!BombPistolItem.bombBreath(pistol)) {
            return Component.translatable("ability.dravozo.bomu_bomu.explosive_shot.plain_air");
        }
        return null;
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        InteractionHand hand = BombPistolItem.hand(player);
        if (hand == null) {
            return;
        }
        ItemStack pistol = player.getItemInHand(hand);
        // Players in creative mode (instabuild) fire without losing a round or durability.
        if (!player.getAbilities().instabuild) {
            BombPistolItem.setRounds(pistol, BombPistolItem.rounds(pistol) - 1);
            // The equipment slot follows the hand holding the pistol, so the durability loss and
            // any break land on the right slot.
            pistol.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // The item cooldown covers the pistol item itself, apart from the ability's own cooldown,
        // with its length taken from cooldownTicks(1f).
        player.getCooldowns().addCooldown(pistol.getItem(), cooldownTicks(1f));
        Vec3 muzzle = BombPistolItem.muzzle(player, hand);
        Vec3 dir = ctx.aimFrom(muzzle);
        // The last argument is the number of ticks needed to cover maxDistance at bulletSpeed,
        // rounded up: 96 / 5 = 19.2, which gives 20 ticks.
        BombBullet.shoot(player, muzzle, dir.scale(ctx.extra("bulletSpeed")), spec(ctx),
                (int) Math.ceil(ctx.extra("maxDistance") / ctx.extra("bulletSpeed")));
        // The pitch is randomized between 0.95 and 1.05 so repeated shots don't sound identical.
        player.level().playSound(null, muzzle.x, muzzle.y, muzzle.z, BomuSounds.SHOT_FIRE.get(),
                SoundSource.PLAYERS, 1.3f, 0.95f + player.getRandom().nextFloat() * 0.1f);
        ServerFx.send(player, BomuFx.SHOT_FIRE, muzzle, dir, 1f, ctx.seed(), hand == InteractionHand.MAIN_HAND ? 1 : 3);
        ServerFx.animate(player, ctx.animation(BomuBomu.id(
                hand == InteractionHand.MAIN_HAND ? "pistol_fire" : "pistol_fire_left")));
    }

    /** The bullet's blast: the radius is the range, capped by {@code maxRadius}. */
    public static ExplosionSpec spec(AbilityContext ctx) {
        // For example, range 4.0 gives radius 4.0 and the MEDIUM profile; range 6.0 gives 6.0 and
        // LARGE; range 8.0 is capped to 6.5, which is still LARGE.
        float radius = (float) Math.min(ctx.range(), ctx.extra("maxRadius"));
        return new ExplosionSpec(radius, radius, 1.0f, ctx.damage(), ctx.knockback(),
                0.04f, radius >= 5.5f ? ExplosionProfile.LARGE : ExplosionProfile.MEDIUM,
                BomuAbilities.SHOT.id());
    }
}
