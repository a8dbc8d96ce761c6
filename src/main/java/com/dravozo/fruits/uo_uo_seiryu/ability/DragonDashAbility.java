/*
 * Lunges the caster along their look direction for dashTicks ticks, covering the full range in
 * equal steps and ramming entities near their body. The movement, block shoving and hits all run
 * in one scheduled callback that rechecks the player each tick, and a shared set keeps any entity
 * from being hit twice in one dash. When the lunge ends or the player is gone, a damped push
 * leaves a short slide.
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

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Dash. A swift draconic lunge that rams everything in its path.
 *
 * Burst forward in the look direction over a few ticks, hitting each entity once.
 */
public class DragonDashAbility extends Ability {

    public DragonDashAbility() {
        super(UoUoSeiryu.id("dragon_dash"), CastType.INSTANT, AbilityStats.builder()
                .energy(15).cooldown(60).mastery(1)
                .damage(5.0).range(10.0).knockback(1.6)
                .extra("dashTicks", 4.0, 2, 20, "Duration of the lunge.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(0.8).reaction(PhysicsProfile.Reaction.DASH).blockDamage(0.0).manual().build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        int dash = (int) ctx.extra("dashTicks");
        Vec3 dir = AimHelper.look(player);
        // Per-tick step that covers exactly the range over the dash, e.g. range 10 over 4 ticks
        // gives 2.5 blocks a tick.
        double speed = ctx.range() / dash;
        Vec3 start = player.position();

        // Busy for the dash plus one tick, so the residual slide also runs before another cast.
        AbilityManager.setBusy(player, dash + 1);
        ServerFx.animate(player, ctx.animation(UoUoSeiryu.anim("dragon_dash")));
        ServerFx.send(player, SeiryuFx.DASH_STREAK, start, start.add(dir.scale(ctx.range())),
                1f, ctx.seed(), dash + 8);

        // Hit radius grows with player scale but never drops below 1.2 for small players.
        double radius = 1.2 * Math.max(1f, player.getScale());
        // Shared across ticks of the callback; an entity hit on one tick is filtered out of every
        // later query.
        Set<Entity> struck = new HashSet<>();
        ServerScheduler.schedule(level, 0, age -> {
            // Any of these failing, or the dash running out, falls through to the slide and ends
            // the callback.
            if (player.isAlive() && !player.isRemoved() && player.level() == level && age < dash) {
                Targeting.moveSelf(player, dir.scale(speed));
                // Cleared each step so the lunge itself never builds up fall damage.
                player.fallDistance = 0f;
                // Shove loose blocks along the dash path.
                BlockImpactService.push(ctx, ImpactShape.sphere(player.getBoundingBox().getCenter(), radius + 0.6),
                        dir, 0.3);
                for (Entity e : Targeting.inRadius(level,
                        player.getBoundingBox().getCenter(), radius,
                        x -> Targeting.canHurt(player, x) && !struck.contains(x))) {
                    struck.add(e);
                    ctx.hurt(e, ctx.damage());
                    Targeting.launch(e, dir.scale(ctx.knockback()).add(0, 0.4, 0));
                }
                return false;
            }
            // Brief residual drift so the dash ends with a short slide, not a full stop.
            if (player.isAlive()) Targeting.moveSelf(player, player.getDeltaMovement().scale(0.3));
            // Returning true ends the scheduled callback; the false above keeps it going each
            // tick.
            return true;
        });
    }
}
