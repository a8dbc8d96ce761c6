package com.dravozo.fruits.kilo_kilo.weight;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The weight math.
 *
 * The curve is logarithmic around 70 kg: 1 kg maps to -1, 70 kg to 0 and
 * 10,000 kg to +1.
 */
public final class WeightCurves {
    public static final double MIN_KG = 1.0;
    public static final double NORMAL_KG = 70.0;
    public static final double MAX_KG = 10_000.0;

    /**
     * LIGHT_SPAN = ln 70 ≈ 4.248, HEAVY_SPAN = ln 142.86 ≈ 4.962, FULL_SPAN = ln 10,000 ≈ 9.210.
     * The two halves have different spans, so one scale unit is a different kg ratio on each side.
     */
    private static final double LN_NORMAL = Math.log(NORMAL_KG);
    /** Log-span of the light half of the curve (1 kg .. 70 kg). */
    private static final double LIGHT_SPAN = Math.log(NORMAL_KG / MIN_KG);
    /** Log-span of the heavy half of the curve (70 kg .. 10,000 kg). */
    private static final double HEAVY_SPAN = Math.log(MAX_KG / NORMAL_KG);
    /** The whole curve, for converting a ramp time into a rate. */
    public static final double FULL_SPAN = Math.log(MAX_KG / MIN_KG);

    /** Vanilla constants the curve is anchored to. */
    public static final double GRAVITY = 0.08;
    public static final double JUMP = 0.42;
    public static final double DRAG = 0.98;
    /** Vanilla step height. */
    public static final double STEP = 0.6;
    /** Vanilla safe fall distance — the 70 kg distance. */
    public static final double SAFE_FALL = 3.0;

    /** The vanilla player's jump height: 0.42 at 0.08 gravity, 0.98 drag,
        about 1.25 blocks. */
    public static final double VANILLA_JUMP_HEIGHT = apex(JUMP, GRAVITY);
    /** The vanilla terminal falling speed: 3.92 blocks/tick. */
    public static final double VANILLA_TERMINAL = terminal(GRAVITY);

    /** Below this, a body is treated as not moving vertically. */
    public static final double DEAD_ZONE = 0.003;

    /**
     * The fields are positional. WeightManager.tuning() passes its settings in exactly this order.
     */
    public record Tuning(double lightJumpBlocks, double lightTerminal, double heavyGravity, double maxFallSpeed,
            double lightSpeed, double heavySpeed, double lightStep, double maxKnockback, double lightDrain,
            double heavyDrain, double drainDeadZone) {
        public static final Tuning DEFAULT = new Tuning(50.0, 0.1, 6.0, 3.0, 0.2, 0.45, 1.0, 8.0, 3.0, 4.0, 0.08);
    }

    private WeightCurves() {}

    public static double clampKg(double kg) {
        // NaN maps to normal weight, not to a bound. Infinities clamp to 1 or 10,000.
        if (Double.isNaN(kg)) {
            return NORMAL_KG;
        }
        return Mth.clamp(kg, MIN_KG, MAX_KG);
    }

    /**
     * Curve position: -1 at 1 kg, 0 at 70 kg, +1 at 10,000 kg. Every dial on
     * the body is a function of this number.
     */
    public static double scale(double kg) {
        double l = Math.log(clampKg(kg)) - LN_NORMAL;
        // 10 kg: ln(10/70) = -1.946, divided by 4.248 gives -0.458. 700 kg: ln 10 = 2.303, divided
        // by 4.962 gives +0.464.
        return l < 0.0 ? l / LIGHT_SPAN : l / HEAVY_SPAN;
    }

    /** Inverse of {@link #scale(double)}. */
    public static double kgAt(double scale) {
        // Out-of-range input is clamped first. kgAt(0.5) = 70 × √142.86 ≈ 836.7 kg.
        double s = Mth.clamp(scale, -1.0, 1.0);
        return Math.exp(LN_NORMAL + (s < 0.0 ? s * LIGHT_SPAN : s * HEAVY_SPAN));
    }

    /** 0 at 70 kg, 1 at 1 kg; 0 for anything heavier. */
    public static double lightness(double kg) {
        return Math.max(0.0, -scale(kg));
    }

    /** 0 at 70 kg, 1 at 10,000 kg; 0 for anything lighter. */
    public static double heaviness(double kg) {
        return Math.max(0.0, scale(kg));
    }

    /**
     * Log change per tick that crosses the whole 1 kg .. 10,000 kg range in the
     * given number of seconds.
     */
    public static double rate(double seconds) {
        // rate(3) = 9.210 / 60 ≈ 0.1535 per tick, which crosses the whole range in 60 ticks.
        // Anything at or under one tick crosses it in a single tick.
        return FULL_SPAN / Math.max(1.0, seconds * 20.0);
    }

    /**
     * The rate that turns {@code from} into {@code to} kg in {@code seconds}.
     */
    public static double rateBetween(double from, double to, double seconds) {
        // The 1e-6 floor keeps the rate positive even for equal weights, so BodyWeight.advance
        // never swaps in the default. 1000 → 70 kg over 2 s: ln(1000/70) = 2.659, divided by 40
        // ticks gives 0.0665.
        return Math.max(1.0e-6, Math.abs(Math.log(clampKg(to)) - Math.log(clampKg(from))))
                / Math.max(1.0, seconds * 20.0);
    }

    /**
     * Move {@code kg} toward {@code target} by at most {@code rate} in log
     * units, walking the curve rather than the number.
     */
    public static double step(double kg, double target, double rate) {
        // Steps in logs are ratios. At 0.1535 each tick multiplies or divides kg by about 1.166,
        // however heavy the body is.
        double a = Math.log(clampKg(kg));
        double b = Math.log(clampKg(target));
        // Within one step the result snaps to the exact target, so ramping() ends instead of
        // overshooting. The rate must be positive; at 0 the weight never moves.
        if (Math.abs(b - a) <= rate) {
            return clampKg(target);
        }
        return Math.exp(a + Math.copySign(rate, b - a));
    }

    /** Ticks a ramp at {@code rate} takes to cross the gap between two weights. */
    public static int rampTicks(double from, double to, double rate) {
        // Subtracting 1e-9 stops an exact multiple rounding up one extra tick. The full range at
        // 0.1535 takes 60 ticks, an equal pair takes 0, and the rate must be positive.
        return (int) Math.ceil(Math.abs(Math.log(clampKg(to)) - Math.log(clampKg(from))) / rate - 1.0e-9);
    }

    // ------------------------------------------------------------------ motion

    /**
     * Gravity this weight falls with. At 70 kg it returns vanilla 0.08; below
     * that it eases toward the gravity whose terminal speed is
     * {@link Tuning#lightTerminal()}, and above it climbs to
     * {@link Tuning#heavyGravity()} x vanilla.
     */
    public static double gravity(double kg, Tuning t) {
        double s = scale(kg);
        if (s < 0.0) {
            // This inverts terminal(). The default 0.1 blocks/tick gives g ≈ 0.00204.
            double terminal = t.lightTerminal() * (1.0 - DRAG) / DRAG;
            // Geometric blend. At s = -0.5 the gravity is √(0.08 × 0.00204) ≈ 0.0128.
            return GRAVITY * Math.pow(terminal / GRAVITY, -s);
        }
        // With heavyGravity 6, s = 0.5 gives 0.196 and s = 1 gives 0.48.
        return GRAVITY * Math.pow(t.heavyGravity(), s);
    }

    /** Terminal (asymptotic) falling speed for a gravity, in blocks/tick. */
    public static double terminal(double gravity) {
        return gravity * DRAG / (1.0 - DRAG);
    }

    /**
     * The per-tick fall-speed cap at a weight: at or below 70 kg no lower than
     * vanilla terminal, easing to {@link Tuning#maxFallSpeed()} over the first
     * quarter of the heavy range.
     */
    public static double fallCap(double kg, Tuning t) {
        double h = heaviness(kg);
        // Smoothstep over the first quarter of heaviness, which ends near 242 kg (70 ×
        // 142.86^0.25).
        double u = Math.min(1.0, h * 4.0);
        double smooth = u * u * (3.0 - 2.0 * u);
        // With the default cap of 3.0 this runs from 3.92 down to 3.0. A cap above 3.92 makes both
        // ends equal, so the limit is constant.
        return Mth.lerp(smooth, Math.max(VANILLA_TERMINAL, t.maxFallSpeed()), t.maxFallSpeed());
    }

    /**
     * Jump height at this weight, in blocks. 70 kg is vanilla; under it the
     * height climbs to {@link Tuning#lightJumpBlocks()} at 1 kg; above it falls
     * to zero at 10,000 kg.
     */
    public static double jumpHeight(double kg, Tuning t) {
        double s = scale(kg);
        if (s < 0.0) {
            // Geometric blend from about 1.25 blocks at 70 kg to lightJumpBlocks at 1 kg.
            return VANILLA_JUMP_HEIGHT * Math.pow(t.lightJumpBlocks() / VANILLA_JUMP_HEIGHT, -s);
        }
        // s = 0.25 keeps 1 - 0.125 = 87.5% of vanilla height. s = 1 leaves none.
        return VANILLA_JUMP_HEIGHT * (1.0 - Math.pow(s, 1.5));
    }

    /**
     * Turns a near-zero vertical velocity into a slight fall, so the body never
     * reads as resting in mid-air.
     */
    public static double keepFalling(double vy) {
        // A drift at or beyond DEAD_ZONE passes unchanged. Any smaller value, upward or downward,
        // is replaced.
        return Math.abs(vy) < DEAD_ZONE ? -0.00315 : vy;
    }

    /**
     * Takeoff speed that reaches {@link #jumpHeight(double, Tuning)} under this
     * weight's gravity, solved against the same gravity-then-drag integration
     * as {@link #apex(double, double)}.
     */
    public static double jumpStrength(double kg, Tuning t) {
        double h = jumpHeight(kg, t);
        // Heights at or below 1e-4 skip the search and return 0.
        return h <= 1.0e-4 ? 0.0 : takeoffSpeed(h, gravity(kg, t));
    }

    /** Peak height the vanilla integrator reaches launching at {@code v}. */
    public static double apex(double v, double gravity) {
        double y = 0.0;
        // Velocity is added first, then gravity and drag are applied. The 4000 cap bounds the loop
        // when gravity is zero or tiny.
        for (int i = 0; i < 4000 && v > 0.0; i++) {
            y += v;
            v = (v - gravity) * DRAG;
        }
        return y;
    }

    /** Binary search for the launch speed whose apex is {@code height}. */
    public static double takeoffSpeed(double height, double gravity) {
        double lo = 0.0;
        // Apex rises with speed, so bisection converges. Heights beyond apex(8) come out just
        // under 8. After 48 halvings the interval is about 3e-14.
        double hi = 8.0;
        for (int i = 0; i < 48; i++) {
            double mid = (lo + hi) * 0.5;
            if (apex(mid, gravity) < height) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) * 0.5;
    }

    /** Horizontal speed multiplier. */
    public static double speedMultiplier(double kg, Tuning t) {
        double s = scale(kg);
        // Light end: 1 kg gives 1.2. Heavy end: 10,000 kg gives 0.45 with the defaults.
        return s < 0.0
                ? 1.0 + t.lightSpeed() * -s
                : 1.0 - (1.0 - t.heavySpeed()) * Math.pow(s, 1.2);
    }

    /** Step-up height: vanilla at 70 kg, rising toward lightStep when light
        and falling to zero at 10,000 kg. */
    public static double stepHeight(double kg, Tuning t) {
        double s = scale(kg);
        // 1.0 blocks at 1 kg with the defaults. At s = 0.5 it is 0.6 × 0.75 = 0.45.
        return s < 0.0
                ? STEP + (t.lightStep() - STEP) * -s
                : STEP * (1.0 - s * s);
    }

    /** Knockback resistance: 0 at or below 70 kg, rising to 1 at 10,000 kg. */
    public static double knockbackResistance(double kg) {
        double h = heaviness(kg);
        // h = 0.5 gives 0.595.
        return h <= 0.0 ? 0.0 : Math.pow(h, 0.75);
    }

    /** Knockback taken: 70 / kg for light bodies, never below 1, capped at
        {@link Tuning#maxKnockback()}. */
    public static double knockbackMultiplier(double kg, Tuning t) {
        // 35 kg gives 2. At 7 kg the 10 is capped to 8 by default. Anything at or above 70 kg
        // gives 1.
        return Math.min(t.maxKnockback(), Math.max(1.0, NORMAL_KG / clampKg(kg)));
    }

    /** Safe fall distance in blocks: 3 at 70 kg, 203 at 1 kg, 3 at any heavier
        weight. */
    public static double safeFallDistance(double kg) {
        // 10 kg has lightness 0.458, so the distance is 3 + 91.6 = 94.6.
        return SAFE_FALL + 200.0 * lightness(kg);
    }

    // ------------------------------------------------------------------ upkeep

    /**
     * Energy the body burns per second at this weight. Nothing within
     * {@link Tuning#drainDeadZone()} of 70 kg on the curve; beyond it the light
     * or heavy drain, scaled by the remaining distance to the power 1.3.
     */
    public static double drainPerSecond(double kg, Tuning t) {
        double s = scale(kg);
        double a = Math.abs(s);
        // |s| never exceeds 1, so a dead zone of 1 or more turns off drain and the division below
        // is never reached.
        if (a <= t.drainDeadZone()) {
            return 0.0;
        }
        double d = (a - t.drainDeadZone()) / (1.0 - t.drainDeadZone());
        // Dead zone 0.08, s = 0.54: d = 0.5, so the heavy drain is 4 × 0.406 ≈ 1.62 per second.
        return (s < 0.0 ? t.lightDrain() : t.heavyDrain()) * Math.pow(d, 1.3);
    }

    // ------------------------------------------------------------------ physics

    /**
     * Kinetic energy in joules of a {@code kg} body moving at
     * {@code blocksPerTick}, taken as blocks per second.
     */
    public static double kineticEnergy(double kg, double blocksPerTick) {
        // One block counts as one metre. 70 kg at 1 block/tick is 0.5 × 70 × 20² = 14,000 J.
        double v = blocksPerTick * 20.0;
        return 0.5 * kg * v * v;
    }

    /** Inverse of {@link #kineticEnergy}: speed in blocks/tick of a {@code kg}
        body carrying {@code joules}. */
    public static double speedFor(double kg, double joules) {
        // 14,000 J at 70 kg gives √400 / 20 = 1 block/tick. Zero or negative energy gives 0.
        return joules <= 0.0 ? 0.0 : Math.sqrt(2.0 * joules / clampKg(kg)) / 20.0;
    }

    // -------------------------------------------------------------------- fall

    /** Speed reached after falling {@code distance} blocks from rest, capped at {@code cap}. */
    public static double fallSpeed(double distance, double gravity, double cap) {
        double v = 0.0;
        double d = 0.0;
        for (int i = 0; i < 4000 && d < distance; i++) {
            // Unlike apex, gravity comes before drag and distance is counted after the update. The
            // result is the speed on the first tick at or past the distance; a distance of 0 or
            // less gives 0.
            v = Math.min(cap, (v + gravity) * DRAG);
            d += v;
        }
        return v;
    }

    /** Drop needed to reach a given falling speed. */
    public static double fallDistanceFor(double speed, double gravity, double cap) {
        double v = 0.0;
        double d = 0.0;
        // Stops at the requested speed or at the cap. A speed above the cap gives the drop needed
        // to reach the cap.
        for (int i = 0; i < 4000 && v < speed && v < cap - 1.0e-9; i++) {
            v = Math.min(cap, (v + gravity) * DRAG);
            d += v;
        }
        return d;
    }

    // ----------------------------------------------------------------- blocks

    /** A block's cost — the energy it takes to pass through it. */
    public static double blockCost(double hardness, double blastResistance, double base) {
        // Negative hardness counts as 0. Blast resistance adds at most 2. Every block costs at
        // least 0.5 × base. Hardness 2 and resistance 6 give 3.1 × base.
        return base * (Math.max(0.0, hardness) + 0.1 * Math.min(Math.max(0.0, blastResistance), 20.0) + 0.5);
    }

    /**
     * Breaks blocks in order while the energy can pay their costs. Returns how
     * many broke; {@code remaining} (single-element out-param, index 0) gets the
     * energy left. {@code costs} is in travel order.
     */
    public static int smash(double energy, double[] costs, double[] remaining) {
        int n = 0;
        // Stops at the first block it can't pay for, even if later ones are cheaper. Energy
        // exactly equal to a cost pays it.
        while (n < costs.length && energy >= costs[n]) {
            energy -= costs[n];
            n++;
        }
        // Pass null or an empty array to ignore the leftover.
        if (remaining != null && remaining.length > 0) {
            remaining[0] = energy;
        }
        return n;
    }

    /**
     * Distance along the travel direction at which a block passes, plus one —
     * the sort key for {@link #smash(double, double[], double[])}.
     */
    public static double smashDepth(Vec3 start, Vec3 travel, Vec3 block) {
        // This is a distance in blocks only for a unit travel vector. Otherwise only the ordering
        // holds; the +1 shifts every key alike.
        return block.subtract(start).dot(travel) + 1.0;
    }

    // ------------------------------------------------------------------ creak

    /**
     * Ticks a block creaks before it breaks: {@code seconds}, stretched for
     * harder blocks and shortened when {@code kg} exceeds {@code minKg}.
     */
    public static int creakTicks(double seconds, double hardness, double kg, double minKg) {
        // 1 s at hardness 4 gives 20 × 2 = 40 ticks, and 4 × minKg halves that to 20. Weights at
        // or below minKg are not shortened.
        double ticks = seconds * 20.0
                * (1.0 + Math.sqrt(Math.max(0.0, hardness)) * 0.5)
                * Math.sqrt(minKg / Math.max(kg, minKg));
        // Never fewer than one tick.
        return Math.max(1, (int) Math.round(ticks));
    }

    // ---------------------------------------------------------------- impact

    /** Logarithmic impact strength of an energy in joules. */
    public static double impactPower(double joules) {
        // 450,000 J gives power 1, so radius 3.7, impact damage 4 and crush 12. 0 J gives radius
        // 1.5 and no damage.
        return Math.log10(1.0 + Math.max(0.0, joules) / 50_000.0);
    }

    /** Impact radius. */
    public static double impactRadius(double joules) {
        return 1.5 + 2.2 * impactPower(joules);
    }

    /** Impact damage. */
    public static double impactDamage(double joules) {
        double p = impactPower(joules);
        return 4.0 * p * p;
    }

    /** Crush damage, capped at {@code cap}. */
    public static double crushDamage(double joules, double cap) {
        double p = impactPower(joules);
        return Math.min(cap, 12.0 * p * p);
    }
}
