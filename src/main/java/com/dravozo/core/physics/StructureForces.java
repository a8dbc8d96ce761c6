package com.dravozo.core.physics;

import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.fx.ServerFx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * How physics structures react to things happening to them.
 *
 * <p><b>Outgoing</b> (a body touching the structure): {@link #reaction} (acceleration on the ground),
 * {@link #takeoff} (leaving the ground), {@link #landing} (a fall slams the floor), {@link #ram} (an entity
 * hits the structure), {@link #weight} and {@link #load} (mass pressing down).
 *
 * <p><b>Incoming abilities</b>: {@link #strike} distributes one impact impulse over a sample of the blocks
 * an ability touched, and {@link #shake} turns a sway into a tilting impulse. {@link #kick} adds velocity
 * directly.
 *
 * <p>Everything is server-side, budgeted and clamped ({@link #apply}, {@link #allowance}): a heavy
 * structure barely notices a hit; a light one clearly does.
 */
public final class StructureForces {
    // -- budgets / anti-abuse ---------------------------------------------------------------------

    private static final class Budget {
        long tick = -1;
        double usedTick;
        long second = -1;
        double usedSecond;
    }

    /**
     * Keyed by structure id. These are plain HashMaps with no locking, so all calls must come from
     * one thread.
     */
    private static final Map<UUID, Budget> BUDGETS = new HashMap<>();
    /**
     * Only holds state for casters who hit the structure they stand on.
     */
    private static final Map<UUID, long[]> SELF_HITS = new HashMap<>(); // caster → {second, count}
    private static final int SAMPLES = 8;
    /** Effective gravity (blocks/s²) used by {@link #load}. */
    public static final double STRUCTURE_GRAVITY = 11.0;

    private StructureForces() {}

    // -- incoming: ability hits -------------------------------------------------------------------

    /**
     * Distributes one ability impact over up to {@link #SAMPLES} evenly spaced touched blocks, weighted by
     * each block's power. Hitting the structure the caster stands on is rate-limited and scaled down.
     *
     * @return total impulse actually applied
     */
    public static double strike(Entity caster, PhysicsStructure s, List<StructureBlock> touched, ImpactShape shape,
                                Vec3 dir, PhysicsProfile.Impact impact, double strength) {
        if (!PhysicsConfig.IMPULSES.get() || impact == PhysicsProfile.Impact.NONE || touched.isEmpty()
                || strength <= 0.0) {
            return 0.0;
        }
        double total = strength * PhysicsConfig.IMPULSE_MULTIPLIER.get();
        PhysicsStructure under = PhysicsWorld.structureUnder(caster);
        boolean self = under != null && under.id().equals(s.id());
        if (self) {
            // Every self-hit attempt counts toward the per-second limit, including ones that later
            // apply nothing.
            if (!selfHitAllowed(caster)) {
                return 0.0;
            }
            total *= PhysicsConfig.SELF_HIT_FACTOR.get();
        }
        total = Math.min(total, PhysicsConfig.MAX_IMPULSE_PER_HIT.get());
        int n = Math.min(SAMPLES, touched.size());
        // With 20 touched blocks, n = 8 and stride = 2.5, so indices 0, 2, 5 … 17 are sampled. With 5
        // blocks every block is sampled once.
        double stride = Math.max(1.0, (double) touched.size() / n);
        double weightSum = 0.0;
        for (int i = 0; i < n; i++) {
            // The index clamp keeps rounding from running past the list end.
            weightSum += touched.get(Math.min(touched.size() - 1, (int) (i * stride))).power();
        }
        // All-zero power would divide by zero below, so the hit is dropped instead.
        if (weightSum <= 0.0) {
            return 0.0;
        }
        // A zero-length direction falls back to straight down.
        Vec3 d = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, -1, 0) : dir.normalize();
        Vec3 sum = Vec3.ZERO;
        double applied = 0.0;
        Vec3 firstPoint = null;
        for (int i = 0; i < n; i++) {
            StructureBlock block = touched.get(Math.min(touched.size() - 1, (int) (i * stride)));
            Vec3 point = block.worldCenter();
            Vec3 along = direction(impact, d, point, shape.center());
            Vec3 impulse = along.scale(total * block.power() / weightSum);
            double got = apply(s, point, impulse);
            if (got > 0) {
                // Each direction is rescaled to what apply actually let through, so the sum is the
                // clamped net push.
                sum = sum.add(impulse.normalize().scale(got));
                applied += got;
                if (firstPoint == null) {
                    firstPoint = point;
                }
            }
        }
        // the caster's own push-back when striking the structure they stand on
        if (self && applied > 0 && PhysicsConfig.SELF_HIT_CONSERVES_MOMENTUM.get()) {
            // The recoil is the exact opposite of the net push, applied at the caster's position
            // through applyImpulse directly rather than through apply.
            s.applyImpulse(caster.position(), sum.scale(-1.0));
        }
        if (applied > 0 && firstPoint != null) {
            // The effect is anchored at the first touched block, whether or not that block was
            // sampled.
            impactFx((ServerLevel) caster.level(), s, touched.get(0).localPos(), firstPoint, sum, applied);
        }
        return applied;
    }

    /** Direction of the impulse at one sampled point for the given impact kind. */
    private static Vec3 direction(PhysicsProfile.Impact impact, Vec3 dir, Vec3 point, Vec3 center) {
        Vec3 radial = point.subtract(center);
        Vec3 flat = new Vec3(radial.x, 0, radial.z);
        switch (impact) {
            case RADIAL:
                // 0.04 is a squared distance of 0.2 blocks. Closer to the center than that, there
                // is no usable outward direction.
                return radial.lengthSqr() < 0.04 ? dir : radial.normalize().add(dir.scale(0.25)).normalize();
            case TANGENTIAL: {
                if (flat.lengthSqr() < 0.04) {
                    return new Vec3(0, 1, 0);
                }
                Vec3 out = flat.normalize();
                Vec3 tangent = new Vec3(-out.z, 0, out.x);
                // The result is mostly sideways swirl with a slight inward pull and lift. On the
                // vertical axis it falls back to straight up.
                return tangent.scale(0.85).add(out.scale(-0.35)).add(0, 0.25, 0).normalize();
            }
            default:
                return dir;
        }
    }

    // -- outgoing: entity reactions ---------------------------------------------------------------

    /**
     * The entity's ground acceleration, applied in reverse to the structure beneath it.
     *
     * @param dvPerTick change in the entity's movement vector this tick
     * @param scale     extra emphasis
     */
    public static void reaction(Entity entity, Vec3 dvPerTick, double scale) {
        if (!PhysicsWorld.active() || !PhysicsConfig.REACTIONS.get() || entity.level().isClientSide()) {
            return;
        }
        PhysicsStructure s = PhysicsWorld.structureUnder(entity);
        if (s == null || s.mass() < PhysicsConfig.MIN_MASS_FOR_REACTION.get()) {
            return;
        }
        double mass = bodyMass(entity);
        // Multiplying by 20 turns the per-tick change into per-second, and the negative sign
        // pushes opposite the entity. For example, mass 1 and 0.1 blocks/tick give an impulse of
        // 2.0 against the motion.
        Vec3 impulse = dvPerTick.scale(-mass * 20.0
                * PhysicsConfig.REACTION_MULTIPLIER.get() * scale);
        double applied = apply(s, entity.position(), impulse);
        if (applied > 0 && entity.level() instanceof ServerLevel level) {
            BlockPos local = BlockPos.containing(s.toLocal(entity.position().add(0, -0.3, 0)));
            impactFx(level, s, local, entity.position(), impulse, applied);
        }
    }

    /** A grounded entity changing to {@code newVelocity} pushes back on the structure if the change is large enough. */
    public static void takeoff(Entity entity, Vec3 newVelocity) {
        if (!entity.onGround() || entity.level().isClientSide()) {
            return;
        }
        Vec3 dv = newVelocity.subtract(entity.getDeltaMovement());
        // 0.0225 is 0.15 squared, so only changes of at least 0.15 blocks/tick react.
        if (dv.lengthSqr() >= 0.0225) {
            reaction(entity, dv, 1.0);
        }
    }

    /**
     * A sway becomes a tilt/translation impulse: an upward push on one side, a downward push on the
     * other, and a push along the sway through the center.
     *
     * @param sway lateral sway direction
     */
    public static void shake(ServerPlayer caster, PhysicsStructure s, Vec3 sway, double strength) {
        if (!PhysicsConfig.IMPULSES.get() || strength <= 0.0 || sway.lengthSqr() < 1.0e-8) {
            return;
        }
        AABB box = s.worldBounds();
        Vec3 com = s.centerOfMassWorld() != null ? s.centerOfMassWorld() : box.getCenter();
        Vec3 side = sway.normalize();
        Vec3 tangent = new Vec3(-side.z, 0, side.x);
        // The radius is half the wider horizontal extent, at least 1 block, so small structures
        // still get a lever arm.
        double radius = Math.max(1.0, Math.max(box.getXsize(), box.getZsize()) * 0.5);
        double each = Math.min(strength * PhysicsConfig.IMPULSE_MULTIPLIER.get(),
                PhysicsConfig.MAX_IMPULSE_PER_HIT.get()) * 0.5;
        Vec3 pointA = com.add(tangent.scale(radius));
        Vec3 pointB = com.subtract(tangent.scale(radius));
        // One side is lifted and pushed along the sway, the other is pressed down and pulled back,
        // and the center takes a smaller push.
        double applied = apply(s, pointA, new Vec3(0, each, 0).add(side.scale(each * 0.5)));
        applied += apply(s, pointB, new Vec3(0, -each, 0).subtract(side.scale(each * 0.3)));
        applied += apply(s, com, side.scale(each * 0.4));
        if (applied > 0) {
            impactFx(caster.serverLevel(), s, BlockPos.containing(s.toLocal(com)), com, side, applied * 2.0);
        }
    }

    /**
     * A fall of {@code fallDistance} blocks slams the standing structure downward, along with the
     * entity's horizontal motion. The impact speed is capped at 78 blocks/s.
     */
    public static void landing(Entity entity, double fallDistance) {
        if (!PhysicsWorld.active() || !PhysicsConfig.LANDINGS.get()
                || fallDistance < PhysicsConfig.LANDING_MIN_FALL.get()) {
            return;
        }
        PhysicsStructure s = PhysicsWorld.structureUnder(entity);
        if (s == null || s.mass() < PhysicsConfig.MIN_MASS_FOR_REACTION.get()) {
            return;
        }
        // This is v = sqrt(2gh) with g = 32 blocks/s². A 4-block fall gives 16, and the 78 cap is
        // reached at about 95 blocks.
        double fallSpeed = Math.min(Math.sqrt(2.0 * 32.0 * fallDistance), 78.0);
        // Per-tick horizontal motion is converted to blocks/s to match fallSpeed.
        Vec3 horizontal = entity.getDeltaMovement().multiply(20.0, 0, 20.0);
        Vec3 impulse = new Vec3(horizontal.x, -fallSpeed, horizontal.z)
                .scale(bodyMass(entity) * PhysicsConfig.LANDING_FACTOR.get()
                        * PhysicsConfig.REACTION_MULTIPLIER.get());
        double applied = apply(s, entity.position(), impulse);
        if (applied > 0 && entity.level() instanceof ServerLevel level) {
            BlockPos local = BlockPos.containing(s.toLocal(entity.position().add(0, -0.3, 0)));
            impactFx(level, s, local, entity.position(), impulse, applied);
        }
    }

    /** A mass resting at {@code point} presses the floor down. */
    public static void weight(PhysicsStructure s, Vec3 point, double mass) {
        if (!PhysicsWorld.active() || !PhysicsConfig.REACTIONS.get()
                || mass <= 0 || s.mass() < PhysicsConfig.MIN_MASS_FOR_REACTION.get()) {
            return;
        }
        apply(s, point, new Vec3(0, -mass * 1.6 * PhysicsConfig.REACTION_MULTIPLIER.get(), 0));
    }

    /** Converts kilograms to mass units; 70 kg equals the configured player mass. */
    public static double massUnits(double massKilograms) {
        // For example, 140 kg gives twice the configured player mass.
        return PhysicsConfig.PLAYER_MASS.get() * massKilograms / 70.0;
    }

    /**
     * Mass units an entity contributes: its provided mass in kg if known, otherwise the player mass scaled
     * by its hitbox.
     */
    public static double bodyMass(Entity entity) {
        double kg = EntityMass.provided(entity);
        // NaN marks an unknown mass. Only a known kg mass is multiplied by MASS_SCALE.
        if (!Double.isNaN(kg)) {
            return massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
        }
        return PhysicsConfig.PLAYER_MASS.get() * EntityMass.hitboxRatio(entity);
    }

    // -- raw contacts -----------------------------------------------------------------------------

    /**
     * One tick of downward load from {@code massUnits} under {@link #STRUCTURE_GRAVITY}, capped by the
     * configured maximum load acceleration.
     */
    public static double load(PhysicsStructure s, Vec3 contact, double massUnits) {
        if (!PhysicsWorld.active() || !PhysicsConfig.REACTIONS.get() || massUnits <= 0
                || s.mass() < PhysicsConfig.MIN_MASS_FOR_REACTION.get()) {
            return 0.0;
        }
        // per-tick impulse, limited so the structure never accelerates faster than the configured cap
        double accel = massUnits * STRUCTURE_GRAVITY / 20.0 * PhysicsConfig.REACTION_MULTIPLIER.get();
        // The cap is the impulse that would give the structure exactly the maximum load
        // acceleration in one tick.
        accel = Math.min(accel, PhysicsConfig.MAX_LOAD_ACCELERATION.get() / 20.0 * s.mass());
        return apply(s, contact, new Vec3(0, -accel, 0));
    }

    /** An external body hitting the structure along {@code impulse}. No-op if the body stands on it. */
    public static double ram(Entity body, PhysicsStructure s, Vec3 contact, Vec3 impulse) {
        if (!PhysicsWorld.active() || !PhysicsConfig.IMPULSES.get() || body.level().isClientSide()) {
            return 0.0;
        }
        PhysicsStructure under = PhysicsWorld.structureUnder(body);
        if (under != null && under.id().equals(s.id())) {
            return 0.0; // an entity can't ram the structure it stands on
        }
        double applied = apply(s, contact, impulse.scale(PhysicsConfig.REACTION_MULTIPLIER.get()));
        if (applied > 0 && body.level() instanceof ServerLevel level) {
            impactFx(level, s, BlockPos.containing(s.toLocal(contact)), contact, impulse, applied);
        }
        return applied;
    }

    // -- the budget ------------------------------------------------------------------------------

    /**
     * Applies one impulse with the full clamp stack: per-impact cap and per-tick and per-second velocity
     * budgets, so stacked force can never send a body flying.
     *
     * @return impulse actually applied (0 if rejected)
     */
    public static double apply(PhysicsStructure s, Vec3 worldPoint, Vec3 impulse) {
        double mag = impulse.length();
        double mass = s.mass();
        if (mag < 1.0e-6 || mass <= 0 || !s.isValid()) {
            return 0;
        }
        // The per-hit cap applies to every caller, including ones that already capped the total.
        mag = Math.min(mag, PhysicsConfig.MAX_IMPULSE_PER_HIT.get());
        Budget b = budget(s);
        // Budgets count velocity change (impulse / mass), not raw impulse. A heavy structure
        // therefore takes far more impulse before a cap is reached.
        double allowedDv = Math.min(
                PhysicsConfig.MAX_VELOCITY_CHANGE_PER_TICK.get() - b.usedTick,
                PhysicsConfig.IMPULSE_BUDGET_PER_SECOND.get() - b.usedSecond);
        if (allowedDv <= 0) {
            return 0;
        }
        // Worked example: mass 100, impulse 50 and 0.2 budget left gives dv 0.5, which is cut to
        // 0.2, so 20 is applied and returned. Direction is kept and only the magnitude shrinks.
        double dv = mag / mass;
        if (dv > allowedDv) {
            mag = allowedDv * mass;
            dv = allowedDv;
        }
        // Both budgets are charged the same dv, so the per-second budget drains at least as fast
        // as the per-tick one.
        b.usedTick += dv;
        b.usedSecond += dv;
        s.applyImpulse(worldPoint, impulse.normalize().scale(mag));
        return mag;
    }

    private static Budget budget(PhysicsStructure s) {
        long now = s.level().getGameTime();
        Budget b = BUDGETS.computeIfAbsent(s.id(), id -> new Budget());
        // The tick and second windows reset independently. The second is gameTime / 20, so ticks
        // 0-19 share second 0.
        if (b.tick != now) {
            b.tick = now;
            b.usedTick = 0;
        }
        if (b.second != now / 20) {
            b.second = now / 20;
            b.usedSecond = 0;
        }
        return b;
    }

    /**
     * Fraction of a desired velocity change this structure can still absorb right now (1.0 = full,
     * 0.0 = budget exhausted or impulses disabled).
     */
    public static double allowance(PhysicsStructure s, double desiredDv) {
        if (!PhysicsConfig.IMPULSES.get() || desiredDv < 1.0e-6 || !s.isValid()) {
            return 0.0;
        }
        Budget b = budget(s);
        double remaining = Math.min(
                PhysicsConfig.MAX_VELOCITY_CHANGE_PER_TICK.get() - b.usedTick,
                PhysicsConfig.IMPULSE_BUDGET_PER_SECOND.get() - b.usedSecond);
        // This only reads the budget and does not charge it. The result is clamped to 0..1 even
        // when a kick has overdrawn the budget.
        return Math.max(0.0, Math.min(1.0, remaining / desiredDv));
    }

    /** Adds velocity directly, charging the linear change to the shared per-tick/per-second budgets. */
    public static void kick(PhysicsStructure s, Vec3 linear, Vec3 angular) {
        // This charges the budgets without checking them, so the used totals can go past the caps.
        // Every later apply then returns 0 until the tick or second rolls over. Angular velocity
        // is never charged.
        Budget b = budget(s);
        b.usedTick += linear.length();
        b.usedSecond += linear.length();
        s.addVelocity(linear, angular);
    }

    private static boolean selfHitAllowed(Entity caster) {
        long second = caster.level().getGameTime() / 20;
        long[] entry = SELF_HITS.computeIfAbsent(caster.getUUID(), id -> new long[] {second, 0});
        if (entry[0] != second) {
            entry[0] = second;
            entry[1] = 0;
        }
        return ++entry[1] <= PhysicsConfig.MAX_SELF_HITS_PER_SECOND.get();
    }

    // -- shared helpers ---------------------------------------------------------------------------

    /**
     * Sends a {@code STRUCTURE_IMPACT} effect near an applied contact. Intensity scales with the impulse
     * relative to the structure's mass plus its absolute size; very weak impacts send nothing.
     */
    static void impactFx(ServerLevel level, PhysicsStructure s, BlockPos anchor, Vec3 worldPoint,
                         Vec3 impulse, double applied) {
        // Clamping mass to at least 1 avoids dividing by zero or by a tiny mass.
        double mass = Math.max(1.0, s.mass());
        // For example, 60 applied on mass 100 gives 0.6 / 6 + 60 / 4000 = 0.115. Anything below
        // 0.04 is skipped.
        float intensity = (float) Math.min(1.0, (applied / mass) / 6.0 + applied / 4000.0);
        if (intensity < 0.04f) {
            return;
        }
        Vec3 contact = impulse.lengthSqr() < 1.0e-8 ? Vec3.ZERO : impulse.normalize();
        ServerFx.sendNear(level, CoreFx.STRUCTURE_IMPACT, -1, worldPoint, contact,
                intensity, anchor.asLong(),
                (int) Math.min(Integer.MAX_VALUE, mass), 96);
    }

    /** Drop stale budget/self-hit state. */
    public static void cleanup(long gameTime) {
        // A budget untouched for more than 200 ticks (10 seconds) is removed.
        BUDGETS.entrySet().removeIf(e -> gameTime - e.getValue().tick > 200);
        // Self-hit counters older than 10 seconds are removed.
        SELF_HITS.values().removeIf(e -> gameTime / 20 - e[0] > 10);
    }

    /** Reset all budget state. */
    public static void clear() {
        BUDGETS.clear();
        SELF_HITS.clear();
    }
}
