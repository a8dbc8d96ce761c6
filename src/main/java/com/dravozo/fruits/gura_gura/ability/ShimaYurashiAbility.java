/*
 * Runs a timed tremor around the user. activate opens the sky-crack effect and schedules a
 * repeating task, and that task calls pulse once every pulseInterval ticks. Each pulse hurts,
 * sways and slows entities in range, then hands off to shakeStructures and, where destruction is
 * allowed, tears debris out of the ground. A single seed drives both effect packets and each
 * pulse's random numbers, so the same cast gives the same effects and the same scatter each time.
 */
package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraTriggers;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shima Yurashi: a timed tremor around the user. Every pulse damages, sways
 * and slows nearby entities, shakes physics structures and tears debris out
 * of the surrounding ground.
 */
public class ShimaYurashiAbility extends Ability {

    public ShimaYurashiAbility() {
        super(GuraGura.id("shima_yurashi"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(80).cooldown(120 * 10).mastery(5)
                        .damage(7).range(28).knockback(0.7)
                        .extra("tremorSeconds", 5.0, 1.0, 30.0, "Duration of the tremor.")
                        .extra("pulseInterval", 10.0, 2.0, 100.0, "Ticks between damage / push pulses.")
                        .extra("crackDistance", 14.0, 4.0, 64.0, "Distance of the sky crack in front of the user.")
                        .extra("crackRadius", 9.0, 2.0, 40.0, "Radius of the sky crack.")
                        .extra("debrisPerPulse", 7.0, 0.0, 64.0, "Blocks torn out per pulse.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        // shakeStructures calls physics() on every pulse and turns damage and knockback into shake
        // strength through this profile, so changing force here changes how hard structures are
        // shaken.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.TANGENTIAL)
                .force(1.5)
                .blockDamage(0.08)
                .manual()
                .build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        var player = ctx.player();
        var level = ctx.level();
        AbilityManager.setBusy(player, 32);
        ServerFx.animate(player, ctx.animation(GuraGura.anim("shima_yurashi")));
        GuraTriggers.USED_SHIMA_YURASHI.get().trigger(player);
        Vec3 look = ctx.horizontalLook();
        float radius = ctx.range();
        // Seconds become game ticks, truncated: the default 5.0 seconds gives 100 ticks, and the
        // same count is sent as the length of both effects.
        int tremor = (int) (ctx.extra("tremorSeconds") * 20);
        // With the default 10 the task fires pulses at ages 0, 10, 20 and so on.
        int step = (int) ctx.extra("pulseInterval");
        long seed = ctx.seed();

        // A beat after the stance the sky crack opens ahead of the user and
        // lasts for the whole tremor.
        ServerScheduler.later(level, 8, () -> {
            double crack = ctx.extra("crackDistance");
            // The eye position is read when the task runs, 8 ticks after the cast, but the look
            // direction is fixed at cast time, so turning during the stance does not move the
            // crack.
            Vec3 ahead = player.getEyePosition().add(look.scale(crack)).add(0, 3.5, 0);
            ServerFx.sendNear(level, GuraFx.SHIMA_GRAB, player.getId(), ahead, look.scale(-1),
                    (float) ctx.extra("crackRadius"), seed, tremor, 192);
        });

        // The tremor itself: the FX starts on the first tick and a pulse fires
        // every interval until the tremor ends or the user dies.
        ServerScheduler.schedule(level, 14, age -> {
            if (age == 0) {
                // The heading is the horizontal look angle in radians, sent with the pulse
                // interval in one vector so the client can place and time the tremor effect; the
                // last argument is 2.5 × radius, or 70 at the default range of 28.
                float heading = (float) Mth.atan2(look.z, look.x);
                ServerFx.sendNear(level, GuraFx.SHIMA_TREMOR, player.getId(), player.position(),
                        new Vec3(heading, step, 0), radius, seed, tremor, radius * 2.5);
            }
            // The pulse number is age / step, so ages 0, 10 and 20 give pulses 0, 1 and 2; the
            // parity of that number picks the sway side in pulse.
            if (age % step == 0) {
                pulse(ctx, level, player, look, radius, age / step);
            }
            // Returning true ends the task, and the pulse for this age has already run, so 100
            // ticks at step 10 gives 11 pulses (ages 0 to 100).
            return age >= tremor || !player.isAlive();
        });
    }

    /** One tremor pulse: AoE sway and damage, structure shake and block tear-out ring. */
    private void pulse(AbilityContext ctx, net.minecraft.server.level.ServerLevel level,
            net.minecraft.server.level.ServerPlayer player, Vec3 look, float radius, int pulseNumber) {
        // The centre is read again on every pulse, so the quake follows the user as they move.
        Vec3 centre = player.position();
        // Projectiles inside the quake go through the deflect sweep.
        QuakeDeflect.sweep(player, centre.add(0, 1, 0), radius);

        // Alternate the sway left/right each pulse.
        Vec3 side = new Vec3(-look.z, 0, look.x);
        // side is the look vector turned 90° in the horizontal plane; even pulses push along it
        // and odd pulses push against it.
        double bias = (pulseNumber % 2 == 0) ? 1.0 : -1.0;
        // Each pulse gets its own repeatable random sequence, offset from the cast seed by its
        // pulse number.
        var noise = new com.dravozo.core.util.DeterministicRandom(ctx.seed() + pulseNumber * 7919L);

        for (Entity e : Targeting.inRadius(level, centre, radius, t -> Targeting.canPush(player, t))) {
            // The falloff is linear from 1.0 next to the user down to 0.4 at the edge: at 14 of 28
            // blocks it is 1 − 0.6 × 0.5 = 0.7.
            double falloff = 1.0 - 0.6 * e.distanceTo(player) / radius;
            // At the defaults an entity 14 blocks away takes 7 × 0.7 = 4.9 damage.
            ctx.hurt(e, ctx.damage() * (float) falloff);
            // The sway is scaled by knockback and falloff, plus a small random horizontal jitter
            // and an upward lift that starts at 0.18, so targets are lifted a little rather than
            // dragged along the ground.
            Vec3 kick = side.scale(bias * ctx.knockback() * falloff)
                    .add(noise.signed(0.15f), 0.18 + noise.nextFloat() * 0.2, noise.signed(0.15f));
            Targeting.push(e, kick);
            // Slowness lasts 30 ticks at amplifier 2, longer than the default 10-tick gap between
            // pulses, so it is renewed before it wears off for as long as the target stays in
            // range.
            if (e instanceof LivingEntity living) {
                // Each pulse briefly slows the target.
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false, true));
            }
        }

        // Physics structures in range are shaken along the sway direction.
        shakeStructures(ctx, level, player, centre, side.scale(bias), radius);

        if (TerrainDestruction.destructionAllowed(level)) {
            float mastery = GuraGura.destruction(ctx.mastery());
            // The block budget is refreshed every pulse.
            ctx.budget(GuraGura.blockBudget(mastery));
            // With mastery 1.0 this gives 7 blocks; with 0.5, Math.round(3.5) gives 4.
            int debris = Math.round((float) ctx.extra("debrisPerPulse") * mastery);
            // Broken ground flies from the surface ring around the user.
            for (int i = 0; i < debris && ctx.budget().hasBlocks(); i++) {
                // Taking the square root of the random value spreads the points evenly over the
                // ring's area instead of bunching them at the inner edge; the distance runs from 4
                // up to the radius.
                double dist = 4 + Math.sqrt(noise.nextFloat()) * (radius - 4);
                double angle = noise.nextFloat() * Math.PI * 2;
                int x = Mth.floor(centre.x + Math.cos(angle) * dist);
                int z = Mth.floor(centre.z + Math.sin(angle) * dist);
                // The search starts at the user's block height, and a column with no surface found
                // returns null and is skipped, so that debris slot is used up without tearing
                // anything out.
                BlockPos ground = TerrainDestruction.findSurface(level, x, player.getBlockY(), z, 6, 8);
                if (ground != null) {
                    Vec3 vel = new Vec3(noise.signed(0.15f), 0.5 + noise.nextFloat() * 0.45, noise.signed(0.15f));
                    TerrainDestruction.tearOut(level, player, ground, vel, ctx.budget(),
                            noise.nextInt(200), true);
                }
            }
        }
    }

    private void shakeStructures(AbilityContext ctx,
                                 net.minecraft.server.level.ServerLevel level,
                                 net.minecraft.server.level.ServerPlayer player,
                                 Vec3 centre,
                                 Vec3 direction,
                                 float radius) {
        // When physics is off, the method returns before the block damage below, so no block
        // damage is done here either.
        if (!PhysicsWorld.active() || !PhysicsConfig.enabledFor(ctx.fruit().id())) return;
        double igniteStrength = physics().strength(ctx.damage(), ctx.knockback());
        // The box is a cube with sides of 2 × radius, so structures in its corners beyond the
        // sphere are still shaken.
        AABB bounds = new AABB(centre, centre).inflate(radius);
        for (PhysicsStructure structure : PhysicsWorld.bridge().structuresIn(level, bounds)) {
            // Each structure is checked on its own, so the user is refused only for the structures
            // they may not affect.
            if (BlockImpactService.allowed(player, structure)) {
                StructureForces.shake(player, structure, direction, igniteStrength);
            }
        }
        // Blocks in the sphere take damage through the shared impact path.
        BlockImpactService.damage(ctx,
                com.dravozo.core.physics.ImpactShape.sphere(centre, radius),
                new Vec3(0, 1, 0), 1.0, false, ctx.budget());
    }
}
