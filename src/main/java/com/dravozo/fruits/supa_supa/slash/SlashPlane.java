package com.dravozo.fruits.supa_supa.slash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Single-axis cutting plane for Super Slash, in a structure's body frame.
 *
 * {@code across} is the axis the cut plane is perpendicular to — the cut sits
 * at {@code boundary} there, a whole number on block faces. {@code along} is
 * the axis the blade travels along inside the body, with direction
 * {@code sign}; {@code span} is the axis of the blade's height, with
 * direction {@code spanSign}.
 */
public record SlashPlane(Direction.Axis along, int sign, Direction.Axis across, int boundary,
                         Direction.Axis span, int spanSign) {

    /** Ticks over which the exit speed ramps up to full. */
    public static final int EXIT_RAMP = 5;

    /** Builds the plane from a body-frame blade direction, up direction and position. */
    public static SlashPlane of(Vec3 localDir, Vec3 localUp, Vec3 localPos) {
        // The cut is perpendicular to both travel and height. If dir and up are parallel the cross
        // product is zero and X is chosen.
        Direction.Axis across = largest(localDir.cross(localUp), null);
        // Excluding across keeps the three axes distinct, so third() cannot throw here.
        Direction.Axis along = largest(localDir, across);
        Direction.Axis span = third(across, along);
        // A zero component counts as positive.
        int sign = localDir.get(along) >= 0 ? 1 : -1;
        int spanSign = localUp.get(span) >= 0 ? 1 : -1;
        // Math.round rounds halves up: 3.5 gives 4 and -2.5 gives -2.
        return new SlashPlane(along, sign, across, (int) Math.round(localPos.get(across)), span, spanSign);
    }

    /**
     * Ties keep the earlier axis in X, Y, Z order. The result is never null while one axis is
     * allowed, since any magnitude beats -1.
     */
    private static Direction.Axis largest(Vec3 v, Direction.Axis not) {
        Direction.Axis best = null;
        double most = -1;
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis != not && Math.abs(v.get(axis)) > most) {
                most = Math.abs(v.get(axis));
                best = axis;
            }
        }
        return best;
    }

    private static Direction.Axis third(Direction.Axis a, Direction.Axis b) {
        for (Direction.Axis axis : Direction.Axis.values()) if (axis != a && axis != b) return axis;
        throw new IllegalArgumentException("two axes the same: " + a);
    }

    private static Vec3 unit(Direction.Axis axis, int sign) {
        return switch (axis) {
            case X -> new Vec3(sign, 0, 0);
            case Y -> new Vec3(0, sign, 0);
            case Z -> new Vec3(0, 0, sign);
        };
    }

    /** Blade travel direction in the body frame — what the server advances along. */
    public Vec3 travel() {return unit(along, sign);}

    /** Cut-plane normal: the body axis the seam is perpendicular to. */
    public Vec3 normal() {return unit(across, 1);}

    /** Direction of the blade's height in the body frame. */
    public Vec3 spanDir() {return unit(span, spanSign);}

    /** A body-frame position with its cut coordinate pulled onto the plane. */
    public Vec3 onPlane(Vec3 p) {
        return switch (across) {
            case X -> new Vec3(boundary, p.y, p.z);
            case Y -> new Vec3(p.x, boundary, p.z);
            case Z -> new Vec3(p.x, p.y, boundary);
        };
    }

    /** Packs a glide index (low 8 bits) with the plane's across axis, span axis
     * and span direction for an effect packet. */
    public int pack(int structureIndex) {
        // Bits 0-7 hold the index (256 wraps to 0), 8-9 across, 10-11 span, and bit 12 is set for
        // a positive span. Index 3, across Z, span Y, positive: 3 | 512 | 1024 | 4096 = 5635.
        return (structureIndex & 0xFF) | (across.ordinal() << 8) | (span.ordinal() << 10) | ((spanSign > 0 ? 1 : 0) << 12);
    }

    /** Rebuilds a plane from packed bits, the blade start and its velocity. */
    public static SlashPlane unpack(Vec3 start, Vec3 velocity, int bits) {
        // along and sign are not packed. They come from the other two axes and the velocity, and
        // boundary comes from start, so start must lie on the plane.
        Direction.Axis across = Direction.Axis.values()[(bits >> 8) & 0b11];
        Direction.Axis span = Direction.Axis.values()[(bits >> 10) & 0b11];
        Direction.Axis along = third(across, span);
        int sign = velocity.get(along) >= 0 ? 1 : -1;
        return new SlashPlane(along, sign, across, (int) Math.round(start.get(across)),
                span, ((bits >> 12) & 1) == 1 ? 1 : -1);
    }

    public static int index(int bits) {return bits & 0xFF;}

    /** One side of the cut plane. */
    public int side(BlockPos localPos) {
        // Block c fills [c, c+1), so below the boundary it is wholly on the minus side. The block
        // at the boundary goes to plus.
        return localPos.get(across) < boundary ? -1 : 1;
    }

    /** Whether a block lies directly beside the cut plane, on either side. */
    public boolean against(BlockPos localPos) {
        int coordinate = localPos.get(across);
        // These are the two block layers whose faces touch the plane.
        return coordinate == boundary - 1 || coordinate == boundary;
    }

    /** A structure cut in two, each half a clean block set. */
    public record Partition(List<BlockPos> minus, List<BlockPos> plus) {
        /**
         * On equal sizes minus counts as smaller, matching smallerSide().
         */
        public List<BlockPos> smaller() {return minus.size() <= plus.size() ? minus : plus;}

        public int smallerSide() {return minus.size() <= plus.size() ? -1 : 1;}
    }

    public Partition partition(Iterable<BlockPos> blocks) {
        List<BlockPos> minus = new ArrayList<>();
        List<BlockPos> plus = new ArrayList<>();
        // immutable() keeps a reused MutableBlockPos from changing stored entries.
        for (BlockPos pos : blocks) (side(pos) < 0 ? minus : plus).add(pos.immutable());
        return new Partition(minus, plus);
    }

    /** Distance along {@code along} from {@code start} to the far face of the
     * furthest given block in the travel direction. */
    public double glideLength(double start, Iterable<BlockPos> slashedBlocks) {
        // Starting at start makes an empty set, or blocks only behind the start, give 0. With sign
        // +1, start 2 and blocks at 2 and 5, the far face is 6 and the length is 4.
        double end = start;
        for (BlockPos pos : slashedBlocks) {
            int coordinate = pos.get(along);
            end = sign > 0 ? Math.max(end, coordinate + 1) : Math.min(end, coordinate);
        }
        return Math.abs(end - start);
    }

    /** Pace for the whole glide: never slower than the given speed, and fast
     * enough to finish within {@code maxTicks}. */
    public static double glideSpeed(double length, double animationSpeed, int maxTicks) {
        // The cap is clamped to at least 1 to avoid dividing by zero. Length 12, speed 0.8 and 10
        // ticks give 1.2.
        return Math.max(animationSpeed, length / Math.max(1, maxTicks));
    }

    /** The same, with the speed and the tick cap scaled by the tempo. */
    public static double glideSpeed(double length, double animationSpeed, int maxTicks, double performanceTempo) {
        // Tempo 2 doubles the speed and halves the cap: length 12, speed 0.5 and 20 ticks become
        // 1.0 with a cap of 10, giving 1.2.
        return glideSpeed(length, animationSpeed * performanceTempo,
                (int) Math.max(1, Math.round(maxTicks / performanceTempo)));
    }

    /** A delay scaled by the tempo, never negative. */
    public static int pauseTicks(int requestedTicks, double performanceTempo) {
        // The tempo is clamped to 0.01 so it never divides by zero. 10 ticks at tempo 2 give 5,
        // and at 0.5 give 20.
        return (int) Math.max(0, Math.round(requestedTicks / Math.max(0.01, performanceTempo)));
    }

    /** Whole ticks to cover the glide distance at the given speed, at least one. */
    public static int glideTicks(double length, double speed) {
        // The epsilon stops rounding noise from adding a tick: 3.6 at 1.2 gives 3, not 4.
        return Math.max(1, Mth.ceil(length / speed - 1.0e-6));
    }

    /** Speed on an exit tick: eases from the glide speed up to full over
     * {@link #EXIT_RAMP} ticks. */
    public static double exitSpeed(int tick, double from, double max) {
        // Quadratic ease that is already one fifth along on tick 0. From 1 to 3 it gives 1.08,
        // 1.32 and so on, reaching 3 from tick 4.
        double progress = Math.min(1, (tick + 1) / (double) EXIT_RAMP);
        return from + (max - from) * progress * progress;
    }

    /**
     * Counts exit ticks by summing exitSpeed until the distance is covered. Zero distance gives 0,
     * and the 1000-tick cap ends the loop when speeds are zero or negative.
     */
    public static int exitTicks(double from, double max, double distance) {
        int tick = 0;
        double travelled = 0;
        while (travelled < distance - 1.0e-6 && tick < 1000) travelled += exitSpeed(tick++, from, max);
        return tick;
    }

    /** Why a structure was not cut. */
    public enum Refusal {
        NONE, DISABLED, PROTECTED, TOO_BIG, ONE_SIDED
    }

    /** The first objection that applies, checked in a fixed order. */
    public static Refusal check(boolean enabled, boolean shapeAllowed, int blocks, int maxBlocks,
                                boolean solidMinus, boolean solidPlus) {
        // The first failing check wins, so DISABLED hides every other reason. ONE_SIDED means at
        // least one side has no solid block.
        if (!enabled) return Refusal.DISABLED;
        if (!shapeAllowed) return Refusal.PROTECTED;
        if (blocks > maxBlocks) return Refusal.TOO_BIG;
        return solidMinus && solidPlus ? Refusal.NONE : Refusal.ONE_SIDED;
    }
}
