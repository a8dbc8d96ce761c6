/*
 * Runs a forward flame dash: one scheduled task moves the caster a fixed step each tick for
 * dashTicks ticks, pushing blocks and hitting hurtable entities near its centre, then lays the
 * trail. The struck set is shared by every run of that task, so each entity is hit at most once
 * per dash. When the dash ends, the start and end points define a capsule that is scorched once
 * and handed to linger, whose own repeating task keeps burning entities inside it.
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

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code Flame Cloud}: a dash of flame. The caster rides forward, burning and
 * knocking back everything along the line, then leaves a burning trail behind.
 */
public class FlameCloudAbility extends Ability {

    public FlameCloudAbility() {
        super(UoUoSeiryu.id("flame_cloud"), CastType.INSTANT, AbilityStats.builder()
                .energy(20).cooldown(100).mastery(1)
                .damage(6.0).range(8.0).knockback(0.8)
                .extra("dashTicks", 6, 2, 20, "Duration of the dash.")
                .extra("lingerTicks", 40, 0, 200, "How long the flame clouds keep burning.")
                .extra("burnSeconds", 4, 0, 30, "Seconds targets keep burning.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(0.5)
                .reaction(PhysicsProfile.Reaction.DASH)
                .blockDamage(0.0)
                .manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.FLAME_DAMAGE;
    }

    /** Dashes forward, hitting and igniting what it passes, then leaves a burning trail. */
    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        int dash = (int) ctx.extra("dashTicks");
        // Per-tick step that covers the whole range within the dash; with range 8 and dashTicks 6
        // it is about 1.33 blocks per tick.
        double speed = ctx.range() / dash;
        // The look's vertical part is clamped to 0 to 0.35 before normalizing, so looking straight
        // down still gives a flat dash and looking up only adds a gentle climb.
        Vec3 dir = ctx.horizontalLook().add(0, Math.max(0, Math.min(0.35, AimHelper.look(player).y)), 0).normalize();
        Vec3 start = player.position();
        AbilityManager.setBusy(player, dash + 2);
        ServerFx.animate(player, ctx.animation(UoUoSeiryu.anim("flame_cloud")));
        // Radius grows with the player's scale but never drops below 1.3, since any scale under 1
        // is treated as 1.
        double radius = 1.3 * Math.max(1.0f, player.getScale());
        Set<Entity> struck = new HashSet<>();

        ServerFx.send(player, SeiryuFx.FLAME_CLOUD, start, dir, (float) radius, ctx.seed(), dash);
        ServerScheduler.schedule(level, 0, age -> {
            // A dead, removed or relocated caster ends the task at once, so no trail, linger or
            // scorch is produced.
            if (!player.isAlive() || player.isRemoved() || player.level() != level) {
                return true;
            }
            // Once the dash ticks are used up, the trail is built from the cast start to wherever
            // the player actually stopped.
            if (age >= dash) {
                // Linger: the dash leaves a cloud behind.
                Vec3 end = player.position();
                ServerFx.send(player, SeiryuFx.FLAME_TRAIL, start.add(0, 0.6, 0), end.add(0, 0.6, 0),
                        (float) radius, ctx.seed(), (int) ctx.extra("lingerTicks"));
                linger(ctx, start, end, radius);
                // Scorch along the whole flame trail.
                BlockImpactService.ignite(ctx, ImpactShape.capsule(start, end, radius), 0.12);
                return true;
            }
            // A small 0.04 upward nudge is added to every step.
            Targeting.moveSelf(player, dir.scale(speed).add(0, 0.04, 0));
            // Clearing fall distance each tick keeps the dash from building up fall damage.
            player.fallDistance = 0;
            BlockImpactService.push(ctx,
                    ImpactShape.sphere(player.getBoundingBox().getCenter(), radius + 0.5), dir, 0.15);
            for (Entity hit : Targeting.inRadius(level,
                    player.getBoundingBox().getCenter(), radius,
                    e -> Targeting.canHurt(player, e) && !struck.contains(e))) {
                // The entity is recorded before hurt is tried, so a target whose hurt fails is not
                // tried again during this dash.
                struck.add(hit);
                // Burning and launch apply only when the hurt lands.
                if (ctx.hurt(hit, ctx.damage())) {
                    hit.igniteForSeconds((float) ctx.extra("burnSeconds"));
                    // With knockback 0.8 on a flat dash, the target gets 0.8 along the dash plus
                    // 0.35 upward.
                    Targeting.launch(hit, dir.scale(ctx.knockback()).add(0, 0.35, 0));
                }
            }
            return false;
        });
    }

    /** Lingering burn along the flame cloud. */
    private void linger(AbilityContext ctx, Vec3 a, Vec3 b, double radius) {
        int ticks = (int) ctx.extra("lingerTicks");
        ServerLevel level = ctx.level();
        ServerScheduler.schedule(level, 10, age -> {
            for (Entity e : SeiryuCombat.inCapsule(level, ctx.player(),
                    a, b.add(0, 0.6, 0), radius * 0.8)) {
                // Only entities that are no longer burning are caught, so someone standing in the
                // trail is hurt again each time the 2-second burn runs out.
                if (e.getRemainingFireTicks() <= 0) {
                    e.igniteForSeconds(2);
                    // A fifth of the ability damage: 1.2 at the default 6.
                    ctx.hurt(e, ctx.damage() * 0.2f);
                }
            }
            // The task keeps running until its age reaches lingerTicks.
            return age >= ticks;
        });
    }
}
