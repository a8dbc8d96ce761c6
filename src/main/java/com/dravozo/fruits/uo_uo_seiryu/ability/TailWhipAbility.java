package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TailWhipAbility extends Ability {

    private static final int SWEEP_TICKS = 26;
    private static final int TAIL_SAMPLES = 10;
    private static final int SUB_STEPS = 4;

    @Override public boolean coatable() { return true; }

    /** Modifier that takes away speed, jump and flight of a caught victim so it cannot leave the coil. */
    private static final ResourceLocation HOLD = UoUoSeiryu.id("coil_crush_hold");

    public TailWhipAbility() {
        super(UoUoSeiryu.id("tail_whip"), CastType.COMBO,
                AbilityStats.builder()
                        .energy(25)
                        .cooldown(160)
                        .mastery(6)
                        .damage(16).range(1.0).knockback(2.5).blockDamage(true)
                        .extra("crushDamagePerSecond", 6.0, 0, 100, "Coil Crush damage per second.")
                        .extra("crushTicks", 60, 10, 400, "Coil Crush duration.")
                        .extra("crushReach", 14.0, 2, 48, "How far from the head the coil reaches for a victim.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(1.0).blockDamage(0.4)
                .manual()
                .build();
    }

    @Override public int maxComboSteps() { return 2; }
    @Override public int comboWindowTicks() { return 40; }

    @Override
    public void comboStep(AbilityContext ctx, int step) {
        SeiryuDragonEntity shell = DragonShells.get(ctx.player());
        if (shell == null || shell.body() == null) return;
        if (step == 0) {
            sweep(ctx, shell, shell.body());
            return;
        }
        // If the sweep is still running, the coil closes only once it has reached tick 14.
        SerpentBody body = shell.body();
        // Action 1 is the sweep and action 2 the coil, as the checks below use them. The 14
        // matches SWEEP_TICKS - 12, the last tick on which the sweep still hits. For example, at
        // actionTime 5 the crush is scheduled 9 ticks later.
        int delay = body.action() == 1 ? Math.max(0, 14 - (int) body.actionTime(0f)) : 0;
        ServerScheduler.later(ctx.level(), delay, () -> crush(ctx, shell));
    }

    /**
     * PRIMARY — Tail Whip.
     *
     * <p>The tail is sampled at several points along its length, and each sample's path over the tick is
     * split into substeps. Every substep is tested as a capsule, so mobs packed closely behind each other
     * are each struck and nothing slips between two samples. Each entity is hit at most once per sweep.
     */
    private void sweep(AbilityContext ctx, SeiryuDragonEntity shell, SerpentBody body) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();

        float side = side(ctx, player);
        body.sweep(SWEEP_TICKS, side);

        ServerFx.animate(player, UoUoSeiryu.anim("dragon/tail_whip"));
        ServerFx.send(player, SeiryuFx.TAIL, player.position(),
                new Vec3(1, 0, side), 1f, ctx.seed(), SWEEP_TICKS);

        Set<Entity> hit = new HashSet<>();
        double[] p = new double[3];
        double[] pivot = new double[3];
        // Read once at cast time and used for every tick of the sweep.
        float damage = ctx.damage();

        ServerScheduler.schedule(level, 1, age -> {
            if (!player.isAlive() || shell.isRemoved() || shell.body() != body) return true;
            // Hits are only dealt on ticks 1 to 14 (SWEEP_TICKS - 12). The last 12 ticks of the
            // 26-tick sweep strike nothing.
            if (body.action() != 1 || age > SWEEP_TICKS - 12) return true;

            // The swing turns about the point 35% down the body.
            body.point(body.neck + body.length * 0.35f, 1f, pivot);

            // On the first tick the path also covers the part of the motion already elapsed.
            float from = age == 1 ? -body.actionTime(0f) : 0f;

            // Each substep covers a quarter of a tick. A first tick with from = -1 spans twice the
            // motion and gets 8 substeps instead of 4.
            int steps = (int) Math.ceil(SUB_STEPS * (1f - from));
            int samples = samples(body);
            Vec3[][] path = new Vec3[samples][steps + 1];
            AABB swept = null;
            for (int i = 0; i < samples; i++) {
                double d = body.neck + body.length * sample(i, samples);
                for (int s = 0; s <= steps; s++) {
                    body.point(d, from + (1f - from) * s / steps, p);
                    path[i][s] = new Vec3(p[0], p[1], p[2]);
                    AABB at = new AABB(path[i][s], path[i][s]);
                    // The box is never null after this loop, since there are at least TAIL_SAMPLES
                    // samples and at least SUB_STEPS + 1 points each.
                    swept = swept == null ? at : swept.minmax(at);
                }
            }
            // One query for the whole swing, then every capsule is tested against that list.
            List<Entity> candidates = level.getEntities((Entity) null, swept.inflate(body.thickness + 2));
            List<Entity> found = new ArrayList<>();
            for (int i = 0; i < samples; i++) {
                float t = sample(i, samples);
                double reach = body.radiusAt(t) + 0.6;
                for (int s = 1; s <= steps; s++) {
                    // Reach follows the body's own radius at this sample, not one body-wide value.
                    SeiryuCombat.capsuleHits(candidates, player, path[i][s - 1], path[i][s], reach, found);
                }
                // Only the last three samples stamp craters, and only every other tick.
                if (i >= samples - 3 && (age & 1) == 0)
                    SeiryuCombat.crater(ctx, path[i][steps], 1.2, 1, 0.6);
            }
            // Blocks are pushed by the capsules of the last three samples only.
            List<ImpactShape> tail = new ArrayList<>();
            for (int i = Math.max(0, samples - 3); i < samples; i++) {
                double reach = body.radiusAt(sample(i, samples)) + 0.6;
                // Block capsules run straight from the tick's first point to its last, without the
                // substeps the entity test uses.
                tail.add(ImpactShape.capsule(path[i][0], path[i][steps], reach));
            }
            // The push runs along the tip's travel: tangent to its arc around the pivot.
            Vec3 tip = path[samples - 1][steps];
            double tx = tip.x - pivot[0], tz = tip.z - pivot[2];
            // The 1.0E-4 floor avoids dividing by zero when the tip lies straight above or below
            // the pivot.
            double tl = Math.max(1.0E-4, Math.sqrt(tx * tx + tz * tz));
            BlockImpactService.push(ctx, ImpactShape.union(tail),
                    new Vec3(tz / tl * side, 0.15, -tx / tl * side), 0.45);

            // Struck entities are knocked along the swing, tangent to their own arc around the pivot.
            for (Entity e : found) {
                // The same entity can be found by several capsules in one tick and again on later
                // ticks. The set lets only its first hit count.
                if (!hit.add(e)) continue;
                double rx = e.getX() - pivot[0];
                double rz = e.getZ() - pivot[2];
                double len = Math.max(1.0E-4, Math.sqrt(rx * rx + rz * rz));
                Vec3 along = new Vec3(rz / len * side, 0, -rx / len * side);
                // Knockback follows only a hurt that landed.
                if (ctx.hurt(e, damage)) {
                    Targeting.launch(e, along.scale(ctx.knockback()).add(0, 0.6, 0));
                }
            }
            // By now p holds the last point written, the tail tip at the end of this tick, so the
            // shake is centred on the tip.
            if (age == 10)
                ServerFx.shake(level, new Vec3(p[0], p[1], p[2]), 0.45f, 40);
            return false;
        });
    }

    /** Position of sample {@code i} as a fraction of body length, spread evenly over the last 65%. */
    private static float sample(int i, int samples) {
        // With 10 samples, i = 0 sits at 0.3825 and i = 9 at 0.9675. No sample lies exactly on the
        // pivot or the tail end.
        return 0.35f + 0.65f * (i + 0.5f) / samples;
    }

    /** At least one sample per 3.9 blocks of the swept part of the tail, never fewer than {@code TAIL_SAMPLES}. */
    private static int samples(SerpentBody body) {
        // For example, length 100 gives ceil(65 / 3.9) = 17 samples, while length 60 gives exactly
        // 10.
        return Math.max(TAIL_SAMPLES, (int) Math.ceil(body.length * 0.65f / 3.9f));
    }

    private static float side(AbilityContext ctx, ServerPlayer p) {
        Vec3 f = ctx.horizontalLook();
        // (-f.z, f.x) is the right-hand side of the horizontal look, so side +1 sweeps toward the
        // right.
        double rightX = -f.z, rightZ = f.x;
        // Majority vote: sweep toward the side with more targets; a tie is settled by the seed.
        int score = 0;
        for (Entity e : Targeting.inRadius(ctx.level(), p.position(), 48, e -> Targeting.canHurt(p, e))) {
            double dx = e.getX() - p.getX(), dz = e.getZ() - p.getZ();
            // Each target is one vote whatever its distance. A target exactly ahead counts for the
            // right.
            score += dx * rightX + dz * rightZ >= 0 ? 1 : -1;
        }
        if (score != 0) return Math.signum(score);
        return (ctx.seed() & 1) == 0 ? 1f : -1f;
    }

    /**
     * SECONDARY — Coil Crush.
     *
     * <p>The body coils around a victim, or around a spot on the ground when there is none, holds the
     * victim in place and squeezes everything in the ring every ten ticks, pressing down on the blocks
     * around it. On release the victim takes a final squeeze and is thrown upward.
     */
    private void crush(AbilityContext ctx, SeiryuDragonEntity shell) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        SerpentBody body = shell.body();
        if (!player.isAlive() || shell.isRemoved() || body == null) return;

        LivingEntity caught = victim(ctx, player);
        Vec3 spot;
        float halfWidth;
        if (caught != null) {
            spot = caught.position();
            // A standard 0.6-wide mob gives 0.5, raised to the 0.6 floor. A 2-wide one gives 1.2.
            halfWidth = Math.max(0.6f, caught.getBbWidth() * 0.5f + 0.2f);
        } else {
            // No victim: coil on the ground below where the player is looking.
            Vec3 ahead = SeiryuCombat.rayEnd(level, player, player.getEyePosition(), AimHelper.look(player), 10);
            HitResult down = PhysicsWorld.clip(level,
                    new ClipContext(ahead, ahead.add(0, -16, 0),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // If no ground is found within 16 blocks below, the coil forms in the air at the ray
            // end.
            spot = down.getType() == HitResult.Type.MISS ? ahead : down.getLocation();
            halfWidth = 1f;
        }

        int ticks = (int) ctx.extra("crushTicks");
        body.crush(ticks, spot.x, spot.y, spot.z, halfWidth);
        ServerFx.animate(player, UoUoSeiryu.anim("dragon/coil_crush"));
        ServerFx.send(player, SeiryuFx.TAIL, spot, new Vec3(2, halfWidth, 1), 1f, ctx.seed(), ticks);

        // Every exit of the task below removes this hold again in its over branch.
        if (caught != null) hold(caught, true);
        // Squeezes come every 10 ticks, half a second at 20 ticks per second. The default 6 per
        // second gives 3 per squeeze and 6 for the final one.
        float perSqueeze = (float) ctx.extra("crushDamagePerSecond") * 0.5f;
        // With the default 60 ticks, release is at 52, after squeezes at ticks 10 to 50. A
        // crushTicks of 10 releases at tick 2 with no squeeze at all.
        int release = ticks - 8;

        ServerScheduler.schedule(level, 1, age -> {
            boolean gone = caught != null && (!caught.isAlive() || caught.isRemoved() || caught.level() != level);
            boolean over = age >= release || gone || !player.isAlive() || shell.isRemoved()
                    || shell.body() != body || body.action() != 2
                    || player.distanceToSqr(spot) > 48 * 48.0;
            if (over) {
                if (caught != null) {
                    hold(caught, false);
                    // The final squeeze and throw happen only on a full run. Ending early through
                    // distance, death or a lost body just releases the victim.
                    if (age >= release && !gone && ctx.hurt(caught, perSqueeze * 2)) {
                        // A full run ends with the victim thrown upward.
                        Targeting.launch(caught, new Vec3(0, 1.1, 0));
                    }
                }
                return true;
            }

            // Keep the victim pinned at the coil's centre.
            if (caught != null) {
                // Small drift is left to the zeroed velocity. Teleporting only happens past 0.8
                // blocks.
                if (caught.position().distanceToSqr(spot) > 0.8 * 0.8)
                    caught.teleportTo(spot.x, spot.y, spot.z);
                caught.setDeltaMovement(Vec3.ZERO);
                // The victim does not build up fall damage while it is pinned.
                caught.fallDistance = 0;
            }

            if (age >= 10 && age % 10 == 0) {
                Vec3 mid = spot.add(0, 1, 0);
                for (Entity e : Targeting.inRadius(level, mid, halfWidth + 1.6, e -> Targeting.canHurt(player, e))) {
                    // Everything in the ring is squeezed; all but the victim are pushed outward.
                    if (ctx.hurt(e, perSqueeze) && e != caught) {
                        Targeting.push(e, e.position().subtract(spot).multiply(1, 0, 1)
                                .normalize().scale(0.4));
                    }
                }
                // The coil presses down on the blocks around it.
                ImpactShape coil = ImpactShape.sphere(mid, halfWidth + 1.4);
                BlockImpactService.push(ctx, coil, new Vec3(0, -1, 0), 0.25);
                BlockImpactService.damage(ctx, coil, new Vec3(0, -1, 0), 0.5);
                ServerFx.send(player, SeiryuFx.CHAIN_ARC,
                        mid.add(halfWidth + 1.5, 1.5, 0), mid.add(-halfWidth - 1.5, -0.5, 0),
                        1f, ctx.seed() + age, 0);
                ServerFx.shake(level, spot, 0.2f, 20);
            }
            return false;
        });
    }

    private static @Nullable LivingEntity victim(AbilityContext ctx, ServerPlayer player) {
        double reach = ctx.extra("crushReach");
        Vec3 eye = player.getEyePosition();
        Vec3 look = AimHelper.look(player);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        // Only living entities pass this filter, which the cast below relies on.
        for (Entity e : Targeting.inRadius(ctx.level(), eye, reach, e -> e instanceof LivingEntity && Targeting.canHurt(player, e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            double facing = dist < 1.0E-4 ? 1 : to.dot(look) / dist;
            // Crosshair first, distance second: a target outside the view cone counts as 2.5 times as far.
            double score = dist * (facing > 0.5 ? 1 : 2.5);
            // A strict comparison keeps the first of two equal scores.
            if (score < bestScore) { bestScore = score; best = (LivingEntity) e; }
        }
        return best;
    }

    private static void hold(LivingEntity victim, boolean on) {
        holdAttribute(victim, Attributes.MOVEMENT_SPEED, on);
        holdAttribute(victim, Attributes.JUMP_STRENGTH, on);
        holdAttribute(victim, Attributes.FLYING_SPEED, on);
    }

    private static void holdAttribute(LivingEntity victim, Holder<Attribute> attribute, boolean on) {
        AttributeInstance inst = victim.getAttribute(attribute);
        // An entity without this attribute is left alone for it.
        if (inst == null) return;
        if (on) {
            // A value of -1 with ADD_MULTIPLIED_TOTAL multiplies the final value by zero. The
            // update form keeps repeated holds from stacking.
            inst.addOrUpdateTransientModifier(new AttributeModifier(HOLD, -1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            inst.removeModifier(HOLD);
        }
    }

    /**
     * Only the movement speed modifier is checked, as it stands for the whole hold.
     */
    public static boolean isHeld(LivingEntity entity) {
        AttributeInstance inst = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return inst != null && inst.getModifier(HOLD) != null;
    }
}
