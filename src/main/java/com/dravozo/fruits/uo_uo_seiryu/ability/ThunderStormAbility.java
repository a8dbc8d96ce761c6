/*
 * Runs a timed lightning storm around the caster. Activation sends the storm effect and can switch
 * the weather, then schedules a per-tick task. That task trails a storm centre behind the player
 * and fires strikes at a fixed interval once a gather delay has passed. Each strike aims at a
 * random hurtable entity inside the storm circle that has not been hit in the last 25 ticks, or
 * else at a random ground column, then deals falloff damage with knockback, can spawn a real bolt,
 * damages blocks and sends the strike effect. The centre array, strike counter, per-entity hit map
 * and seeded random are created per cast and shared only with that cast's task.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureHit;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuTriggers;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ThunderStormAbility extends Ability {

    /**
     * Fraction of the remaining gap the storm centre closes toward the player each tick, so a
     * centre 10 blocks behind moves 0.8 blocks and eases after a moving caster.
     */
    public static final double DRIFT = 0.08;
    /**
     * Ticks after casting before the first strike; also subtracted from the duration when spacing
     * strikes.
     */
    private static final int GATHER_TICKS = 14;

    public ThunderStormAbility() {
        super(
                UoUoSeiryu.id("thunder_storm"),
                CastType.INSTANT,
                AbilityStats.builder()
                        .energy(80).cooldown(600).mastery(8)
                        .damage(14.0).range(18.0).knockback(0.6).blockDamage(true)
                        .flag("changeWeather", false,
                                "Also turn the world's weather into a thunderstorm while the storm lasts.")
                        .flag("realLightning", false,
                                "Use real lightning bolts (can set fires) instead of visual-only bolts.")
                        .extra("strikes", 16, 1, 100,
                                "Lightning strikes per storm.")
                        .extra("durationTicks", 160, 20, 1200,
                                "Duration of the storm.")
                        .extra("strikeRadius", 3, 0.5, 12,
                                "Radius hurt by one strike.")
                        .extra("cloudHeight", 18, 6, 64,
                                "Height of the cloud layer above the dragon.")
                        .build()
        );
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).impact(PhysicsProfile.Impact.RADIAL)
                .force(0.6).blockDamage(0.4).manual().build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.THUNDER_DAMAGE;
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        ServerFx.animate(player, UoUoSeiryu.anim("dragon/thunder_storm"));
        SeiryuTriggers.USED_THUNDER_STORM.get().trigger(player);

        int duration = (int) ctx.extra("durationTicks");
        int strikes = Math.max(1, (int) ctx.extra("strikes"));
        // Strikes are spread over the time left after the gather delay, at least 2 ticks apart;
        // the defaults of 160 ticks and 16 strikes give (160 - 14) / 16 = 9 ticks, and strikes is
        // kept at 1 or more so the division never divides by zero.
        int interval = Math.max(2, (duration - GATHER_TICKS) / strikes);
        double range = ctx.range();
        double up = ctx.extra("cloudHeight");

        ServerFx.sendNear(level, SeiryuFx.STORM, player.getId(), player.position().add(0.0, up, 0.0),
                Vec3.ZERO, (float) range, ctx.seed(), duration, 192.0);
        ServerFx.shake(level, player.position(), 0.5f, 48);

        if (ctx.flag("changeWeather")) {
            // Sets clear time 0 with rain and thunder for the duration plus 100 ticks, so the
            // weather outlasts the storm.
            level.setWeatherParameters(0, duration + 100, true, true);
        }

        // One-element arrays let the scheduled lambda keep the storm centre (x, z) and the count
        // of fired strikes across ticks.
        final double[] center = {player.getX(), player.getZ()};
        // Seeded from the cast seed, so target and position picks follow from that seed.
        RandomSource random = RandomSource.create(ctx.seed());
        // Age at which each entity was last struck, used to skip it as a target for 25 ticks.
        Map<Entity, Integer> struck = new HashMap<>();
        int[] done = {0};

        // The task returns true to finish and false to keep running on later ticks.
        ServerScheduler.schedule(level, 1, age -> {
            // If the caster died, was removed, changed level or lost the fruit, the storm effect
            // is resent at the current centre with a duration of 0 before stopping.
            if (!player.isAlive() || player.isRemoved() || player.level() != level
                    || !UoUoSeiryu.isUser(player)) {
                ServerFx.sendNear(level, SeiryuFx.STORM, player.getId(),
                        new Vec3(center[0], player.getY() + up, center[1]), Vec3.ZERO,
                        (float) range, ctx.seed(), 0, 192.0);
                return true;
            }
            // Ends once the duration has passed or every strike has fired.
            if (age > duration || done[0] >= strikes) {
                return true;
            }
            // Each tick closes 8% of the gap on each horizontal axis, so the centre approaches the
            // player without snapping to them.
            center[0] += (player.getX() - center[0]) * DRIFT;
            center[1] += (player.getZ() - center[1]) * DRIFT;

            // With the default 9-tick interval, strikes land at ages 14, 23, 32 and so on.
            if (age >= GATHER_TICKS && (age - GATHER_TICKS) % interval == 0) {
                strike(ctx, level, player, center, player.getY() + up, random, struck, age);
                done[0]++;
            }
            return false;
        });
    }

    private void strike(AbilityContext ctx, ServerLevel level, ServerPlayer player,
                        double[] center, double cloudY, RandomSource random,
                        Map<Entity, Integer> struck, int age) {
        double range = ctx.range();
        // The cloud height is capped 48 blocks above the world's max build height.
        double cy = Math.min(cloudY, level.getMaxBuildHeight() + 48);
        // The box runs from 64 blocks below the cloud up to it and is a square of half-width range
        // around the centre; the loop below trims it to a circle.
        AABB area = new AABB(center[0] - range, cy - 64, center[1] - range, center[0] + range, cy,
                center[1] + range);
        List<Entity> exposed = new ArrayList<>();
        for (Entity entity : Targeting.inBox(level, null, area,
                e -> Targeting.canHurt(player, e))) {
            double dx = entity.getX() - center[0], dz = entity.getZ() - center[1];
            Integer last = struck.get(entity);
            // Horizontal circle test plus a per-entity cooldown: an entity struck at age 14 is
            // eligible again from age 40.
            if (dx * dx + dz * dz <= range * range && (last == null || age - last > 25)) {
                exposed.add(entity);
            }
        }
        Vec3 ground;
        if (!exposed.isEmpty()) {
            Entity victim = exposed.get(random.nextInt(exposed.size()));
            struck.put(victim, age);
            ground = victim.position();
        } else {
            double a = random.nextDouble() * net.minecraft.util.Mth.TWO_PI;
            // Taking the square root of the radius sample spreads points evenly over the disk
            // instead of bunching them at the centre.
            double r = range * Math.sqrt(random.nextDouble());
            int x = net.minecraft.util.Mth.floor(center[0] + Math.cos(a) * r);
            int z = net.minecraft.util.Mth.floor(center[1] + Math.sin(a) * r);
            int gy = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
            // Skips this strike when the surface reaches within one block of the cloud layer; the
            // caller still counts it as done.
            if (gy >= cy - 1) {
                return;
            }
            ground = new Vec3(x + 0.5, gy, z + 0.5);
            // Casts down from just under the cloud to the ground, so a physics structure above the
            // terrain takes the hit instead.
            Optional<StructureHit> deck = PhysicsWorld.bridge().raycast(level,
                    new Vec3(ground.x, cy - 1.0, ground.z), ground, null);
            if (deck.isPresent()) {
                ground = deck.get().worldPoint();
            }
        }

        // The bolt's top is offset up to 3 blocks on each horizontal axis from the impact, giving
        // it a slant.
        Vec3 top = new Vec3(ground.x + (random.nextDouble() - 0.5) * 6.0, cy,
                ground.z + (random.nextDouble() - 0.5) * 6.0);
        double radius = ctx.extra("strikeRadius");

        for (Entity entity : Targeting.inRadius(level, ground.add(0, 1, 0), radius,
                e -> Targeting.canHurt(player, e))) {
            // Damage scales from 1 at the impact down to a floor of 0.5; with radius 3, an entity
            // 2.25 blocks away gets 1 - 2.25 / 4.5 = 0.5.
            float falloff = (float) net.minecraft.util.Mth.clamp(
                    1.0 - (entity.position().distanceTo(ground) / (radius * 1.5)), 0.5, 1.0);
            if (ctx.hurt(entity, ctx.damage() * falloff)) {
                // Knockback is horizontal and away from the impact; an entity almost exactly on
                // the point gets none sideways, and every hurt entity gets 0.35 upward.
                Vec3 away = entity.position().subtract(ground).multiply(1.0, 0.0, 1.0);
                Vec3 kb = away.lengthSqr() < 1.0e-4 ? Vec3.ZERO
                        : away.normalize().scale(ctx.knockback());
                Targeting.launch(entity, kb.add(0.0, 0.35, 0.0));
            }
        }

        if (ctx.flag("realLightning")) {
            LightningBolt bolt = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(ground);
                bolt.setCause(player);
                level.addFreshEntity(bolt);
            }
        }
        SeiryuCombat.crater(ctx, ground, 1.3, 2, 0.4);
        ImpactShape strikeBlast = ImpactShape.sphere(ground, radius);
        BlockImpactService.push(ctx, strikeBlast, new Vec3(0, -1, 0), 1.0);
        BlockImpactService.mark(player, strikeBlast, new Vec3(0, 1, 0),
                BlockImpactService.Decal.LIGHTNING, 2.2f);
        BlockImpactService.ignite(ctx, strikeBlast, 0.3);

        // Mixing in the age gives each strike its own effect seed derived from the cast seed.
        long seed = ctx.seed() * 131L + age;
        ServerFx.sendNear(level, SeiryuFx.STRIKE, player.getId(), ground, top, 1.0f, seed,
                0, 192.0);
        ServerFx.shake(level, ground, 0.3f, 24);
    }
}
