/*
 * Implements an instant punch with a wind-up: activation marks the player busy, starts the wind-up
 * animation and charge effect, and schedules the strike after windupTicks. The strike lunges the
 * player forward, picks the nearest hurtable entity in a 28-degree cone and damages blocks along
 * that cone. It then either launches that target or, on a miss, sends a weaker shockwave at
 * whatever is pushable close ahead. A launched target is then polled by a scheduled task until it
 * lands, and a ring of impact damage then hits hurtable mobs around the landing point.
 */
package com.dravozo.fruits.gura_gura.ability;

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
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Charging fist punch that launches struck mobs skyward. */
public class GekishinAbility extends Ability {

    @Override
    public boolean coatable() {
        return true;
    }

    public GekishinAbility() {
        super(GuraGura.id("gekishin"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(22)
                        .cooldown(90)
                        .mastery(1)
                        .damage(24f)
                        .range(4.5f)
                        .knockback(3.0f)
                        .extra("windupTicks", 5, 0, 40, "Wind-up before the punch lands.")
                        .extra("launchUp", 0.55, 0.0, 3.0, "Upward component of the launch.")
                        .extra("impactDamage", 9.0, 0.0, 200.0, "Damage of the impact ring where the target lands.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(1.0)
                .reaction(PhysicsProfile.Reaction.DASH)
                .blockDamage(0.3)
                .manual()
                .build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        int windup = (int) ctx.extra("windupTicks");
        // The busy lock lasts four ticks past the strike, so with the default wind-up of 5 the
        // player is locked for 9 ticks.
        AbilityManager.setBusy(player, windup + 4);
        ServerFx.animate(player, ctx.animation(GuraGura.anim("gekishin")));
        // windupTicks may be 0, so the charge effect is given at least one tick.
        ServerFx.chargeStart(player, this, Math.max(1, windup), ctx.seed());

        // The strike reuses this context, so seed, level and stats are the ones from activation.
        ServerScheduler.later(ctx.level(), windup, () -> strike(ctx));
    }

    private void strike(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // If the player died or was removed during the wind-up, the strike does nothing.
        if (!player.isAlive() || player.isRemoved()) return;
        ServerFx.chargeStop(player, this, true);

        ServerLevel level = ctx.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = AimHelper.look(player);
        Vec3 flat = ctx.horizontalLook();

        // A small lunge forward with the punch.
        Vec3 lunge = flat.scale(0.75).add(0.0, Math.max(player.getDeltaMovement().y, 0.05), 0.0);
        // The vertical part keeps the player's current upward speed, with a floor of 0.05, so a
        // rising player is not pulled down by the lunge.
        StructureForces.takeoff(player, lunge);
        Targeting.launch(player, lunge);

        // The search reaches one block past the stat range (5.5 blocks by default), and only
        // entities the player can hurt are candidates.
        List<Entity> candidates = Targeting.inCone(level, eye, look, ctx.range() + 1.0, Math.toRadians(28),
                e -> Targeting.canHurt(player, e));
        // Nearest by squared distance to the eye; an empty cone gives null, which selects the miss
        // branch below.
        Entity target = candidates.stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(eye)))
                .orElse(null);

        // Block impact along the punch cone, weaker on a miss.
        BlockImpactService.strike(ctx,
                ImpactShape.cone(eye, look, ctx.range() + 1.0, Math.toRadians(28)),
                look, target == null ? 0.6 : 1.0);
        // The deflect sweep uses a wider 35-degree cone than the 28-degree hit cone.
        QuakeDeflect.sweep(player,
                ImpactShape.cone(eye, look, ctx.range() + 1.0, Math.toRadians(35)), look);
        if (target == null) {
            // Miss: a short recoil shockwave instead.
            Vec3 hitPos = eye.add(look.scale(2.0));
            ServerFx.send(player, GuraFx.GEKISHIN_HIT, hitPos, look, 0.5f, ctx.seed(), -1);
            // The miss shockwave uses canPush rather than canHurt and a fixed 4-block reach; with
            // defaults it deals 24 × 0.35 = 8.4 damage and pushes with 1.5 along the look plus 0.3
            // upward.
            for (Entity e : Targeting.inCone(level, eye, look, 4.0, Math.toRadians(35), x -> Targeting.canPush(player, x))) {
                ctx.hurt(e, ctx.damage() * 0.35f);
                Targeting.launch(e, look.scale(ctx.knockback() * 0.5).add(0, 0.3, 0));
            }
            // Returning here means no landing task is scheduled on a miss.
            return;
        }

        Vec3 hitPos = target.getBoundingBox().getCenter();
        ctx.hurt(target, ctx.damage());
        // Aiming upward adds lift: at look.y = 0.5 the vertical part is 0.55 + 0.6 = 1.15, while
        // the horizontal part is the flat look scaled by knockback (3.0 by default).
        Vec3 launch = flat.scale(ctx.knockback()).add(0.0, ctx.extra("launchUp") + Math.max(0, look.y) * 1.2, 0.0);
        Targeting.launch(target, launch);
        ServerFx.send(player, GuraFx.GEKISHIN_HIT, hitPos, look, 1.0f, ctx.seed(), target.getId());
        ServerFx.send(target, GuraFx.LAUNCH_TRAIL, hitPos, launch.normalize(), 1.0f, ctx.seed(), 40);

        // Landing shockwave: the launched body hits the ground and damages nearby mobs.
        float impactDamage = (float) ctx.extra("impactDamage") * ctx.damage() / (float) ctx.config().damage();
        ServerScheduler.schedule(level, 2, age -> {
            // A dead target, or one that changed level, ends the task without a shockwave.
            if (!target.isAlive() || target.level() != level) return true;
            // Ground contact counts only after two ticks, so the target still standing at launch
            // does not trigger it at once; after 40 ticks the shockwave fires anyway.
            boolean landed = (age > 2 && (target.onGround() || target.horizontalCollision || target.isInWater())) || age > 40;
            if (!landed) return false;
            Vec3 at = target.position();
            ServerFx.sendNear(level, GuraFx.IMPACT_RING, target.getId(), at, Vec3.ZERO, 2.5f, ctx.seed(), 0, 64);
            for (Entity e : Targeting.inRadius(level, at, 2.5, x -> Targeting.canHurt(player, x))) {
                ctx.hurt(e, impactDamage);
            }
            return true;
        });
    }
}
