package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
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

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draconic Tail Slam.
 *
 * <p>The dragon sweeps its tail through an arc centred on the view. The server sweeps
 * the strike line across the arc over a few ticks and hits every eligible target it
 * passes, once each.
 */
public class DraconicTailSlamAbility extends Ability {

    /**
     * Ages 3 to 8 inclusive give six sweep ticks, the first already covering a sixth of the arc.
     */
    public static final int SWEEP_START = 3;
    public static final int SWEEP_END = 8;

    public DraconicTailSlamAbility() {
        super(UoUoSeiryu.id("draconic_tail_slam"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(18).cooldown(120).mastery(3)
                        .damage(1.2).range(4.5).knockback(2.2)
                        .extra("sweepDegrees", 180.0, 30, 360, "How far round the tail sweeps (degrees, centred on the view).")
                        .build());
    }

    @Override public boolean coatable() { return true; }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(4.0).reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0.0).manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() { return UoUoSeiryu.DRAGON_DAMAGE; }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 facing = ctx.horizontalLook();
        // Range 4.5 at scale 1; the tail only reaches further above a scale of about 1.67.
        float radius = ctx.range() * Math.max(1f, player.getScale() * 0.6f);
        // Half the sweep in radians: 180 degrees gives pi/2 either side of the facing.
        double half = Math.toRadians(ctx.extra("sweepDegrees") * 0.5);
        // Bearings use atan2(z, x) here and below, so they compare directly.
        double base = Math.atan2(facing.z, facing.x);

        /* Per target, not per tick: the sweep hits each one exactly once. */
        Set<Entity> hit = new HashSet<>();

        AbilityManager.setBusy(player, SWEEP_END + 4);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/draconic_tail_slam"));
        ServerFx.send(player, SeiryuFx.TAIL_SLAM,
                player.position().add(0, player.getBbHeight() * 0.30, 0), facing, radius, ctx.seed(),
                (int) ctx.extra("sweepDegrees"));

        ServerScheduler.schedule(level, 1, age -> {
            if (!player.isAlive() || player.isRemoved() || player.level() != level
                    || !UoUoSeiryu.isIn(player, "hybrid")) return true;
            if (age < SWEEP_START) return false;

            /* The strike line sweeps across in step with the visual lash. */
            float s = Mth.clamp((age - SWEEP_START + 1) / (float) (SWEEP_END - SWEEP_START + 1), 0f, 1f);
            // Current tip angle, running from base - half to base + half.
            double now = base - half + 2 * half * s;
            double halfDeg = Math.toDegrees(half);
            Vec3 center = player.position();

            for (Entity e : Targeting.inRadius(level, center.add(0, 1, 0), radius,
                    x -> Targeting.canHurt(player, x) && !hit.contains(x))) {
                /* Has the tip passed this one yet? The arc sweeps so far, not all at once. */
                Vec3 to = e.position().subtract(center);
                double bearing = Math.atan2(to.z, to.x);
                double off = Mth.wrapDegrees(Math.toDegrees(bearing - base));
                // A target outside the arc is skipped but not recorded, so it can still be struck
                // if it moves in.
                if (Math.abs(off) > halfDeg) continue;
                // Skips targets ahead of the tip, measured from the arc's start edge. With 180
                // degrees at s = 1/6, only targets up to 30 degrees past that edge count. The 1e-3
                // keeps a target on the far edge at s = 1.
                if (off + halfDeg > 2 * halfDeg * s + 1e-3) continue;

                // Recorded before striking, so a strike that fails is never retried.
                hit.add(e);
                if (HybridCombat.strike(ctx, e, HybridCombat.hit(ctx)) && e instanceof LivingEntity living) {
                    /* Away from the player, plus the sweep's own drift. */
                    Vec3 out = new Vec3(to.x, 0, to.z).normalize();
                    // Tangent in the direction of increasing angle, which matches the tip's
                    // travel.
                    Vec3 along = new Vec3(-Math.sin(bearing), 0, Math.cos(bearing));
                    Targeting.launch(living,
                            out.add(along.scale(0.7)).normalize().scale(ctx.knockback()).add(0, 0.55, 0));
                }
            }

            /* Push blocks at the tail tip along the direction of the sweep. */
            Vec3 tip = center.add(Math.cos(now) * radius * 0.8, 0.8, Math.sin(now) * radius * 0.8);
            // The tip sits at 80% of the radius and 0.8 up, and blocks are pushed along the same
            // tangent.
            BlockImpactService.push(ctx, ImpactShape.sphere(tip, 1.5),
                    new Vec3(-Math.sin(now), 0, Math.cos(now)), 0.6, PhysicsProfile.Impact.DIRECTIONAL);
            // The last pass runs at s = 1, so the whole arc has been covered when the task ends.
            return age >= SWEEP_END;
        });
    }
}
