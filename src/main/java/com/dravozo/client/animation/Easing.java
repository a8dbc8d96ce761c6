package com.dravozo.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A keyframe easing: maps segment progress in [0, 1] to eased progress, 0 at 0 and 1 at 1.
 *
 * <p>Names are {@code linear} or a mode and a curve joined by underscores: {@code in_sine},
 * {@code out_back}, {@code in_out_bounce}. The curves are sine, quad, cubic, quart, quint, expo,
 * circ, back, elastic and bounce; {@code out} and {@code in_out} mirror each curve's {@code in}.</p>
 */
public final class Easing {

    public static final Easing LINEAR = new Easing(t -> t);

    private static final Map<String, Easing> BY_NAME = new HashMap<>();

    static {
        BY_NAME.put("linear", LINEAR);
        curve("sine", t -> 1.0f - (float) Math.cos(t * Math.PI / 2.0));
        curve("quad", t -> t * t);
        curve("cubic", t -> t * t * t);
        curve("quart", t -> t * t * t * t);
        curve("quint", t -> t * t * t * t * t);
        curve("expo", t -> t <= 0.0f ? 0.0f : (float) Math.pow(2.0, 10.0 * t - 10.0));
        curve("circ", t -> 1.0f - (float) Math.sqrt(1.0 - t * t));
        curve("back", t -> 2.70158f * t * t * t - 1.70158f * t * t);
        curve("elastic", t -> t <= 0.0f || t >= 1.0f ? t
                : (float) (-Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((t * 10.0 - 10.75) * (2.0 * Math.PI / 3.0))));
        curve("bounce", t -> 1.0f - bounceOut(1.0f - t));
    }

    private interface Curve {
        float at(float t);
    }

    private final Curve f;

    private Easing(Curve f) {
        this.f = f;
    }

    public float apply(float t) {
        return f.at(t);
    }

    /**
     * The easing of that name, ignoring case and an {@code ease_} prefix. An unknown name falls
     * back to LINEAR, so a file with a name this doesn't know still plays, only unshaped.
     */
    public static Easing parse(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.startsWith("ease_")) n = n.substring(5);
        return BY_NAME.getOrDefault(n, LINEAR);
    }

    private static void curve(String name, Curve in) {
        BY_NAME.put("in_" + name, new Easing(in));
        BY_NAME.put("out_" + name, new Easing(t -> 1.0f - in.at(1.0f - t)));
        BY_NAME.put("in_out_" + name, new Easing(t -> t < 0.5f
                ? in.at(2.0f * t) * 0.5f
                : 1.0f - in.at(2.0f - 2.0f * t) * 0.5f));
    }

    private static float bounceOut(float t) {
        final float n = 7.5625f, d = 2.75f;
        if (t < 1.0f / d) return n * t * t;
        if (t < 2.0f / d) return n * (t -= 1.5f / d) * t + 0.75f;
        if (t < 2.5f / d) return n * (t -= 2.25f / d) * t + 0.9375f;
        return n * (t -= 2.625f / d) * t + 0.984375f;
    }
}
