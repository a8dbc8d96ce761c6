package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Draconic Ascension — the hybrid leaping arc.
 *
 * <p>The dragon vaults over at a target (or along your facing), slams into the
 * landing, and tears a crater.
 *
 * <p>The flight is driven server-side along a fixed arc. Entities in the blast at the
 * landing are struck and stunned.
 */
public class DraconicAscensionAbility extends Ability {

    /**
     * Scheduler ages below this are the rooted wind-up. The flight's start point is captured at
     * exactly this age.
     */
    public static final int WINDUP = 8;
    /**
     * Hard cap on flight ticks. It equals the top of the flightTicks range, so within that range
     * the arc reaches s = 1 before the cap does.
     */
    private static final int MAX_FLIGHT = 40;

    public DraconicAscensionAbility() {
        super(UoUoSeiryu.id("draconic_ascension"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(25).cooldown(200).mastery(4)
                        .damage(1.0).range(16.0).knockback(0.8).blockDamage(true)
                        .extra("arcHeight", 4.0, 0, 16, "How high the arc rises over its ends (blocks).")
                        .extra("flightTicks", 12, 4, 40, "Ticks the arc takes.")
                        .extra("stunTicks", 30, 0, 200, "How long the slam stuns what it hits (ticks).")
                        .extra("impactRadius", 3.0, 0.5, 10, "Radius of the slam.")
                        .extra("craterBlocks", 8, 0, 64, "Floor blocks the slam tears out (they heal).")
                        .build());
    }

    @Override public boolean coatable() { return true; }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(5.0).reaction(PhysicsProfile.Reaction.LANDING)
                .blockDamage(0.5).manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() { return UoUoSeiryu.DRAGON_DAMAGE; }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        LivingEntity target = HybridCombat.aimTarget(player, ctx.range(), 30.0);
        // Worked out at cast, before the wind-up, so the fallback follows where the player looked
        // when casting.
        Vec3 fallback = landingAhead(ctx);
        // Divides the progress below, so it must stay above zero; its declared range is 4 to 40.
        int flight = (int) ctx.extra("flightTicks");

        // Covers the wind-up, the longest possible flight and four spare ticks, whatever
        // flightTicks is. impact() shortens it to 6, and a cancelled cast clears it.
        AbilityManager.setBusy(player, WINDUP + MAX_FLIGHT + 4);
        HybridCombat.root(player, WINDUP);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/draconic_ascension"));
        ServerFx.send(player, SeiryuFx.ASCENSION, player.position(), Vec3.ZERO, 0f, ctx.seed(), WINDUP);

        /* One scheduler runs the wind-up AND the flight: the flight can only begin once
         * the wind-up is done, and the start point is captured then. */
        final Vec3[] start = {Vec3.ZERO};

        ServerScheduler.schedule(level, 1, age -> {
            // Dying, leaving the level or leaving hybrid form ends the cast with no slam. The busy
            // lock is released so the player is not held for the rest of the window.
            if (!player.isAlive() || player.isRemoved() || player.level() != level
                    || !UoUoSeiryu.isIn(player, "hybrid")) {
                AbilityManager.clearBusy(player);
                return true;
            }
            // Reset every tick so the landing after the arc deals no fall damage.
            player.fallDistance = 0f;

            if (age < WINDUP) {
                /* Root while the tail gathers: no horizontal or upward motion, falling
                 * is still allowed. */
                Targeting.moveSelf(player, new Vec3(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0));
                return false;
            }

            // Re-read every tick: a living target is chased as it moves, and if it dies mid-flight
            // the arc ends at the cast-time fallback instead.
            Vec3 end = (target != null && target.isAlive()) ? target.position() : fallback;
            if (age == WINDUP) {
                start[0] = player.position();
                ServerFx.send(player, SeiryuFx.ASCENSION_LAUNCH, start[0], end,
                        (float) ctx.extra("arcHeight"), ctx.seed(), flight);
            }

            int t = age - WINDUP;
            // With flightTicks 12, t = 0 gives s = 0 and next = 1/12, t = 11 gives next = 1, and t
            // = 12 gives s = 1 and lands.
            float s = Math.min(1f, t / (float) flight);
            float next = Math.min(1f, (t + 1) / (float) flight);
            // Ground contact only counts past halfway, since the dragon starts on the ground.
            boolean arrived = s >= 1f
                    /* Closed to striking distance early: land on them rather than beside. */
                    || (s > 0.5f && player.onGround())
                    || (target != null && s > 0.4f && player.distanceTo(target) < 1.4f + target.getBbWidth());
            if (arrived || t >= MAX_FLIGHT) {
                impact(ctx);
                return true;
            }

            /* Steer toward the next point on the arc. */
            Vec3 want = arc(start[0], end, next, ctx.extra("arcHeight"));
            // The whole gap to the next arc point is this tick's motion, so drift is corrected
            // every tick rather than building up.
            Targeting.moveSelf(player, want.subtract(player.position()));
            return false;
        });
    }

    /* --- flight ------------------------------------------------------- */

    /**
     * Position along the flight line at progress {@code s}.
     *
     * <p>A parabola over the straight line from {@code a} to {@code b}: it rises
     * {@code peakAbove} blocks at the middle, plus enough to clear the higher end when
     * the ends differ in height.
     */
    public static Vec3 arc(Vec3 a, Vec3 b, float s, double peakAbove) {
        // Example: a.y 64, b.y 68, peakAbove 4, s 0.5. The baseline is 66, the clearance is (68 -
        // 66) * 1 = 2 and the lift is 4, so y is 72, four above the higher end. Both terms are
        // zero at s 0 and 1, so the ends are exact.
        double baseLine = Mth.lerp(s, a.y, b.y);
        double apex = Math.max(0.0, Math.max(a.y, b.y) - baseLine) * 4 * s * (1 - s)
                + 4 * peakAbove * s * (1 - s);
        return new Vec3(
                Mth.lerp(s, a.x, b.x),
                baseLine + apex,
                Mth.lerp(s, a.z, b.z));
    }

    private static Vec3 landingAhead(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        /* Aim trace: the dragon lands where you LOOK. */
        Vec3 eye = player.getEyePosition();
        Vec3 to = eye.add(AimHelper.look(player).scale(ctx.range()));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            // The hit may be a wall face rather than a floor; the landing goes there as it is.
            return hit.getLocation();
        }

        /* No ground within reach — land part-way along the facing on whatever is there. */
        Vec3 ahead = player.position().add(ctx.horizontalLook().scale(ctx.range() * 0.66));
        BlockPos ground = TerrainDestruction.findSurface(
                ctx.level(), Mth.floor(ahead.x), Mth.floor(ahead.y), Mth.floor(ahead.z), 4, 12);
        // Stands on top of the found block. With none found, the raw point ahead is used even if
        // it is in the air.
        return ground != null ? Vec3.atBottomCenterOf(ground.above()) : ahead;
    }

    /* --- impact ------------------------------------------------------- */

    private void impact(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();

        /* Stop the flight, then centre the slam on the nearest ground below the dragon
         * (falling back to its own position when none is found). */
        Targeting.moveSelf(player, new Vec3(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0));
        BlockPos ground = TerrainDestruction.findSurface(
                level, Mth.floor(player.getX()), Mth.floor(player.getY()), Mth.floor(player.getZ()), 1, 5);
        Vec3 at = ground != null ? Vec3.atBottomCenterOf(ground.above()) : player.position();
        float radius = (float) ctx.extra("impactRadius");
        // Damage is worked out once and shared by every entity in the blast.
        float damage = HybridCombat.hit(ctx);

        for (Entity e : Targeting.inRadius(level, at.add(0, 1, 0), radius, x -> Targeting.canHurt(player, x))) {
            // The stun and the upward pop only follow a strike that landed, and only on living
            // entities.
            if (HybridCombat.strike(ctx, e, damage) && e instanceof LivingEntity living) {
                HybridStun.apply(living, (int) ctx.extra("stunTicks"));
                /* The slam pops what it hits straight up. */
                Targeting.launch(living, new Vec3(0.0, 0.35 * ctx.knockback(), 0.0));
            }
        }
        BlockImpactService.slam(ctx, at, radius, 0.8);

        /* The slam tears a crater out of the floor; the blocks heal. */
        SeiryuCombat.crater(ctx, at.add(0, -0.5, 0), radius * 0.6, (int) ctx.extra("craterBlocks"), 0.6);

        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/draconic_ascension_land"));
        ServerFx.send(player, SeiryuFx.ASCENSION_IMPACT, at, Vec3.ZERO, radius, ctx.seed(), 0);
        ServerFx.shake(level, at, 0.7f, 40);
        // Replaces the long lock set at cast, so the player is freed six ticks after landing.
        AbilityManager.setBusy(player, 6);
    }
}
