/*
 * A charged sand shot with two outcomes. On release, a charge below TAP fires a fast, weak blast,
 * and a charge at or above it throws a slower, falling ball whose size, blast radius, damage and
 * knockback grow with the charge. launch() sends the client effect, tracks a SandFlight and steps
 * the shot each tick against blocks and entities. On the first contact, or when the lifetime runs
 * out, it calls impact(), which hurts only the struck body for a tap and applies a falling-off
 * shockwave for a ball. The charge callbacks only animate and keep the arm turned to sand.
 */
package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.suna_suna.SunaEffects;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaSuna;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 "Sables Pesado": a charged sand shot. A tap fires a quick, weak blast; a
 longer hold throws a heavy ball that bursts into a dehydrating shockwave.
 */
public class SablesPesadoAbility extends SandTechnique {

    /** Charge at or above which a release throws the heavy ball instead of the quick blast. */
    public static final float TAP = 0.3f;

    public SablesPesadoAbility() {
        super("sables_pesado", CastType.CHARGED, AbilityStats.builder()
                .energy(12).cooldown(30).mastery(1)
                .damage(7.0).range(48.0).knockback(1.2)
                .extra("blastSpeed", 2.2, 0.4, 4.0, "Speed of the quick blast (tap), blocks per tick.")
                .extra("ballSpeed", 1.4, 0.3, 3.0, "Speed of the heavy ball (hold), blocks per tick.")
                .extra("shockRadius", 4.0, 1.0, 12.0, "Radius of the ball's shockwave at full charge.")
                .extra("dehydrateSeconds", 6.0, 0.0, 60.0,
                        "Seconds of Dehydrated the shockwave leaves (level I, II at full charge).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(1.0).blockDamage(0.4)
                .manual().build();
    }

    @Override
    public int maxChargeTicks() {
        // The charge hold is capped at 30 ticks.
        return 30;
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerFx.animate(player, ctx.animation(SunaSuna.id("sables_pesado")));
        sandArm(player, 15);
    }

    @Override
    public void onChargeTick(AbilityContext ctx, int ticks) {
        // Every 10 ticks the sand arm is renewed for 15 ticks, so each refresh overlaps the last
        // and the arm stays sand during the whole charge.
        if (ticks % 10 == 0) sandArm(ctx.player(), 15);
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        float charge = ctx.charge();
        // The split is exact at the boundary: a charge of 0.3 already counts as heavy.
        boolean heavy = charge >= TAP;
        ServerFx.animate(player, ctx.animation(SunaSuna.id(
                heavy ? "sables_pesado_release" : "sables_pesado_tap")));
        sandArm(player, heavy ? 12 : 8);

        final double speed = ctx.extra(heavy ? "ballSpeed" : "blastSpeed");
        // The ball grows with the charge.
        final float size = heavy ? 0.55f + 0.65f * charge : 0.3f;
        Vec3 start = hand(player);
        // The shot keeps the caster's carrier velocity; standing still it is just the look.
        Vec3 velocity = AimHelper.look(player).scale(speed).add(PhysicsWorld.carrierVelocity(player));
        // The lifetime is enough ticks to cover the range at this speed, rounded up: with the
        // defaults, 48 / 2.2 gives 22 ticks for a tap and 48 / 1.4 gives 35 for a ball.
        int lifetime = Mth.ceil(ctx.range() / speed);

        launch(ctx, start, velocity, size, heavy, charge, ctx.seed(), lifetime);
    }

    /** Launch point: ahead of the eyes, a little to the right and below. */
    public static Vec3 hand(ServerPlayer player) {
        Vec3 look = AimHelper.look(player);
        // (-z, 0, x) is the horizontal perpendicular to the right of the look; looking along +z it
        // points to -x.
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // Looking straight up or down leaves almost no horizontal part, so a fixed +x side stands
        // in for it to avoid normalising a near-zero vector.
        right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
        return player.getEyePosition().add(look.scale(0.55))
                .add(right.scale(0.32)).add(0, -0.3, 0);
    }

    /**
     * Flies the shot tick by tick: swept against entities and blocks,
     * detonating on the first of either or when its lifetime runs out.
     */
    private void launch(AbilityContext ctx, Vec3 start, Vec3 velocity, float size,
                        boolean heavy, float charge, long seed, int lifetime) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();

        // The sign of the lifetime tells clients whether this is the heavy ball.
        ServerFx.sendNear(level, SunaFx.PESADO, player.getId(), start, velocity,
                size, seed, lifetime * (heavy ? 1 : -1), 128.0);
        // The array holds the position and velocity, so each run of the scheduled lambda can
        // update them between ticks.
        Vec3[] state = {start, velocity};
        // Only the ball drops, by 0.003 blocks per tick per tick; the tap flies straight.
        double gravity = heavy ? 0.003 : 0;
        // The tracked body uses the same radius as the entity sweep below, 0.45 × size + 0.2.
        SandFlight flight = SandFlight.track(level, player, start,
                0.45 * size + 0.2, seed, size, SandFlight.PESADO);
        ServerScheduler.schedule(level, 1, age -> {
            // If the caster is gone, has changed level, or the flight was broken, the shot ends
            // with no impact at all.
            if (player.isRemoved() || player.level() != level || flight.broken()) {
                flight.end();
                return true;
            }
            Vec3 breath = state[0];
            Vec3 v = state[1];
            Vec3 next = breath.add(v);
            // Fluids count in the clip, so the shot stops on the surface of water as well as on
            // solid colliders.
            BlockHitResult hit = PhysicsWorld.clip(level, new ClipContext(breath, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
            Vec3 wallAt = hit.getType() == HitResult.Type.MISS ? next : hit.getLocation();
            // Swept along the travelled path up to the wall, not just the step's endpoint.
            List<Entity> in = Targeting.inCapsule(level, player, breath, wallAt, 0.45 * size + 0.2);
            // Returning false here keeps the shot flying; it only moves on while nothing was hit
            // and the age is under the lifetime.
            if (in.isEmpty() && hit.getType() == HitResult.Type.MISS && age < lifetime) {
                state[0] = next;
                flight.moveTo(next);
                // Gravity is applied after the move, so it first changes the next step.
                state[1] = v.add(0, -gravity, 0);
                return false;
            }
            // Only the first entity returned is treated as struck, and the burst happens at its
            // box centre; otherwise it happens at the wall point, or at the last step's end when
            // the lifetime ran out.
            Vec3 detonation = in.isEmpty() ? wallAt : in.get(0).getBoundingBox().getCenter();
            flight.end();
            // The velocity passed on is the one for this step, before gravity is added again.
            impact(ctx, detonation, v, size, heavy, charge, seed, in.isEmpty() ? null : in.get(0));
            return true;
        });
    }

    private void impact(AbilityContext ctx, Vec3 at, Vec3 velocity, float size,
                        boolean heavy, float charge, long seed, Entity struck) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // A near-zero velocity falls back to the caster's look, so the direction can be
        // normalised.
        Vec3 dir = velocity.lengthSqr() < 1.0e-6 ? AimHelper.look(player) : velocity.normalize();

        if (!heavy) {
            // A quick, weak blast: only the struck body is hurt.
            if (struck != null && ctx.hurt(struck, ctx.damage() * 0.55f)) {
                Targeting.launch(struck, dir.scale(ctx.knockback() * 0.5).add(0, 0.15, 0));
            }
            BlockImpactService.push(ctx, ImpactShape.sphere(at, 1.0), dir, 0.3,
                    PhysicsProfile.Impact.DIRECTIONAL);
            ServerFx.sendNear(level, SunaFx.PESADO_IMPACT, player.getId(), at, velocity,
                    0.8f, seed, 0, 96.0);
            return;
        }

        // Heavy: shockwave, strongest at the centre.
        double radius = ctx.extra("shockRadius") * (0.45 + 0.55 * charge);
        int seconds = (int) ctx.extra("dehydrateSeconds");
        int levels = charge >= 0.9f ? 2 : 1;
        for (Entity e : Targeting.inRadius(level, at, radius,
                e -> Targeting.canHurt(player, e))) {
            // The falloff divides the distance by 1.4 times the radius, so a target at the edge
            // would get 0.29, which the clamp raises to 0.35.
            float falloff = (float) Mth.clamp(
                    1.0 - e.getBoundingBox().getCenter().distanceTo(at) / (radius * 1.4), 0.35, 1.0);
            // At full charge the centre hit is 1.2 × the base damage, 8.4 with the defaults.
            if (ctx.hurt(e, ctx.damage() * (0.6f + 0.6f * charge) * falloff)) {
                Vec3 out = e.position().subtract(at);
                // A target right above or below the centre has no horizontal offset, so it is
                // pushed along the shot's direction instead.
                Vec3 push = out.horizontalDistanceSqr() < 1.0e-4 ? dir
                        : new Vec3(out.x, 0, out.z).normalize();
                Targeting.launch(e, push.scale(ctx.knockback() * (1.0 + charge) * falloff)
                        .add(0, 0.35 * falloff, 0));
                // A dehydrateSeconds of 0 turns the effect off, and only living entities can
                // receive it.
                if (seconds > 0 && e instanceof LivingEntity living) {
                    SunaEffects.dehydrate(living, seconds, levels, 4, player);
                }
            }
        }
        BlockImpactService.strike(ctx, ImpactShape.sphere(at, radius), dir, 0.6 + 0.6 * charge);
        ServerFx.shake(level, at, 0.2f + 0.3f * charge, 24);
        // The 1 here, against the 0 sent for a tap, marks the impact effect as the heavy one.
        ServerFx.sendNear(level, SunaFx.PESADO_IMPACT, player.getId(), at, velocity,
                (float) radius, seed, 1, 96.0);
    }
}
