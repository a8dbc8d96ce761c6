// Stand-in for Minecraft's RandomSource: a seedable random number source (same seed, same sequence).
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random, so using one source from several threads at once never throws, unlike
 * the game's default source, which throws on such access.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public void setSeed(long s) {
                r.setSeed(s);
            }

            public int nextInt() {
                return r.nextInt();
            }

            public int nextInt(int bound) {
                return r.nextInt(bound);
            }

            public long nextLong() {
                return r.nextLong();
            }

            public boolean nextBoolean() {
                return r.nextBoolean();
            }

            public float nextFloat() {
                return r.nextFloat();
            }

            public double nextDouble() {
                return r.nextDouble();
            }

            public double nextGaussian() {
                return r.nextGaussian();
            }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextInt(int min, int max) {
        if (min >= max) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(max - min);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    default RandomSource fork() {
        return create(nextLong());
    }
}
