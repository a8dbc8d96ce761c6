/*
 * Launches a BoogerBomb from a point just below and in front of the eyes. Its blast is built by
 * spec and its fuse is taken from the fuseTicks extra, so everything the projectile needs is
 * handed over at shoot time. activate only aims, sends the launch effect and plays the flick
 * animation.
 */
package com.dravozo.fruits.bomu_bomu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuFx;
import com.dravozo.fruits.bomu_bomu.entity.BoogerBomb;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Nose Fancy Cannon — a flicked "booger" ({@link BoogerBomb}) that clings for a short fuse and then
 * goes off in place with a small blast.
 */
public class NoseFancyCannonAbility extends Ability {
    public NoseFancyCannonAbility() {
        super(BomuBomu.id("nose_fancy_cannon"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(5).cooldown(300).mastery(2)
                        .damage(5.0).range(1.8)
                        .knockback(0.5).blockDamage(true) // range = the booger's blast radius
                        .extra("shotSpeed", 1.5, 0.2, 5.0, "Launch speed (blocks per tick).")
                        .extra("fuseTicks", 3.0, 0.0, 5.0, "Ticks a booger clings before it goes off (0 = on contact).")
                        .extra("maxPlayerDamage", 6.0, 0.0, 200.0, "Most damage one blast deals to a player (PvP cap).")
                        .build());
    }

    @Override
    public boolean coatable() {
        return true;
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL).force(0.5).blockDamage(0.35).manual().build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // The launch point sits 0.12 below the eyes and 0.25 forward along the horizontal look, so
        // the booger starts in front of the face rather than inside the head.
        Vec3 nose = player.getEyePosition().add(0, -0.12, 0).add(ctx.horizontalLook().scale(0.25));
        // Half of the player's horizontal motion is added to the shot and vertical motion is
        // dropped; running at 0.2 blocks per tick adds 0.1, while jumping or falling leaves the
        // arc unchanged.
        Vec3 velocity = ctx.aimFrom(nose).scale(ctx.extra("shotSpeed"))
                .add(player.getDeltaMovement().multiply(1, 0, 1).scale(0.5));
        // The fuse is truncated and then clamped to 0..5, so 3.0 gives 3 ticks and 4.9 gives 4.
        BoogerBomb.shoot(player, nose, velocity, spec(ctx), Mth.clamp((int) ctx.extra("fuseTicks"), 0, 5));
        ServerFx.send(player, BomuFx.CANNON_FIRE, nose, velocity, 1f, player.getRandom().nextLong(), 0);
        ServerFx.animate(player, ctx.animation(BomuBomu.id("nose_flick")));
    }

    /** The booger's blast: the radius is the range. */
    public static ExplosionSpec spec(AbilityContext ctx) {
        // Unlike the punch and the shot, the radius has no maxRadius cap; at the base range of 1.8
        // it always uses the SMALL profile.
        float radius = ctx.range();
        return new ExplosionSpec(radius, radius, 0.6f, ctx.damage(), ctx.knockback(),
                0f, ExplosionProfile.SMALL, BomuAbilities.CANNON.id());
    }
}
