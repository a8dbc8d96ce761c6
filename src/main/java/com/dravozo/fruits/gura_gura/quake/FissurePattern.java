package com.dravozo.fruits.gura_gura.quake;

import com.dravozo.core.util.DeterministicRandom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * The shape of a fissure: a few long crack lines fanning out from the struck
 * point, jagged all along, sometimes branching off a line.
 *
 * Coordinates are relative to the epicenter column. Pure geometry: the same
 * seed and arguments always give the same fissure.
 */
public final class FissurePattern {
    /** Distance between two points of a line (blocks). */
    public static final float STEP = 0.75F;

    /**
     * One crack line.
     * {@code x}/{@code z}/{@code dist} hold the points along the line (relative to
     * the epicenter column, {@code dist} measured along the crack from the
     * epicenter); {@code width} is the relative thickness (1 = a main line, each
     * branch level 0.6 of its parent).
     */
    public record Line(float[] x, float[] z, float[] dist, float width) {
        public int size() {
            return x.length;
        }
    }

    /**
     * @param seed    fissure identity (same seed and fan size → same fissure)
     * @param fan     number of main crack lines across the full circle
     * @param maxLen  longest main line, in blocks (70–100% of it is actually used)
     */
    public static List<Line> generate(long seed, int fan, float maxLen) {
        // One generator feeds every line and branch, so the order of draws defines the fissure;
        // adding, removing or reordering a draw changes the fissure for every existing seed.
        DeterministicRandom rng = new DeterministicRandom(seed);
        // A fan of zero or less gives an empty list, and the division by fan below is never
        // reached.
        List<Line> lines = new ArrayList<>();
        // A random base rotation keeps fissures with the same fan size from all lining up the same
        // way.
        float base = rng.range(0.0F, Mth.TWO_PI);
        for (int i = 0; i < fan; i++) {
            // Evenly spaced around the circle, jittered well inside their sector.
            float angle = base + i * Mth.TWO_PI / fan + rng.signed(Mth.PI / fan * 0.55F);
            // Lengths from 70% upwards: the fan's extent is recognisable on every line.
            float len = maxLen * rng.range(0.7F, 1.0F);
            walk(rng, lines, 0.0F, 0.0F, 0.0F, angle, len, 1.0F, 0);
        }
        return lines;
    }

    /**
     * Walks one jagged line from {@code (sx, sz)}, forking branches off it on the
     * way. Heading turns by a modest normally-distributed turn every step (a random
     * walk), gently pulled towards the start heading so the line never curls back.
     */
    private static void walk(DeterministicRandom rng, List<Line> out, float sx, float sz,
            float startDist, float angle, float length, float width, int depth) {
        // At least two steps, so every line has three points or more. The walked length rounds up:
        // a length of 10 takes ceil(13.3) = 14 steps, which is 10.5 blocks.
        int steps = Math.max(2, Mth.ceil(length / STEP));
        float[] xs = new float[steps + 1];
        float[] zs = new float[steps + 1];
        float[] ds = new float[steps + 1];
        xs[0] = sx;
        zs[0] = sz;
        ds[0] = startDist;
        float x = sx;
        float z = sz;
        float heading = angle;
        for (int s = 1; s <= steps; s++) {
            heading += (float) rng.nextGaussian() * 0.32F;
            // rotLerp works in degrees and takes the short way round. Each step pulls the heading
            // a quarter of the way back towards the start angle.
            heading = Mth.rotLerp(0.25F, heading * Mth.RAD_TO_DEG, angle * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            x += Mth.cos(heading) * STEP;
            z += Mth.sin(heading) * STEP;
            xs[s] = x;
            zs[s] = z;
            // Each step moves exactly STEP, so s * STEP is the true distance along the jagged
            // path.
            ds[s] = startDist + s * STEP;
            // Branches nest at most two levels deep and stay off the first and last
            // steps of their parent line; main lines branch twice as often.
            if (depth < 2 && s > 2 && s < steps - 1 && rng.chance(depth == 0 ? 0.16F : 0.08F)) {
                float side = rng.chance(0.5F) ? 1.0F : -1.0F;
                // A branch starts at the current point and carries on its parent's distance. Its
                // length is 35–60% of what is left of the parent.
                walk(rng, out, x, z, ds[s],
                        heading + side * rng.range(0.45F, 0.9F),
                        (steps - s) * STEP * rng.range(0.35F, 0.6F),
                        width * 0.6F, depth + 1);
            }
        }
        // The parent is added only after the walk, so its branches come before it in the list.
        out.add(new Line(xs, zs, ds, width));
    }

    private FissurePattern() {
    }
}
