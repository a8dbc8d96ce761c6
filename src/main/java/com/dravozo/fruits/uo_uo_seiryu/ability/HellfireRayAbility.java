package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code Hellfire Ray} (hybrid): the caster's body becomes a spinning mass of fire
 * that chases the aimed target and hovers over it. While held, everything inside
 * the fire rings is hit in rounds, the hit count climbing toward {@code maxHits}.
 * Releasing early ends the ray where it stands, keeping the hits already dealt.
 *
 * <p>Energy keeps draining while held; running out ends the channel.
 */
public class HellfireRayAbility extends Ability {

    /** Per-channel runtime state (hits paid out, chase target). */
    private static final class State {
        /** Current chase target; followed while alive and in the same level. */
        @Nullable LivingEntity target;
        /** Last horizontal direction, kept when the target is lost. */
        Vec3 drift = Vec3.ZERO;
        /** Hit rounds already paid out this channel (climbs toward maxHits). */
        int hits;
        /**
         * Seed shared by this channel's effects. Hit effects add the hit count so each round
         * differs.
         */
        long seed;
    }

    /**
     * One state per caster UUID. It is created in onChannelStart and removed in onChannelEnd.
     * channelTick stops when no state exists.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Wind-up length before the ray starts. */
    public static final int WINDUP_TICKS = 8;
    /** Delay between release and the final burst. */
    public static final int EXPLODE_TICKS = 4;
    /** Minimum ray time after the wind-up. */
    private static final int MIN_RAY_TICKS = 10;

    public HellfireRayAbility() {
        super(UoUoSeiryu.id("hellfire_ray"), CastType.HELD, AbilityStats.builder()
                .energy(20).cooldown(240).mastery(4)
                // Low per-hit damage: many hits over a held channel.
                .damage(0.25).range(14.0).knockback(0.6).blockDamage(true)
                .extra("maxHits", 49, 1, 200, "Hits of a channel held to the end.")
                .extra("maxSeconds", 3.5, 0.5, 10.0, "Longest channel (seconds).")
                .extra("ringRadius", 2.5, 0.5, 6.0, "Radius of the fire rings: what is inside is caught and hit.")
                .extra("chaseSpeed", 1.35, 0.0, 4.0, "How fast the spinning body flies after its target (blocks per tick).")
                .extra("hoverHeight", 1.4, 0.0, 4.0, "How high the body hovers over the target's head.")
                .extra("burnPerSecond", 6.0, 0.0, 100.0, "Extra energy the channel burns per second.")
                .flag("igniteBlocks", true,
                        "The fire can set flammable blocks alight (with the block damage switch and mobGriefing).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        // The body moves itself (chase); block effects are applied manually.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.SUSTAINED)
                .force(6.0)
                .reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0.0)
                .manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.FLAME_DAMAGE;
    }

    @Override
    public boolean coatable() {
        return true;
    }

    /** Length of the ray after the wind-up, in ticks. */
    public int rayTicks() {
        // Seconds to ticks. The default 3.5 gives 70, so the channel lasts at most 8 + 70 = 78
        // ticks.
        return (int) Math.round(config().extra("maxSeconds") * 20.0);
    }

    @Override
    public int maxChannelTicks() {
        return WINDUP_TICKS + rayTicks();
    }

    /** Wind-up plus the minimum ray time. */
    @Override
    public int minChannelTicks() {
        return WINDUP_TICKS + MIN_RAY_TICKS;
    }

    /** Lock the aimed target and start the wind-up. */
    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        State st = new State();
        st.seed = ctx.seed();
        // May be null. move then holds the drift line.
        st.target = HybridCombat.aimTarget(player, ctx.range(), 45.0);
        // Gives move a direction even when no target was found.
        st.drift = ctx.horizontalLook();
        STATES.put(player.getUUID(), st);
        // Wind-up animation and effect.
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/hellfire_ray_windup"));
        ServerFx.send(player, SeiryuFx.HELLFIRE_WINDUP,
                player.position().add(0, player.getBbHeight() * 0.5, 0),
                ctx.horizontalLook(), (float) ctx.extra("ringRadius"), st.seed, WINDUP_TICKS);
    }

    /** Each tick: drain (unless free cast), chase, and pay out due hit rounds. */
    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        ServerPlayer player = ctx.player();
        State st = STATES.get(player.getUUID());
        if (st == null) {
            return false;
        }
        // The body flies and hovers, so fall distance is cleared every tick.
        player.fallDistance = 0;
        // Continuous energy burn.
        PlayerFruitData data = ctx.data();
        if (!AbilityManager.freeCast(player, data)) {
            // Per-tick share of the per-second burn, clamped at 0. The default 6.0 gives 0.3 per
            // tick, and it drains during the wind-up too.
            data.setEnergy(Math.max(0, data.energy() - (float) ctx.extra("burnPerSecond") / 20f));
            if (data.energy() <= 0) {
                return false; // out of energy
            }
        }
        if (ticks < WINDUP_TICKS) {
            return true; // wind-up: no movement or hits yet
        }
        if (ticks == WINDUP_TICKS) {
            // Ray starts.
            ServerFx.animate(player, UoUoSeiryu.anim("hybrid/hellfire_ray"));
            ServerFx.send(player, SeiryuFx.HELLFIRE,
                    player.position().add(0, player.getBbHeight() * 0.5, 0),
                    st.drift, (float) ctx.extra("ringRadius"), st.seed, rayTicks());
        }
        move(ctx, st);
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        double radius = ctx.extra("ringRadius");
        int maxHits = (int) ctx.extra("maxHits");
        // Linear pacing: by the end of the ray the budget is exhausted.
        int due = Math.min(maxHits, (int) ((long) (ticks - WINDUP_TICKS + 1) * maxHits
                / Math.max(1, rayTicks())));
        float damage = HybridCombat.hit(ctx);
        // Everything inside the rings is hit each round; the hit effect is sent
        // once, centred on the first entity struck.
        Entity struck = null;
        int struckCount = 0;
        // Catches up on every round due this tick. When maxHits exceeds rayTicks, several rounds
        // land in one tick. Rounds already paid stay counted on early release.
        while (st.hits < due) {
            st.hits++;
            for (Entity e : Targeting.inRadius(ctx.level(), center, radius,
                    en -> Targeting.canHurt(player, en))) {
                // strike clears i-frames, so repeated rounds within one tick all land.
                if (HybridCombat.strike(ctx, e, damage) && e instanceof LivingEntity living) {
                    if (struck == null) {
                        struck = living;
                    }
                    struckCount++;
                    // Stun on every fourth round, or whenever the stun has run out.
                    if (st.hits % 4 == 1 || !HybridStun.stunned(living)) {
                        HybridStun.apply(living, 12);
                    }
                    // Soft drag toward the core.
                    Vec3 in = center.subtract(living.getBoundingBox().getCenter());
                    // Entities within one block of the core are not dragged. This also avoids
                    // normalizing a near-zero vector.
                    if (in.lengthSqr() > 1.0) {
                        Targeting.launch(living, in.normalize().scale(0.15).add(0, 0.04, 0));
                    }
                }
            }
        }
        if (struck != null) {
            // One effect per tick. struckCount totals landed hits over all entities and all rounds
            // in this tick.
            ServerFx.sendNear(ctx.level(), SeiryuFx.HELLFIRE_HIT, struck.getId(),
                    struck.getBoundingBox().getCenter(), center, struckCount,
                    st.seed + st.hits, st.hits, 64.0);
        }
        // Periodic block push around the core.
        if (ticks % 5 == 0) {
            BlockImpactService.push(ctx,
                    ImpactShape.sphere(center, radius),
                    st.drift, 0.25,
                    PhysicsProfile.Impact.SUSTAINED);
        }
        // Periodic scorching of flammable blocks below the body.
        if (ticks % 10 == 5 && ctx.flag("igniteBlocks")) {
            // Centre minus half the body height is the caster's feet.
            SeiryuCombat.scorch(ctx,
                    center.add(0, -player.getBbHeight() * 0.5, 0), radius, 3, 0.35, 200);
        }
        return true;
    }

    /** Fly after the locked target; hold the current line when there is none. */
    private void move(AbilityContext ctx, State st) {
        ServerPlayer player = ctx.player();
        // A dead target, or one in another level, is treated as lost. drift keeps its last
        // heading.
        LivingEntity target = st.target != null && st.target.isAlive()
                && st.target.level() == player.level() ? st.target : null;
        double speed = ctx.extra("chaseSpeed");
        double climb = speed * 0.9;
        Vec3 v;
        if (target != null) {
            Vec3 to = target.position().subtract(player.position());
            Vec3 flat = new Vec3(to.x, 0, to.z);
            double d = flat.length();
            // Directly above the target, the horizontal heading is undefined, so the previous
            // drift is kept.
            if (d > 0.001) {
                st.drift = flat.scale(1 / d);
            }
            // Close the distance but stop short; hover height tracks the target.
            double step = Math.min(speed, Math.max(0, d - 0.4));
            double hover = aboveWater(ctx, target.getY() + target.getBbHeight()
                    + ctx.extra("hoverHeight") - player.getBbHeight() * 0.35);
            // Vertical speed is half the height gap, clamped to ±0.9 × chaseSpeed. The default
            // gives ±1.215.
            v = st.drift.scale(step).add(0, Mth.clamp((hover - player.getY()) * 0.5, -climb, climb), 0);
        } else {
            // No target: hold the current line at a steady hover over the ground.
            BlockPos ground = TerrainDestruction.findSurface(ctx.level(),
                    Mth.floor(player.getX()), Mth.floor(player.getY()), Mth.floor(player.getZ()), 2, 6);
            // With no surface found, hover is measured from the caster's current height.
            double hover = aboveWater(ctx, (ground != null ? ground.getY() + 1 : player.getY())
                    + ctx.extra("hoverHeight"));
            // Without a target, the body drifts at 60% of chaseSpeed.
            v = st.drift.scale(speed * 0.6).add(0, Mth.clamp((hover - player.getY()) * 0.5, -climb, climb), 0);
        }
        Targeting.moveSelf(player, v);
    }

    /** Lift the height above any fluid in the caster's column (up to 8 steps). */
    private static double aboveWater(AbilityContext ctx, double y) {
        ServerPlayer player = ctx.player();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 8; i++) {
            // Checked in the caster's column, not the target's.
            pos.set(player.getX(), y, player.getZ());
            if (ctx.level().getFluidState(pos).isEmpty()) {
                break;
            }
            // Steps to 0.2 above the next block boundary. After 8 steps the height may still be
            // inside fluid.
            y = Math.floor(y) + 1.2;
        }
        return y;
    }

    /** Drop down and, after a short delay, push everything nearby outward. */
    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        ServerPlayer player = ctx.player();
        // Removed first, so hits() returns -1 and any later channelTick stops.
        State st = STATES.remove(player.getUUID());
        if (st == null) {
            return;
        }
        Vec3 center = player.position().add(0, player.getBbHeight() * 0.5, 0);
        ServerLevel level = ctx.level();
        Targeting.moveSelf(player, new Vec3(0, -0.6, 0));
        // No release animation when interrupted.
        if (!interrupted) {
            ServerFx.animate(player, UoUoSeiryu.anim("hybrid/hellfire_ray_end"));
        }
        ServerFx.send(player, SeiryuFx.HELLFIRE_END, center, st.drift,
                (float) ctx.extra("ringRadius"), st.seed, st.hits);
        // The burst reaches 1.4 times the ring. The default 2.5 gives 3.5.
        double radius = ctx.extra("ringRadius") * 1.4;
        double knockback = ctx.knockback();
        // Copied before the delayed task, because the state has already been removed.
        Vec3 drift = st.drift;
        ServerScheduler.later(level, EXPLODE_TICKS, () -> {
            // Nothing happens if the caster died or changed level during the delay.
            if (!player.isAlive() || player.level() != level) {
                return;
            }
            Vec3 at = player.position().add(0, player.getBbHeight() * 0.5, 0);
            for (Entity e : Targeting.inRadius(level, at,
                    radius, en -> Targeting.canPush(player, en))) {
                Vec3 out = e.position().subtract(player.position());
                Vec3 flat = new Vec3(out.x, 0, out.z);
                // Entities almost straight below or above the caster have no usable outward
                // direction, so they are pushed along drift instead.
                Targeting.push(e, (flat.lengthSqr() < 1.0E-4 ? drift : flat.normalize())
                        .scale(knockback).add(0, 0.3, 0));
            }
            BlockImpactService.push(ctx,
                    ImpactShape.sphere(at, radius),
                    new Vec3(0, -1, 0), 0.6,
                    PhysicsProfile.Impact.RADIAL);
            ServerFx.shake(level, at, 0.5f, 32);
        });
    }

    /** Hit rounds paid out so far in this caster's live channel (-1 when not channeling). */
    public int hits(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? -1 : st.hits;
    }
}
