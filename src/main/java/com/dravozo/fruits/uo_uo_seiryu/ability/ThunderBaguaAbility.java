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
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ThunderBaguaAbility extends Ability {
    @Override public boolean coatable() { return true; }

    public ThunderBaguaAbility() {
        super(UoUoSeiryu.id("thunder_bagua"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(25)
                        .cooldown(120)
                        .mastery(1)
                        .damage(10).range(4.5).knockback(2.4).blockDamage(true)
                        .extra("windupTicks", 8, 0, 40, "Wind-up before the club lands.")
                        .extra("coneOpening", 70.0, 10, 180, "Opening angle of the lightning cone in degrees.")
                        .extra("clubBonus", 1.25, 1, 5, "Damage multiplier while holding a club (Hassaikai).")
                        .extra("blocks", 4, 0, 64, "Blocks torn out at the impact point (Hybrid: x4, as cracks).")
                        .extra("chainTargets", 4, 0, 16, "Hybrid: how many extra mobs the thunder arcs jump to from each target.")
                        .extra("chainRange", 7.0, 1, 32, "Hybrid: maximum jump distance of a thunder arc.")
                        .extra("chainDamage", 0.5, 0, 2, "Hybrid: damage of an arc relative to the blow.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(1.0).blockDamage(0.5)
                .manual()
                .build();
    }

    @Override public @Nullable ResourceKey<DamageType> damageType() { return UoUoSeiryu.THUNDER_DAMAGE; }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        int windup = (int) ctx.extra("windupTicks");
        // Busy covers the windup plus 6 ticks after the strike.
        AbilityManager.setBusy(player, windup + 6);
        ServerFx.animate(player, ctx.animation(UoUoSeiryu.anim("thunder_bagua")));
        // The charge lasts at least one tick even with windupTicks 0.
        ServerFx.chargeStart(player, this, Math.max(1, windup), ctx.seed());

        ServerScheduler.later(ctx.level(), windup, () -> strike(ctx));
    }

    private void strike(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // The player may have died during the windup.
        if (!player.isAlive() || player.isRemoved()) return;
        ServerFx.chargeStop(player, this, true);
        ServerLevel level = ctx.level();
        // Comparing from the constant side also handles a null variant.
        boolean hybrid = "hybrid".equals(ctx.variant());
        // The player's scale moves the impact point further out for larger players.
        float scale = player.getScale();

        Vec3 flat = ctx.horizontalLook();
        Vec3 eye = player.getEyePosition();
        float range = ctx.range();
        float damage = ctx.damage() * SeiryuCombat.clubFactor(player, ctx.extra("clubBonus"));

        // Impact point: 2.4 blocks ahead (scaled), dropped onto the ground surface and centred on the block.
        Vec3 ahead = player.position().add(flat.scale(2.4 * scale));
        BlockPos ground = TerrainDestruction.findSurface(level,
                (int) Math.floor(ahead.x), (int) Math.floor(ahead.y), (int) Math.floor(ahead.z), 1, 3);
        Vec3 impact = ground != null ? Vec3.atBottomCenterOf(ground.above()) : ahead;

        // As a set, an entity in both the cone and the radius is struck once.
        Set<Entity> hit = new HashSet<>();
        // Struck: everything in the cone ahead plus everything around the impact point.
        double cone = Math.toRadians(ctx.extra("coneOpening") * 0.5);
        // With the default range 4.5, the cone reaches 6.3 and the impact radius 2.7, or 4.05 for
        // hybrid.
        hit.addAll(Targeting.inCone(level, eye, flat, range * 1.4, cone, e -> Targeting.canHurt(player, e)));
        hit.addAll(Targeting.inRadius(level, impact, range * (hybrid ? 0.9 : 0.6), e -> Targeting.canHurt(player, e)));

        for (Entity e : hit) {
            // Knockback is applied whether or not the hurt landed.
            ctx.hurt(e, damage);
            // Knocked away from the player, horizontally, with some lift.
            Vec3 away = e.position().subtract(player.position());
            // When the target stands almost on the player, the look direction is used instead.
            Vec3 dir = new Vec3(away.x, 0, away.z).lengthSqr() < 1.0E-4
                    ? flat : new Vec3(away.x, 0, away.z).normalize();
            // Lift grows with knockback: the default 2.4 gives 0.738.
            Targeting.launch(e, dir.scale(ctx.knockback()).add(0, 0.45 + ctx.knockback() * 0.12, 0));
        }
        // Pushable entities not already struck are nudged away from the impact within the full
        // range.
        for (Entity e : Targeting.inRadius(level, impact, range, e -> Targeting.canPush(player, e) && !hit.contains(e))) {
            Targeting.push(e, e.position().subtract(impact).normalize().scale(0.6).add(0, 0.25, 0));
        }

        // The ground takes the thunder. Hybrid tears a wider crater with four times the blocks.
        int blocks = (int) ctx.extra("blocks") * (hybrid ? 4 : 1);
        SeiryuCombat.crater(ctx, impact.add(0, -0.5, 0), hybrid ? 3.5 : 1.6, blocks, hybrid ? 0.55 : 0.35);

        // Blocks in the struck area are pushed along the blow.
        ImpactShape struck = ImpactShape.union(List.of(
                ImpactShape.cone(eye, flat, range * 1.4, cone),
                ImpactShape.sphere(impact, range * (hybrid ? 0.9 : 0.6))));
        BlockImpactService.push(ctx, struck, flat, hybrid ? 1.3 : 1.0);

        // Lightning scorch marks around the impact point.
        BlockImpactService.mark(player, ImpactShape.sphere(impact, 2.5), flat.scale(-1), BlockImpactService.Decal.LIGHTNING, hybrid ? 3f : 2f);
        BlockImpactService.ignite(ctx, ImpactShape.sphere(impact, 2.0), 0.15);

        ServerFx.send(player, SeiryuFx.THUNDER_BAGUA, impact, flat, range, ctx.seed(), hybrid ? 1 : 0);
        ServerFx.shake(level, impact, hybrid ? 0.9f : 0.45f, hybrid ? 32 : 20);

        // Hybrid: thunder arcs on from every mob the blow struck.
        if (hybrid) chain(ctx, new ArrayList<>(hit), damage * (float) ctx.extra("chainDamage"));
    }

    /**
     * Hybrid's chain: from each struck mob the arc jumps up to {@code chainTargets} times, each time to the
     * nearest mob within {@code chainRange} that has not been struck yet.
     *
     * <p>The targets are picked right away; the hops land later, two ticks apart, one after another.
     */
    private void chain(AbilityContext ctx, List<Entity> sources, float damage) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        int jumps = (int) ctx.extra("chainTargets");
        double reach = ctx.extra("chainRange");

        // Seeded with the blow's targets and shared by all sources, so no mob is arced twice and
        // no arc lands on a mob the blow already struck.
        Set<Entity> struck = new HashSet<>(sources);
        // The delay is shared across every source, so hops run one at a time. 4 sources with 4
        // jumps each land on ticks 2 to 32.
        int delay = 2;
        for (Entity source : sources) {
            Entity from = source;
            for (int jump = 0; jump < jumps; jump++) {
                Vec3 at = from.getBoundingBox().getCenter();
                // The target is chosen from positions now, not where mobs stand when the hop
                // lands.
                Entity next = Targeting.inRadius(level, at, reach,
                                e -> Targeting.canHurt(player, e) && !struck.contains(e)).stream()
                        .min(Comparator.comparingDouble(e -> e.distanceToSqr(at)))
                        .orElse(null);
                // This ends only the current source's chain. The next source still arcs.
                if (next == null) break; // nobody left in range: the arc goes out

                struck.add(next);
                Entity a = from, b = next;
                ServerScheduler.later(level, delay, () -> {
                    if (!b.isAlive()) return; // it died before the arc reached it
                    // Sent only to players within 64 blocks.
                    ServerFx.sendNear(level, SeiryuFx.CHAIN_ARC, a.getId(),
                            a.getBoundingBox().getCenter(), b.getBoundingBox().getCenter(),
                            1f, ctx.seed() + b.getId(), 0, 64);
                    ctx.hurt(b, damage);
                });
                delay += 2;
                // Each hop starts from the mob just picked, so the chain walks outward.
                from = next;
            }
        }
    }

}
