package com.dravozo.core.npc;

import net.minecraft.util.Mth;

/**
 * The shared gait state function: picks idle, walk or run from a measured speed with
 * hysteresis around each boundary, and the matching cycle rate. Pure (no client or NBT
 * state), so it can be driven from any buffer.
 */
public final class Locomotion {

  /** What the legs are doing. */
  public enum Gait { IDLE, WALK, RUN }

  /** Clamp range for the walk/run cycle rate. */
  public static final float MIN_RATE = 0.6f;

  public static final float MAX_RATE = 1.6f;

  /** Reference walk and run speeds at which the respective cycles play at rate 1.0. */
  public record Speeds(float walk, float run) {
  }

  public record State(Gait gait, float rate) {

  }

  /** The gait the measure settles into from {@code previous}, at its matched cycle rate. */
  public static State state(float speed, Gait previous, Speeds s) {
    // Walking starts above 18% of the walk speed and stops below 10%. The gap stops flicker at the
    // boundary.
    float walkIn = s.walk() * 0.18f;
    float walkOut = s.walk() * 0.10f;
    // The walk/run boundary is the geometric mean with an 8% band. For walk 2 and run 8: mid is 4,
    // run starts above 4.32 and drops back to walk below 3.68.
    float mid = (float) Math.sqrt(s.walk() * s.run());

    Gait gait = switch (previous) {
      // IDLE may jump straight to RUN, and RUN straight to IDLE.
      case IDLE -> speed > walkIn ? (speed > mid * 1.08f ? Gait.RUN : Gait.WALK) : Gait.IDLE;
      case WALK -> speed < walkOut ? Gait.IDLE : (speed > mid * 1.08f ? Gait.RUN : Gait.WALK);
      case RUN -> speed < walkOut ? Gait.IDLE : (speed < mid * 0.92f ? Gait.WALK : Gait.RUN);
    };
    return new State(gait, rate(speed, gait, s));
  }

  /** The cycle rate for {@code gait} at the given speed — standing rests at 1.0. */
  public static float rate(float speed, Gait gait, Speeds s) {
    return switch (gait) {
      case IDLE -> 1f;
      // For example, speed 1 with walk 2 gives 0.5, which is clamped up to 0.6.
      case WALK -> Mth.clamp(speed / s.walk(), MIN_RATE, MAX_RATE);
      case RUN -> Mth.clamp(speed / s.run(), MIN_RATE, MAX_RATE);
    };
  }

  private Locomotion() {
  }
}
