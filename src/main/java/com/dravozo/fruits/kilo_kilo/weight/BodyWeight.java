package com.dravozo.fruits.kilo_kilo.weight;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * The player's body weight — a per-player synced attachment.
 *
 * <h3>State</h3>
 * <ul>
 *   <li><b>kg</b> — current weight, {@code double}, 1 .. 10,000. Each tick it is
 *       walked toward {@link #target}.</li>
 *   <li><b>target</b> — the weight the player is heading for.</li>
 *   <li><b>rate</b> — how fast the body is moving, in curve units per tick;
 *       0 means the default rate applies.</li>
 *   <li><b>mode</b> — which toggle is held.</li>
 *   <li><b>plunging</b> — the press is mid-dive.</li>
 * </ul>
 */
public final class BodyWeight {
    public static final int NORMAL = 0;
    public static final int LIGHT = 1;
    public static final int HEAVY = 2;

    /**
     * Plunging is not saved, so it is false after a load. Missing fields load as 70 kg, NORMAL and
     * rate 0, and the constructor clamps kg and target.
     */
    public static final Codec<BodyWeight> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.DOUBLE.optionalFieldOf("kg", WeightCurves.NORMAL_KG).forGetter(w -> w.kg),
            Codec.DOUBLE.optionalFieldOf("target", WeightCurves.NORMAL_KG).forGetter(w -> w.target),
            Codec.INT.optionalFieldOf("mode", NORMAL).forGetter(w -> w.mode),
            Codec.DOUBLE.optionalFieldOf("rate", 0.0).forGetter(w -> w.rate)
    ).apply(i, (kg, target, mode, rate) -> new BodyWeight(kg, target, mode, rate)));

    /**
     * Writer and reader must keep the same field order. Mode travels as one signed byte, so only
     * mode values from -128 to 127 survive the trip.
     */
    public static final StreamCodec<ByteBuf, BodyWeight> STREAM_CODEC = StreamCodec.of(
            (buf, w) -> {
                buf.writeDouble(w.kg);
                buf.writeDouble(w.target);
                buf.writeByte(w.mode);
                buf.writeDouble(w.rate);
                buf.writeBoolean(w.plunging);
            },
            buf -> {
                // Java evaluates arguments left to right, so the reads follow the write order: kg,
                // target, mode, rate. Plunging comes last, after construction.
                BodyWeight w = new BodyWeight(buf.readDouble(), buf.readDouble(), buf.readByte(), buf.readDouble());
                w.plunging = buf.readBoolean();
                return w;
            }
    );

    private double kg;
    private double target;
    private int mode;
    /** Curve units per tick the body is travelling; 0 means the default rate. */
    private double rate;
    /** The press is mid-dive. */
    private boolean plunging;

    public BodyWeight() {
        this(WeightCurves.NORMAL_KG, WeightCurves.NORMAL_KG, NORMAL, 0.0);
    }

    /**
     * Kg and target are clamped, and NaN becomes 70 kg. Mode and rate are stored unchecked.
     */
    private BodyWeight(double kg, double target, int mode, double rate) {
        this.kg = WeightCurves.clampKg(kg);
        this.target = WeightCurves.clampKg(target);
        this.mode = mode;
        this.rate = rate;
    }

    public double kg() { return kg; }
    public double target() { return target; }
    public int mode() { return mode; }
    /** Curve units per tick; 0 when the default rate applies. */
    public double rate() { return rate; }
    public boolean plunging() { return plunging; }

    /** The curve position, -1 .. +1. */
    public double scale() { return WeightCurves.scale(kg); }

    /**
     * Rate and plunging are ignored here. A body at 70 kg in NORMAL mode counts as normal even
     * while plunging.
     */
    public boolean normal() {
        return mode == NORMAL && Math.abs(kg - WeightCurves.NORMAL_KG) < 1.0e-6
                && Math.abs(target - WeightCurves.NORMAL_KG) < 1.0e-6;
    }

    /** Still moving toward the target. */
    public boolean ramping() {
        // Compared in log space, like WeightCurves.step. Step snaps to the exact target, so this
        // turns false on the arrival tick.
        return Math.abs(Math.log(kg) - Math.log(target)) > 1.0e-9;
    }

    public void setKg(double kg) {
        this.kg = WeightCurves.clampKg(kg);
    }

    /** Point the body at a new mode, travelling at {@code rate} from the current weight. */
    public void aim(int mode, double target, double rate) {
        // Kg and plunging are left alone. The walk starts from wherever the body is now.
        this.mode = mode;
        this.target = WeightCurves.clampKg(target);
        this.rate = rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setPlunging(boolean plunging) {
        this.plunging = plunging;
    }

    /** Back to NORMAL_KG immediately. */
    public void reset() {
        this.kg = WeightCurves.NORMAL_KG;
        this.target = WeightCurves.NORMAL_KG;
        this.mode = NORMAL;
        this.rate = 0.0;
        this.plunging = false;
    }

    /**
     * One tick of the walk toward {@link #target}. Returns {@code true} on the
     * tick the body reaches it.
     */
    public boolean advance(double defaultRate) {
        // An idle body returns false, so the arrival signal fires on one tick only.
        if (!ramping()) {
            return false;
        }
        // A rate of 0 or below falls back to defaultRate.
        kg = WeightCurves.step(kg, target, rate > 0.0 ? rate : defaultRate);
        return !ramping();
    }

    public void copyFrom(BodyWeight o) {
        this.kg = o.kg;
        this.target = o.target;
        this.mode = o.mode;
        this.rate = o.rate;
        this.plunging = o.plunging;
    }
}
