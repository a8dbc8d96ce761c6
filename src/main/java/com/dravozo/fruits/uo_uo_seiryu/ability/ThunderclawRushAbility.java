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
import java.util.List;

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
 * Thunderclaw Rush — the hybrid form's melee lunge.
 *
 * <p>Picks a target in a cone in front ({@link HybridCombat#aimTarget}), lunges at it after a short
 * windup, and then strikes three claws ({@link #CLAW_1}, {@link #CLAW_2}, {@link #CLAW_3}).  Claw 1
 * stuns the target, claw 2 stuns it for half as long and lifts it, claw 3 releases the stun and
 * knocks it away.  Under Thunderclad Veil, if all three claws landed, a lightning finisher strikes
 * the area around the target and tears a crater into the ground.
 */
public class ThunderclawRushAbility extends Ability {
    /**
     * Claw and finisher times below count ticks after arrival (t = age - run.arrival), not after
     * activation.
     */
    public static final int WINDUP = 3;
    public static final int MAX_DASH = 10;
    public static final int CLAW_1 = 2;
    public static final int CLAW_2 = 8;
    public static final int CLAW_3 = 14;
    public static final int FINISHER = 22;

    public ThunderclawRushAbility() {
        super(UoUoSeiryu.id("thunderclaw_rush"), CastType.INSTANT,
                AbilityStats.builder()
                        .energy(25)
                        .cooldown(160)
                        .mastery(3)
                        .damage(0.7)
                        .range(12.0)
                        .knockback(1.6)
                        .blockDamage(true)
                        .extra("lungeSpeed", 2.2, 0.5, 5.0, "Lunge speed in blocks per tick.")
                        .extra("homingAngle", 35.0, 0.0, 90.0, "Half angle of the cone in front in which the lunge homes onto an enemy (degrees).")
                        .extra("stunTicks", 38.0, 0.0, 200.0, "How long the first claw freezes the target (ticks).")
                        .extra("finisherWeight", 1.5, 0.0, 10.0, "Weight of the lightning finisher (x hybridBaseHit); only under Thunderclad Veil after all three claws.")
                        .extra("finisherRadius", 3.0, 0.0, 10.0, "Radius of the lightning finisher.")
                        .extra("craterBlocks", 10.0, 0.0, 64.0, "Blocks the finisher tears out of the ground.")
                        .build());
    }

    @Override
    public boolean coatable() {
        return true;
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(2.0)
                .reaction(PhysicsProfile.Reaction.DASH)
                .blockDamage(0.4)
                .manual()
                .build();
    }

    @Nullable
    @Override
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.DRAGON_DAMAGE;
    }

    private static final class Run {
        @Nullable
        LivingEntity target;
        Vec3 start = Vec3.ZERO;
        Vec3 flat = new Vec3(0, 0, 1);
        @Nullable
        Vec3 stand;
        int arrival = -1;
        int landed;
        boolean veiled;
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Run run = new Run();
        run.veiled = HybridCombat.veiled(player);
        run.target = HybridCombat.aimTarget(player, ctx.range(), ctx.extra("homingAngle"));
        run.flat = ctx.horizontalLook();

        // 3 + 10 + 24 = 37 ticks covers the longest run: arrival no later than age 13, then the
        // finisher path ends at t = 24. Every early exit clears the busy state itself.
        AbilityManager.setBusy(player, WINDUP + MAX_DASH + 24);
        ServerFx.animate(player, UoUoSeiryu.anim("hybrid/thunderclaw_rush"));
        ServerFx.send(player, SeiryuFx.RUSH, player.position(), run.flat,
                run.veiled ? 1 : 0, ctx.seed(), WINDUP);

        // tick runs every tick until it returns true; each true return is paired with clearBusy.
        ServerScheduler.schedule(level, 1, age -> tick(ctx, run, age));
    }

    private boolean tick(AbilityContext ctx, Run run, int age) {
        ServerPlayer player = ctx.player();
        // Death, removal, a level change or leaving the hybrid form ends the rush at once.
        if (!player.isAlive() || player.isRemoved() || player.level() != ctx.level()
                || !UoUoSeiryu.isIn(player, "hybrid")) {
            AbilityManager.clearBusy(player);
            return true;
        }
        // Reset every tick so the lunge and the lift never build up fall damage.
        player.fallDistance = 0f;

        if (age < WINDUP) {
            // Windup: hold position horizontally, only allow falling.
            Targeting.moveSelf(player, new Vec3(0, Math.min(0, player.getDeltaMovement().y), 0));
            return false;
        }

        if (run.arrival < 0) {
            return dash(ctx, run, age);
        }

        int t = age - run.arrival;
        // Pull the player back onto the stand point once they drift more than 0.8 blocks away.
        if (run.stand != null && player.position().distanceToSqr(run.stand) > 0.64) {
            // 0.64 is 0.8 squared. stand is only set when the dash ended close to a target, so
            // without one nothing pulls the player back.
            player.teleportTo(ctx.level(), run.stand.x, run.stand.y, run.stand.z,
                    player.getYRot(), player.getXRot());
        }
        // Every second tick, horizontal motion is cancelled and only falling is kept.
        if (t % 2 == 0) Targeting.moveSelf(player, new Vec3(0, Math.min(0, player.getDeltaMovement().y), 0));

        if (t == CLAW_1 || t == CLAW_2 || t == CLAW_3) {
            claw(ctx, run, t == CLAW_1 ? 1 : t == CLAW_2 ? 2 : 3);
        }
        // landed counts claws, not victims, so 3 means every claw hit something living. It is
        // final from t = 14 on, before the finisher tick.
        boolean finisher = run.veiled && run.landed >= 3;
        if (finisher && t == FINISHER) finisher(ctx, run);
        // Without the finisher the rush ends at t = 18, with it at t = 24.
        if (t >= (finisher ? FINISHER + 2 : CLAW_3 + 4)) {
            AbilityManager.clearBusy(player);
            return true;
        }
        return false;
    }

    /** Moves the player onto the target, sends the dash effect, and stops in front of the target. */
    private boolean dash(AbilityContext ctx, Run run, int age) {
        ServerPlayer player = ctx.player();
        // A target that died during the rush counts as no target, and the lunge goes straight
        // ahead.
        LivingEntity target = run.target != null && run.target.isAlive() ? run.target : null;
        // The dash effect is sent once with a predicted length, e.g. 9 blocks at 2.2 per tick
        // gives ceil(4.09) = 5 ticks, clamped to 1..10.
        if (age == WINDUP) {
            run.start = player.position();
            Vec3 end = target != null ? target.position()
                    : run.start.add(run.flat.scale(ctx.range() * 0.5));
            int ticks = Mth.clamp((int) Math.ceil(end.distanceTo(run.start) / Math.max(0.5, ctx.extra("lungeSpeed"))),
                    1, MAX_DASH);
            ServerFx.send(player, SeiryuFx.RUSH_DASH, run.start, end, run.veiled ? 1 : 0,
                    ctx.seed(), ticks);
        }

        // Recomputed every tick so the lunge follows a moving target. Without one it ends half the
        // range ahead, 6 blocks at range 12.
        Vec3 goal = target != null ? target.position()
                : run.start.add(run.flat.scale(ctx.range() * 0.5));
        Vec3 to = goal.subtract(player.position());
        // Only horizontal distance counts; height is handled separately.
        double dist = Math.sqrt(to.x * to.x + to.z * to.z);
        // Contact distance: half of both body widths plus a small gap.
        double reach = target != null ? target.getBbWidth() * 0.5 + player.getBbWidth() * 0.5 + 0.4 : 0.4;
        double speed = ctx.extra("lungeSpeed");

        // Arrival comes within one step of contact, or when the dash time runs out at age 13.
        if (dist <= reach + speed || age - WINDUP >= MAX_DASH) {
            run.arrival = age;
            // Below 0.001 the direction is undefined, so the previous facing is kept.
            if (dist > 0.001) run.flat = new Vec3(to.x / dist, 0, to.z / dist);
            Targeting.moveSelf(player, new Vec3(0, Math.min(0, player.getDeltaMovement().y), 0));
            // After a timed-out dash far from the target, there is no snap and no stand point.
            if (target != null && dist <= reach + speed * 2) {
                // Snap in front of the target, at its height when it is vertically close, facing it.
                double y = Math.abs(target.getY() - player.getY()) < 1.5 ? target.getY() : player.getY();
                run.stand = new Vec3(goal.x - run.flat.x * reach, y, goal.z - run.flat.z * reach);
                // Minecraft yaw from the facing direction, e.g. (0, 0, 1) gives 0 degrees and (-1,
                // 0, 0) gives 90.
                float yaw = (float) (Mth.atan2(-run.flat.x, run.flat.z) * Mth.RAD_TO_DEG);
                player.teleportTo(ctx.level(), run.stand.x, run.stand.y, run.stand.z, yaw, player.getXRot());
                // Body and head are turned as well so the model faces the target, not only the
                // camera.
                player.setYBodyRot(yaw);
                player.setYHeadRot(yaw);
            }
            ServerFx.animate(player, UoUoSeiryu.anim("hybrid/thunderclaw_claws"));
            return false;
        }

        // Re-aim at the current goal every tick, stopping short at contact distance.
        Vec3 dir = new Vec3(to.x / dist, 0, to.z / dist);
        // Here dist exceeds reach + speed, so the division is safe and a full step never passes
        // contact distance.
        double step = Math.min(speed, dist - reach);
        // Follow the target's height; without a target, only allow falling.
        double vy = target != null ? Mth.clamp((target.getY() - player.getY()) * 0.3, -0.5, 0.6)
                : Math.min(0, player.getDeltaMovement().y);
        Targeting.moveSelf(player, dir.scale(step).add(0, vy, 0));
        return false;
    }

    /** One claw in front of the body: the first stuns, the second stuns and lifts, the third releases and knocks back. */
    private void claw(AbilityContext ctx, Run run, int n) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // Hit the target if it is in reach, otherwise sweep a capsule in front of the body at chest height.
        List<Entity> victims = new ArrayList<>();
        LivingEntity target = run.target;
        // With a body width of 0.6 this is 2.2 blocks.
        double reach = 1.6 + player.getBbWidth();
        if (target != null && target.isAlive()
                && target.distanceTo(player) <= reach + target.getBbWidth()) {
            victims.add(target);
        } else {
            Vec3 from = player.position().add(0, player.getBbHeight() * 0.45, 0);
            SeiryuCombat.inCapsule(level, player, from, from.add(run.flat.scale(reach)), 1.0, victims);
        }
        // Effects land on the first victim's box center, or on the empty spot in front at chest
        // height.
        Vec3 at = victims.isEmpty()
                ? player.position().add(run.flat.scale(reach)).add(0, player.getBbHeight() * 0.45, 0)
                : victims.get(0).getBoundingBox().getCenter();

        // Damage is computed once and shared by all victims of this claw.
        float damage = HybridCombat.hit(ctx);
        boolean any = false;
        for (Entity e : victims) {
            if (!HybridCombat.strike(ctx, e, damage)) continue;
            if (e instanceof LivingEntity living) {
                any = true;
                switch (n) {
                    case 1 -> { // the first claw freezes the target
                        // 38 ticks by default; the second claw gets the integer half, 19.
                        HybridStun.apply(living, (int) ctx.extra("stunTicks"));
                    }
                    case 2 -> { // half the stun, and a lift upward
                        // The cast binds before the division, so an odd value rounds down, 39 / 2
                        // = 19.
                        HybridStun.apply(living, (int) ctx.extra("stunTicks") / 2);
                        Targeting.launch(living, new Vec3(0, 0.42, 0));
                    }
                    default -> { // let go of the stun and knock the target away
                        HybridStun.release(living);
                        Targeting.launch(living, run.flat.scale(ctx.knockback()).add(0, 0.45, 0));
                    }
                }
            }
        }
        // Increments once per claw, so landed never exceeds 3.
        if (any) run.landed++;
        // The second claw pushes blocks upward, the others along the facing. The third pushes at
        // full strength, the others at half.
        BlockImpactService.push(ctx, ImpactShape.sphere(at, 1.6),
                n == 2 ? new Vec3(0, 1, 0) : run.flat, n == 3 ? 1.0 : 0.5,
                PhysicsProfile.Impact.DIRECTIONAL);
        // seed + n gives each claw its own effect variation.
        ServerFx.send(player, SeiryuFx.RUSH_CLAW, at, run.flat, run.veiled ? 1 : 0,
                ctx.seed() + n, n); // the last argument is the claw number
    }

    private void finisher(AbilityContext ctx, Run run) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // Without a picked target the strike lands 2 blocks ahead.
        Vec3 where = run.target != null ? run.target.position()
                : player.position().add(run.flat.scale(2));
        BlockPos ground = TerrainDestruction.findSurface(level,
                Mth.floor(where.x), Mth.floor(where.y), Mth.floor(where.z), 2, 6);
        // Stands on top of the surface block; without a surface the raw point is used.
        Vec3 at = ground != null ? Vec3.atBottomCenterOf(ground.above()) : where;
        float radius = (float) ctx.extra("finisherRadius");
        float damage = HybridCombat.hit(ctx, ctx.extra("finisherWeight"));
        for (Entity e : Targeting.inRadius(level, at.add(0, 1, 0), radius,
                victim -> Targeting.canHurt(player, victim))) {
            if (HybridCombat.strike(ctx, e, damage) && e instanceof LivingEntity living) {
                HybridStun.apply(living, 10);
                // Outward knockback along the ground plus lift. An entity exactly at the center
                // has a zero offset, so it is only lifted.
                Targeting.launch(living, e.position().subtract(at).multiply(1, 0, 1).normalize()
                        .scale(0.5).add(0, 0.6, 0));
            }
        }
        BlockImpactService.push(ctx, ImpactShape.sphere(at, radius), new Vec3(0, -1, 0), 1.0,
                PhysicsProfile.Impact.RADIAL);
        // Tear a crater into the ground under the strike.
        SeiryuCombat.crater(ctx, at.add(0, -0.5, 0), radius * 0.5, (int) ctx.extra("craterBlocks"), 0.6);
        ServerFx.send(player, SeiryuFx.RUSH_FINISHER, at, Vec3.ZERO, radius, ctx.seed(), 0);
        ServerFx.shake(level, at, 0.8f, 40);
    }
}
