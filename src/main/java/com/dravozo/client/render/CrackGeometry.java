package com.dravozo.client.render;

import com.dravozo.core.util.DeterministicRandom;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Builds crack line segments from a seed and flattens them into one
 * {@code float[]}.
 *
 * <h3>Buffer layout</h3> stride = {@link #STRIDE} floats per segment:
 * {@code [x1,y1,z1,x2,y2,z2,birth,width]}, with birth clamped to [0,1].
 */
public final class CrackGeometry {

    public static final int STRIDE = 8;

    /**
     * Branching crack walks over the unit sphere, one from each of
     * {@code starts} random points, each {@code steps} segments long.
     */
    public static float[] sphere(long seed, int starts, int steps) {
        DeterministicRandom r = new DeterministicRandom(seed);
        // Capacity is only an estimate. Branches can exceed it, and the list grows as needed.
        FloatArrayList out = new FloatArrayList(starts * steps * STRIDE * 2);
        Vector3f p = new Vector3f();
        Vector3f t = new Vector3f();
        for (int s = 0; s < starts; s++) {
            randomSphere(r, p);
            randomTangent(r, p, t);
            // Each walk starts at a birth between 0 and 0.3, so the walks appear at staggered
            // times.
            sphereWalk(r, out, new Vector3f(p), new Vector3f(t), steps, r.range(0f, 0.3f), 1f, 0);
        }
        return out.toFloatArray();
    }

    private static void sphereWalk(DeterministicRandom r, FloatArrayList out, Vector3f p, Vector3f t, int steps,
                                   float birth, float width, int depth) {
        Vector3f next = new Vector3f();
        // On the unit sphere each step covers 0.2 to 0.28.
        float step = 0.2f + r.nextFloat() * 0.08f;
        for (int i = 0; i < steps; i++) {
            float turn = (float) r.nextGaussian() * 0.55f;
            // Rotating about p, which is the surface normal, keeps the tangent in the tangent
            // plane.
            t.rotateAxis(turn, p.x, p.y, p.z).normalize();
            // After stepping along the tangent, the point is renormalised so it stays on the unit
            // sphere.
            next.set(p).fma(step, t).normalize();
            // Birth rises toward the start value plus 85% of what remains. With a start of 0.2 at
            // step 5 of 10, birth is 0.2 + 0.8 × 0.5 × 0.85 = 0.54.
            float b = birth + (1f - birth) * ((float) i / steps) * 0.85f;
            // Width tapers to 55% of its starting value at the end of the walk.
            add(out, p.x, p.y, p.z, next.x, next.y, next.z, b, width * (1f - 0.45f * i / steps));
            // Project the tangent back onto the sphere's tangent plane at the new point.
            t.sub(new Vector3f(next).mul(t.dot(next))).normalize();
            p.set(next);
            // Depth below 2 allows at most two levels of branches, and i > 0 keeps branches off a
            // walk's first point. Branches draw from the same r, so they shift every value drawn
            // after them.
            if (depth < 2 && i > 0 && r.chance(0.22f)) {
                // A branch splitting off to one side.
                Vector3f bt = new Vector3f(t).rotateAxis((r.chance(0.5f) ? 1 : -1) * r.range(0.6f, 1.2f),
                    p.x, p.y, p.z);
                // A branch gets half the remaining steps (at least 1), starts at the parent's
                // current birth and is 60% as wide.
                sphereWalk(r, out, new Vector3f(p), bt, Math.max(1, (steps - i) / 2), b, width * 0.6f, depth + 1);
            }
        }
    }

    private static void randomSphere(DeterministicRandom r, Vector3f out) {
        // A uniform z with a uniform angle gives points spread evenly over the sphere's surface.
        float z = r.range(-1f, 1f);
        float a = r.range(0f, Mth.TWO_PI);
        float s = (float) Math.sqrt(1f - z * z);
        out.set(s * Mth.cos(a), s * Mth.sin(a), z);
    }

    private static void randomTangent(DeterministicRandom r, Vector3f normal, Vector3f out) {
        // When the normal lies near the Y axis, X is used instead, so the cross product never
        // comes out near zero.
        Vector3f any = Math.abs(normal.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
        out.set(normal).cross(any).normalize();
        out.rotateAxis(r.range(0f, Mth.TWO_PI), normal.x, normal.y, normal.z);
    }

    /**
     * Expanding crack web: birth grows with the radius each segment sits at,
     * so the web spreads outward from the centre.
     */
    public static float[] web(long seed, int spokes, int rings) {
        DeterministicRandom r = new DeterministicRandom(seed);
        FloatArrayList out = new FloatArrayList(spokes * 40);
        int length = 7;
        // Points along each spoke, for the connecting strands.
        float[][] px = new float[spokes][length + 1];
        float[][] py = new float[spokes][length + 1];

        float offset = r.range(0f, Mth.TWO_PI);
        for (int s = 0; s < spokes; s++) {
            // The angular jitter shrinks as spokes increase, so neighbouring spokes stay apart.
            float angle = offset + Mth.TWO_PI * s / spokes + r.signed(1.0995574f / spokes);
            float reach = r.range(0.75f, 1.05f);
            px[s][0] = 0f;
            py[s][0] = 0f;
            for (int k = 1; k <= length; k++) {
                float radius = reach * k / length;
                float a = angle + r.signed(0.12f);
                px[s][k] = Mth.cos(a) * radius;
                py[s][k] = Mth.sin(a) * radius;
                // A crack at a radius appears as generation reaches it, so
                // the field grows outward with time.
                add(out, px[s][k - 1], py[s][k - 1], 0f, px[s][k], py[s][k], 0f,
                    radius * 0.8f, 1.25f - 0.6f * k / length);
            }
            if (r.chance(0.6f)) {
                // A short fork.
                int k = 2 + r.nextInt(length - 3);
                float a = angle + (r.chance(0.5f) ? 1 : -1) * r.range(0.35f, 0.80f);
                float l = r.range(0.10f, 0.22f);
                // The fork's birth is k / length rather than a value scaled by radius.
                add(out, px[s][k], py[s][k], 0f,
                    px[s][k] + Mth.cos(a) * l, py[s][k] + Mth.sin(a) * l, 0f,
                    (float) k / length, 0.55f);
            }
        }

        for (int ring = 1; ring <= rings; ring++) {
            // This maps a ring to a point along the spoke. With 3 rings and length 7, the rings
            // sit at points 2, 4 and 6, inside the tips.
            int k = Mth.clamp(Math.round(ring * length / (rings + 0.6f)), 1, length);
            for (int s = 0; s < spokes; s++) {
                if (r.chance(0.18f)) {
                    // Missing strand: breakage.
                    continue;
                }
                // Strands bridge neighbouring spokes through a midpoint,
                // forming the concentric rings.
                int neighbour = (s + 1) % spokes;
                // The neighbour index wraps, so the last spoke connects back to the first and
                // closes the ring. kk may shift the far end by one point so rings aren't perfect
                // circles.
                int kk = Mth.clamp(k + (r.chance(0.3f) ? (r.chance(0.5f) ? 1 : -1) : 0), 1, length);
                // The factor 0.9 pulls the midpoint toward the centre so strands sag inward.
                float mx = (px[s][k] + px[neighbour][kk]) * 0.5f * 0.9f + r.signed(0.03f);
                float my = (py[s][k] + py[neighbour][kk]) * 0.5f * 0.9f + r.signed(0.03f);
                // A strand is born 0.10 after its midpoint's distance, which is later than the
                // spoke points it joins, since spokes are born at radius × 0.8.
                float born = (float) Math.sqrt(mx * mx + my * my) + 0.10f;
                add(out, px[s][k], py[s][k], 0f, mx, my, 0f, born, 0.8f);
                add(out, mx, my, 0f, px[neighbour][kk], py[neighbour][kk], 0f, born, 0.8f);
            }
        }
        return out.toFloatArray();
    }

    /** A burst of jagged rays from the origin; birth grows with radius. */
    public static float[] burst(long seed, int rays, float jag) {
        DeterministicRandom r = new DeterministicRandom(seed);
        int steps = 5;
        FloatArrayList out = new FloatArrayList(rays * steps * STRIDE);
        float offset = r.range(0f, Mth.TWO_PI);
        for (int i = 0; i < rays; i++) {
            float angle = offset + Mth.TWO_PI * i / rays + r.signed(0.5f);
            float reach = r.range(0.55f, 1.0f);
            int lastStep = 3 + r.nextInt(3);
            float px = 0f;
            float py = 0f;
            for (int k = 1; k <= lastStep; k++) {
                float radius = reach * k / lastStep;
                float a = angle + r.signed(jag);
                float x = Mth.cos(a) * radius;
                float y = Mth.sin(a) * radius;
                add(out, px, py, 0f, x, y, 0f, radius * 0.7f, 1f - 0.5f * k / lastStep);
                px = x;
                py = y;
            }
        }
        return out.toFloatArray();
    }

    /**
     * One jagged arc of angle {@code arc} centred on +Y, widest in the middle,
     * with short jags off its edge.
     */
    public static float[] crescent(long seed, float arc, int points) {
        DeterministicRandom r = new DeterministicRandom(seed);
        FloatArrayList out = new FloatArrayList(points * STRIDE * 3);
        float px = 0f;
        float py = 0f;
        // Stepping from 0 to points gives points + 1 vertices and points segments. i == 0 only
        // seeds the previous point.
        for (int i = 0; i <= points; i++) {
            float t = i / (float) points;
            float a = Mth.HALF_PI - arc / 2 + arc * t;
            float radius = 1f + r.signed(0.05f);
            float x = Mth.cos(a) * radius;
            float y = Mth.sin(a) * radius;
            // Here this value only scales width, from 0.35 at the ends to 1.35 in the middle.
            // Every arc segment has birth 0, so the whole crescent appears at once.
            float born = Mth.sin(t * Mth.PI);
            if (i > 0) {
                add(out, px, py, 0f, x, y, 0f, 0f, 0.35f + born);
                if (r.chance(0.45f)) {
                    // A short jag off the arc.
                    float ja = a + r.signed(0.9f);
                    float jl = r.range(0.12f, 0.30f) * (0.4f + born);
                    float sign = r.chance(0.6f) ? 1f : -1f;
                    add(out, x, y, 0f, x + Mth.cos(ja) * jl * sign, y + Mth.sin(ja) * jl * sign, 0f, 0f, 0.45f);
                }
            }
            px = x;
            py = y;
        }
        return out.toFloatArray();
    }

    private static void add(FloatArrayList out, float x1, float y1, float z1,
                            float x2, float y2, float z2, float birth, float width) {
        out.add(x1);
        out.add(y1);
        out.add(z1);
        out.add(x2);
        out.add(y2);
        out.add(z2);
        // Only birth is clamped. Coordinates and width are stored as given.
        out.add(Mth.clamp(birth, 0f, 1f));
        out.add(width);
    }

    private CrackGeometry() {}
}
