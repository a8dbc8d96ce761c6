/*
 * An instant sand technique that throws a fan of blades, one every two ticks, toward the point the
 * player aims at. activate works out the blade count, the damage of one blade and how long a blade
 * lives, then schedules each blade's launch. At launch, each blade takes its own start offset and
 * fanned direction from the player's current look and hands them to fly. fly moves the blade one
 * velocity step per tick, checking blocks and entities, until it hits something or its lifetime
 * runs out. Every blade shares the cast's context, and its seed is offset by its index.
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
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaSuna;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DesertLaSpadaAbility extends SandTechnique {

    public DesertLaSpadaAbility() {
        super("desert_la_spada", CastType.INSTANT, AbilityStats.builder()
                .energy(28).cooldown(120).mastery(5)
                .damage(10).range(18).knockback(0.4)
                .extra("speed", 1.6, 0.4, 4.0, "Speed of the blades, blocks per tick.")
                .extra("blades", 3, 1, 12, "Blades at mastery 5; one more every two mastery levels above.")
                .extra("spread", 7, 0, 30, "Degrees between neighbouring blades of the fan.")
                .extra("bladeDamage", 0.55, 0.05, 2.0, "Damage of one blade as a share of the technique's damage.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).impact(PhysicsProfile.Impact.DIRECTIONAL).force(0.6).blockDamage(0.3).manual().build();
    }

    /** Blades thrown at a mastery: the base count plus one for every two mastery levels above 5. */
    public static int blades(int base, int mastery) {
        // Integer division rounds each odd level down: base 3 at mastery 9 gives 3 + 2 = 5, and at
        // mastery 6 it stays 3. Below mastery 5 the max keeps the count at base.
        return base + Math.max(0, (mastery - 5) / 2);
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        ServerFx.animate(player, ctx.animation(SunaSuna.id("desert_la_spada")));
        sandArm(player, 20);

        int count = blades((int) ctx.extra("blades"), ctx.mastery());
        double speed = ctx.extra("speed");
        double spread = ctx.extra("spread");
        // Ticks needed to cover the range: with range 18 and speed 1.6 that is 11.25, rounded up
        // to 12.
        int lifetime = Mth.ceil(ctx.range() / speed);
        long seed = ctx.seed();
        // With damage 10 and bladeDamage 0.55, each blade deals 5.5.
        float damage = ctx.damage() * (float) ctx.extra("bladeDamage");

        for (int i = 0; i < count; i++) {
            // The loop variable is not effectively final, so the lambda needs this copy.
            int index = i;
            int slot = ((i + 1) / 2) * (i % 2 == 0 ? -1 : 1);   // 0, 1, -1, 2, -2 …
            // Blade 0 launches after 2 ticks, blade 1 after 4 and blade 2 after 6. Each blade
            // reads the look again when it launches, so the fan follows aim changes during the
            // volley.
            ServerScheduler.later(level, 2 + i * 2, () -> {
                if (player.isRemoved() || player.level() != level) return;

                // Each blade leaves the arm from its own offset and fans around the aim.
                var look = AimHelper.look(player);
                // Horizontal vector perpendicular to the look; it is near zero when looking
                // straight up or down, so the next line falls back to +X instead of normalizing
                // zero.
                var right = new Vec3(-look.z, 0, look.x);
                right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
                // The sideways offset grows with slot: slot 0 starts 0.45 to the right, slot 2 at
                // 0.69 and slot -2 at 0.21.
                Vec3 start = player.getEyePosition().add(0, 0.35, 0)
                        .add(right.scale(0.45 + slot * 0.12))
                        .add(look.scale(0.4));

                Vec3 aim = aim(player, ctx.range());
                // With a spread of 7, slot 2 turns by -14 degrees and slot -1 by 7 degrees.
                // Odd-indexed blades also tilt by 1.5 degrees, about the blade's own side axis.
                Vec3 turned = aim.subtract(start).normalize()
                        .yRot((float) Math.toRadians(-slot * spread));
                // Yaw of the turned direction; rotating by -heading lines the blade up with +Z, so
                // the X rotation tilts it, and rotating back restores the heading.
                float heading = (float) Math.atan2(turned.x, turned.z);
                Vec3 direction = turned.yRot(-heading)
                        .xRot((float) Math.toRadians((index % 2) * 1.5)).yRot(heading);
                // The blades carry along the motion of whatever carries the player.
                fly(ctx, player, level, start, direction.scale(speed).add(PhysicsWorld.carrierVelocity(player)),
                        lifetime, seed + index, damage);
            });
        }
    }

    /** Where the player aims: the first entity or block along the look, or the end of the range. */
    public static Vec3 aim(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(AimHelper.look(player).scale(range));
        var block = PhysicsWorld.clip(player.level(),
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Ending the ray at the first block means entities behind a wall are not picked.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        // The search box is the player's box stretched along the ray and grown by one block, and
        // the search goes no further than the shortened ray.
        var entity = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                e -> e.isAlive() && e.isPickable() && !e.isSpectator(), eye.distanceToSqr(end));
        return entity == null ? end : entity.getEntity().getBoundingBox().getCenter();
    }

    // ------------------------------------------------------------------------

    private static void fly(AbilityContext ctx, ServerPlayer player, ServerLevel level, Vec3 start, Vec3 velocity,
                            int lifetime, long seed, float damage) {
        ServerFx.sendNear(level, SunaFx.LA_SPADA, player.getId(), start, velocity, 1, seed, lifetime, 96);

        // One-element array so the repeating lambda can carry the blade's position from tick to
        // tick.
        Vec3[] at = {start};
        var flight = SandFlight.track(level, player, start, 0.35, seed, 1, 1);
        // Returning true ends the task and false runs it again next tick; every ending path calls
        // flight.end first.
        ServerScheduler.schedule(level, 1, age -> {
            if (player.isRemoved() || player.level() != level || flight.broken()) {
                flight.end();
                return true;
            }
            Vec3 from = at[0];
            // No gravity or drag: the blade moves exactly one velocity per tick.
            Vec3 to = from.add(velocity);

            BlockHitResult block = PhysicsWorld.clip(level, new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            Vec3 end = block.getType() != HitResult.Type.MISS ? block.getLocation() : to;

            List<Entity> hit = Targeting.inCapsule(level, player, from, end, 0.35);
            // When age reaches lifetime in open air, the blade still falls through to burst at the
            // end of its range, hurting nothing and striking no block.
            if (hit.isEmpty() && block.getType() == HitResult.Type.MISS && age < lifetime) {
                at[0] = to;
                flight.moveTo(to);
                return false;
            }

            // Something ends the blade: hit it, then burst.
            Vec3 impact = end;
            if (!hit.isEmpty()) {
                // Only the first entity in the capsule is hit, so a blade damages at most one
                // target.
                Entity target = hit.get(0);
                impact = target.getBoundingBox().getCenter();
                // Clearing the hurt cooldown lets blades arriving two ticks apart all land on the
                // same target.
                if (target instanceof LivingEntity living) living.invulnerableTime = 0;
                if (ctx.hurt(target, damage)) {
                    Targeting.launch(target, velocity.normalize().scale(ctx.knockback()).add(0, 0.12, 0));
                }
            }
            // Blocks are struck only when no entity was hit.
            if (hit.isEmpty() && block.getType() != HitResult.Type.MISS) {
                BlockImpactService.strike(ctx, ImpactShape.sphere(impact, 0.9), velocity, 1);
            }

            flight.end();
            ServerFx.sendNear(level, SunaFx.LA_SPADA_IMPACT, player.getId(), impact, velocity, 1,
                    seed, hit.isEmpty() ? 0 : 1, 96);
            return true;
        });
    }

}
