/*
 * Casting plays the roar animation, marks the caster busy and schedules the real roar ROAR_DELAY
 * ticks later through ServerScheduler, carrying the same AbilityContext into it. The delayed roar
 * makes three passes from one mouth point, look vector and cone. First it hurts, debuffs and
 * launches pushable entities in the cone. Then it turns back projectiles owned by anyone other
 * than the caster. Last it pushes blocks and sends the roar effect and screen shake.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon roar: a delayed cone that hurts, slows and launches targets and turns
 * back foreign projectiles inside it.
 */
public class RoarAbility extends Ability {

    public static final int ROAR_DELAY = 6;

    public RoarAbility() {
        super(UoUoSeiryu.id("roar"), CastType.INSTANT,
                AbilityStats.builder().energy(30).cooldown(240).mastery(6)
                        .damage(4.0).range(16.0).knockback(2.5)
                        .extra("stunTicks", 50.0, 0.0, 400.0, "Slowness / weakness duration on hit targets.")
                        .extra("coneOpening", 120.0, 10.0, 360.0, "Opening angle of the roar in degrees.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(1.2).blockDamage(0.0)
                .manual().build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerFx.animate(player, UoUoSeiryu.anim("dragon/roar"));
        AbilityManager.setBusy(player, 20);
        ServerScheduler.later(ctx.level(), ROAR_DELAY, () -> roar(ctx));
    }

    private void roar(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // The caster can die or be removed during the delay, so the roar is dropped instead of
        // firing from them.
        if (!player.isAlive() || player.isRemoved()) return;
        ServerLevel level = ctx.level();
        Vec3 mouth = SeiryuCombat.mouth(player);
        Vec3 look = AimHelper.look(player);
        double range = ctx.range();
        double opening = ctx.extra("coneOpening");
        // The entity cone, the projectile test and the block cone all use half the opening: the
        // default 120 degrees becomes 60 degrees, about 1.047 radians.
        double halfOpening = Math.toRadians(opening * 0.5);
        int stun = (int) ctx.extra("stunTicks");

        for (Entity target : Targeting.inCone(level, mouth, look, range, halfOpening, e -> Targeting.canPush(player, e))) {
            Vec3 center = target.getBoundingBox().getCenter();
            // Strength fades linearly over 1.2 times the range and never drops below 0.3. With
            // range 16, a target 8 blocks out gets 1 - 8/19.2 ≈ 0.58, and one at 16 blocks would
            // get about 0.17, which is clamped to 0.3.
            float falloff = (float) Mth.clamp(1.0 - center.distanceTo(mouth) / (range * 1.2), 0.3, 1.0);
            Vec3 dir = center.subtract(mouth);
            // A target almost at the mouth has no usable direction, so it is pushed along the look
            // vector. Otherwise the push blends 60% look with 40% radial direction and is
            // renormalised.
            dir = dir.lengthSqr() < 1.0E-4 ? look : look.scale(0.6).add(dir.normalize().scale(0.4)).normalize();

            if (target instanceof LivingEntity living && Targeting.canHurt(player, target)) {
                ctx.hurt(target, ctx.damage() * falloff);
                if (stun > 0) {
                    // Amplifiers 3 and 1 give Slowness IV and Weakness II for stunTicks ticks; a
                    // stunTicks of 0 applies neither.
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, stun, 3), player);
                    living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, stun, 1), player);
                }
            }
            // Targets that can be pushed but not hurt are still launched. With knockback 2.5 and
            // falloff 0.58, the push is about 1.46 along dir plus 0.26 upward.
            Targeting.launch(target, dir.scale(ctx.knockback() * falloff).add(0, 0.45 * falloff, 0));
        }

        double cosHalf = Math.cos(halfOpening);
        AABB volume = new AABB(mouth, mouth).inflate(range);
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, volume, proj -> proj.getOwner() != player)) {
            Vec3 to = p.position().subtract(mouth);
            double dist = to.length();
            // The query box is a cube, so this trims it to a sphere; a projectile at the mouth is
            // skipped to avoid dividing by zero below.
            if (dist > range || dist <= 1.0E-4) continue;
            // This is look projected onto the unit direction to the projectile; with the default
            // opening, cosHalf is 0.5.
            if (to.dot(look) / dist >= cosHalf) {
                p.setDeltaMovement(to.normalize().scale(1.6));
                // hurtMarked makes the server send the new velocity to clients.
                p.hurtMarked = true;
            }
        }

        BlockImpactService.push(ctx, ImpactShape.cone(mouth, look, range, halfOpening), look, 1.0);
        ServerFx.send(player, SeiryuFx.ROAR, mouth, look, (float) range, ctx.seed(), (int) opening);
        ServerFx.shake(level, mouth, 0.7F, (int) (range * 2.5));
    }
}
