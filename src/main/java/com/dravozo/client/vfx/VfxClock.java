package com.dravozo.client.vfx;

/**
 * The VFX framework's own time source — the single owner of hitstop and slow-mo timing.
 *
 * <p>{@link #tick} runs once per client tick from {@link VfxDirector#onClientTick};
 * {@link #frame} runs once per rendered frame and feeds {@link #partial}.
 */
public final class VfxClock {

    private static long ticks;
    private static int hitStop;
    private static float partial;
    /** The partial-tick value held while a hitstop is active. */
    private static float heldPartial;
    private static boolean advanced;

    // Slow-motion: while slowTicks > 0 each client tick adds slowFactor to an accumulator,
    // and the effects only advance once it reaches a whole tick.
    private static int slowTicks;
    private static float slowFactor = 1f;
    private static float slowAccumulator;

    /**
     * Runs once per client tick. Returns false if this tick should be skipped entirely (not
     * running, a hitstop beat, or a fractional slow-mo gap tick); otherwise advances the clock
     * and returns true.
     */
    static boolean tick(boolean running) {
        // Cleared first so advanced() reads false on every skipped tick.
        advanced = false;
        if (!running) return false;
        if (hitStop > 0) {
            // Hitstop is checked before slow-mo, so slow-mo ticks do not count down during a
            // freeze.
            hitStop--;
            return false;
        }
        if (slowTicks > 0) {
            slowTicks--;
            // Example: factor 0.5 sums to 0.5, then 1.0, so every second client tick advances.
            // Factor 0.25 advances every fourth tick.
            slowAccumulator += slowFactor;
            if (slowAccumulator < 1f) return false; // an in-between tick: render only, don't simulate
            slowAccumulator -= 1f;
        }
        ticks++;
        advanced = true;
        return true;
    }

    /** Once per rendered frame at the real partial tick — feeds {@link #partial} unless frozen. */
    static void frame(float levelPartial) {
        if (hitStop > 0) {
            partial = heldPartial; // perfect freeze: the effect's local time stands still
        } else if (slowTicks > 0) {
            // Interpolate smoothly within a slowed span: the accumulated fraction plus this
            // frame's partial tick scaled by the slowdown factor.
            partial = Math.min(0.999f, slowAccumulator + levelPartial * slowFactor);
        } else {
            partial = levelPartial;
        }
    }

    /** Freeze the effects for {@code ticks} client ticks (at most 3). */
    public static void hitStop(int ticks) {
        // Captured only when a new freeze starts. Extending an active freeze keeps the originally
        // held value.
        if (hitStop == 0) heldPartial = partial;
        // Never shortens a running freeze. Any request is capped at 3 ticks.
        hitStop = Math.max(hitStop, Math.min(3, ticks));
    }

    /** Runs the effects at {@code factor} speed for {@code clientTicks} client ticks. */
    public static void slowMo(int clientTicks, float factor) {
        // Duration is capped at 40 ticks and never shortened. The factor, clamped to 0.25–1, is
        // still replaced by the latest call.
        slowTicks = Math.max(slowTicks, Math.min(40, clientTicks));
        slowFactor = Math.max(0.25f, Math.min(1f, factor));
    }

    public static boolean frozen() {
        return hitStop > 0;
    }

    /** True only on a client tick where the clock actually advanced. */
    public static boolean advanced() {
        return advanced;
    }

    public static long ticks() {
        return ticks;
    }

    public static float partial() {
        return partial;
    }

    /**
     * The time effects animate on. The tick count is wrapped so float precision stays sane
     * for long sessions.
     */
    public static float time() {
        // Keeps the low 20 bits, so time wraps back to 0 every 1,048,576 ticks.
        return (ticks & 0xFFFFFL) + partial;
    }

    /**
     * ticks is not reset, so time keeps counting up across worlds. slowFactor is overwritten by
     * each slowMo call.
     */
    static void reset() {
        hitStop = 0;
        slowTicks = 0;
        slowAccumulator = 0;
        heldPartial = 0;
        partial = 0;
    }

    private VfxClock() {
    }
}
