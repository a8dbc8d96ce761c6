package com.dravozo.core.util;

/**
 * A seeded generator (SplitMix64) that gives the same sequence for the same seed on the server
 * and on every client, so shapes built from a shared seed match without sending them.
 */
public final class DeterministicRandom {
    private long state;
    private double spareGaussian;
    private boolean hasSpare;

    public DeterministicRandom(long seed) {
        this.state = seed;
    }

    public long nextLong() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Uniform in [0, bound); 0 when the bound is not positive. */
    public int nextInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return (int) ((nextLong() >>> 1) % bound);
    }

    /** Uniform in [0, 1). */
    public float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    /** Standard normal (mean 0, deviation 1), by the polar method. */
    public double nextGaussian() {
        if (hasSpare) {
            hasSpare = false;
            return spareGaussian;
        }
        double u, v, s;
        do {
            u = (nextLong() >>> 11) * 0x1.0p-53 * 2 - 1;
            v = (nextLong() >>> 11) * 0x1.0p-53 * 2 - 1;
            s = u * u + v * v;
        } while (s >= 1 || s == 0);
        double m = Math.sqrt(-2 * Math.log(s) / s);
        spareGaussian = v * m;
        hasSpare = true;
        return u * m;
    }

    /** Uniform in [min, max). */
    public float range(float min, float max) {
        return min + nextFloat() * (max - min);
    }

    /** Uniform in [-magnitude, magnitude). */
    public float signed(float magnitude) {
        return (nextFloat() * 2 - 1) * magnitude;
    }

    /** True with the given probability (0 never, 1 always). */
    public boolean chance(float probability) {
        return nextFloat() < probability;
    }
}
