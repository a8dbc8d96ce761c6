package com.dravozo.client.model.geo;

import com.dravozo.client.animation.AnimationClip;
import com.dravozo.client.animation.Easing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A parsed Bedrock animation clip (tick-based, 20 ticks/second). Tracks are
 * precomputed into Java's coordinate space, so playback is a per-frame key sample + write
 * into a {@link GeoPose}.
 *
 * <p>Keyframes may be vectors, pre/post or vector objects, or single numbers, with
 * per-keyframe easing and lerp mode (linear / catmullrom / step).
 */
public final class GeoAnimation implements AnimationClip {
    /**
     * Per-key lerp modes stored in Track.modes; any unrecognised lerp_mode string falls back to
     * LINEAR.
     */
    private static final int LINEAR = 0;
    private static final int CATMULLROM = 1;
    private static final int STEP = 2;

    public final ResourceLocation id;
    private final float lengthTicks;
    private final boolean loop;
    private final float fadeIn;
    private final float fadeOut;
    private final BoneTracks[] tracks;

    /** One sampleable track: keyframe times (seconds) + vec3 values + per-key modes/easings. */
    static final class Track {
        final float[] times;
        final float[] values; // 3 per key, flattened
        final int[] modes;
        final Easing[] easings;

        Track(float[] times, float[] values, int[] modes, Easing[] easings) {
            this.times = times;
            this.values = values;
            this.modes = modes;
            this.easings = easings;
        }

        void sample(float t, float[] out) {
            int n = times.length;
            // A single key, or a time at or before the first key, holds the first value. A time
            // past the last key holds the last value, so sampling beyond the end freezes on the
            // final pose.
            if (n == 1 || t <= times[0]) { copy(0, out); return; }
            if (t >= times[n - 1]) { copy(n - 1, out); return; }
            int i = 0;
            while (i + 1 < n && times[i + 1] <= t) i++;
            // The 1e-5 floor keeps the division finite when two keys are almost at the same time.
            float p = (t - times[i]) / Math.max(1.0e-5F, times[i + 1] - times[i]);
            if (modes[i] == STEP) { copy(i, out); return; } // hold the left key
            // The easing comes from the right-hand key, so a key's easing shapes the approach into
            // that key. p is clamped to [0, 1] before easing.
            p = easings[i + 1].apply(Mth.clamp(p, 0.0F, 1.0F));
            // One Catmull-Rom end is enough to make the whole segment Catmull-Rom.
            boolean catmull = modes[i] == CATMULLROM || modes[i + 1] == CATMULLROM;
            for (int k = 0; k < 3; k++) {
                float p1 = values[i * 3 + k];
                float p2 = values[(i + 1) * 3 + k];
                if (catmull) {
                    // At the track ends the outer neighbour is clamped, so the first or last key
                    // doubles as its own control point.
                    int l = Math.max(0, i - 1), r = Math.min(n - 1, i + 2);
                    float p0 = values[l * 3 + k], p3 = values[r * 3 + k];
                    out[k] = catmullRom(p0, p1, p2, p3, p);
                } else {
                    out[k] = p1 + (p2 - p1) * p;
                }
            }
        }

        private void copy(int i, float[] out) {
            out[0] = values[i * 3]; out[1] = values[i * 3 + 1]; out[2] = values[i * 3 + 2];
        }

        /**
         * Uniform Catmull-Rom: returns p1 at t=0 and p2 at t=1, and p0 and p3 only bend the path
         * between them.
         */
        private static float catmullRom(float p0, float p1, float p2, float p3, float t) {
            float t2 = t * t, t3 = t2 * t;
            return 0.5F * ((2.0F * p1) + (-p0 + p2) * t
                    + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t2
                    + (-p0 + 3.0F * p1 - 3.0F * p2 + p3) * t3);
        }
    }

    /** Tracks for one bone; any channel may be absent. */
    record BoneTracks(String bone, @Nullable Track rotation, @Nullable Track position, @Nullable Track scale) {}

    /** Per model: each track's bone index in that model, or -1 when the model lacks the bone. */
    private final Map<GeoModel, int[]> bindings = new WeakHashMap<>();
    /**
     * Reused by every apply call on this clip, so those calls must not overlap.
     */
    private final float[] scratch = new float[3];

    /** Timeline markers (seconds from clip start) read from {@code dravozo:markers};
     *  empty when absent. */
    private Map<String, Float> markers = Map.of();

    /**
     * Returns seconds from clip start, not ticks; fallback is returned when the name is absent.
     */
    public float marker(String name, float fallback) {
        Float t = this.markers.get(name);
        return t != null ? t : fallback;
    }

    private GeoAnimation(ResourceLocation id, float lengthTicks, boolean loop, float fadeIn, float fadeOut,
                         BoneTracks[] tracks) {
        this.id = id;
        this.lengthTicks = lengthTicks;
        this.loop = loop;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.tracks = tracks;
    }

    @Override public float length() { return this.lengthTicks; }
    @Override public boolean loop() { return this.loop; }
    @Override public float fadeIn() { return this.fadeIn; }
    @Override public float fadeOut() { return this.fadeOut; }

    /**
     * Resolved once per model and cached. Weak keys let a model that is no longer referenced be
     * collected together with its entry.
     */
    private int[] binding(GeoModel model) {
        int[] b = this.bindings.get(model);
        if (b == null) {
            b = new int[this.tracks.length];
            for (int i = 0; i < this.tracks.length; i++) b[i] = model.bone(this.tracks[i].bone);
            this.bindings.put(model, b);
        }
        return b;
    }

    /** Additive application: channels add the clip's values scaled by {@code weight}. */
    public void add(GeoModel model, GeoPose pose, float timeTicks, float weight) {
        apply(model, pose, timeTicks, weight, false);
    }

    /** Blending application — channels lerp toward this clip by {@code weight} (0=keep provider,
     *  1=pure clip). Scale blends toward the clip's absolute value, not its delta from 1. */
    public void blend(GeoModel model, GeoPose pose, float timeTicks, float weight) {
        apply(model, pose, timeTicks, weight, true);
    }

    private void apply(GeoModel model, GeoPose pose, float timeTicks, float weight, boolean override) {
        // Weights at or below 0.001 skip the clip entirely.
        if (weight <= 0.001F) return;
        int[] bind = binding(model);
        // Example: 30 ticks → 1.5 s, matching keyframe times.
        float seconds = timeTicks / 20.0F; // tick-based -> seconds
        float[] v = this.scratch;
        for (int i = 0; i < this.tracks.length; i++) {
            int bone = bind[i];
            if (bone < 0) continue;
            BoneTracks bt = this.tracks[i];
            // Pose arrays hold three floats per bone, starting at bone * 3.
            int o = bone * 3;
            if (bt.rotation != null) {
                bt.rotation.sample(seconds, v);
                mix(pose.rot, o, v, weight, override);
            }
            if (bt.position != null) {
                bt.position.sample(seconds, v);
                mix(pose.pos, o, v, weight, override);
            }
            if (bt.scale != null) {
                bt.scale.sample(seconds, v);
                if (override) {
                    mix(pose.scale, o, v, weight, true);
                } else {
                    // Additive scale multiplies rather than adds, so 1 means no change. Example:
                    // clip scale 1.5 at weight 0.5 multiplies by 1.25.
                    for (int k = 0; k < 3; k++) {
                        pose.scale[o + k] *= 1.0F + (v[k] - 1.0F) * weight;
                    }
                }
            }
        }
    }

    private static void mix(float[] target, int o, float[] v, float w, boolean override) {
        for (int k = 0; k < 3; k++) {
            // Example: target 2, v 4, w 0.25 gives 2.5 with override (a lerp) and 3 without it (an
            // add).
            target[o + k] = override ? target[o + k] + (v[k] - target[o + k]) * w : target[o + k] + v[k] * w;
        }
    }

    /** Parses every clip in one {@code .animation.json}; ids as {@code namespace:prefix + clipname}. */
    static List<GeoAnimation> parseFile(String namespace, String prefix, JsonObject root) {
        List<GeoAnimation> out = new ArrayList<>();
        JsonObject animations = root.getAsJsonObject("animations");
        for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
            String name = e.getKey();
            // "animation.player.walk" → "walk". Index 10 is just past "animation.", so a name with
            // no further dot, such as "animation.walk", is kept whole. The result is then
            // lower-cased.
            String shortName = name.startsWith("animation.") && name.indexOf('.', 10) > 0
                    ? name.substring(name.indexOf('.', 10) + 1) : name;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    namespace, prefix + shortName.toLowerCase(Locale.ROOT));
            out.add(parseClip(id, e.getValue().getAsJsonObject()));
        }
        return out;
    }

    private static GeoAnimation parseClip(ResourceLocation id, JsonObject json) {
        // Only a literal JSON true loops; a string value leaves loop false.
        boolean loop = json.has("loop") && json.get("loop").isJsonPrimitive()
                && json.get("loop").getAsJsonPrimitive().isBoolean() && json.get("loop").getAsBoolean();
        float length = 0.0F;
        List<BoneTracks> tracks = new ArrayList<>();
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("bones").entrySet()) {
                JsonObject b = e.getValue().getAsJsonObject();
                Track rot = b.has("rotation") ? track(b.get("rotation"), true, false) : null;
                Track pos = b.has("position") ? track(b.get("position"), false, true) : null;
                Track scale = b.has("scale") ? track(b.get("scale"), false, false) : null;
                for (Track t : new Track[]{rot, pos, scale}) {
                    // Without animation_length, the length is the latest key time across all of
                    // this clip's tracks.
                    if (t != null) length = Math.max(length, t.times[t.times.length - 1]);
                }
                tracks.add(new BoneTracks(e.getKey(), rot, pos, scale));
            }
        }
        // An explicit animation_length, in seconds, replaces the derived length.
        if (json.has("animation_length")) length = json.get("animation_length").getAsFloat();
        // Per-clip fade overrides (our own metadata keys).
        float fadeIn = json.has("dravozo:fade_in") ? json.get("dravozo:fade_in").getAsFloat() : 3.0F;
        float fadeOut = json.has("dravozo:fade_out") ? json.get("dravozo:fade_out").getAsFloat() : 4.0F;
        // Stored in ticks: 1.5 s → 30.
        GeoAnimation clip = new GeoAnimation(id, length * 20.0F, loop, fadeIn, fadeOut,
                tracks.toArray(new BoneTracks[0]));
        if (json.has("dravozo:markers")) {
            Map<String, Float> markers = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("dravozo:markers").entrySet()) {
                markers.put(e.getKey(), e.getValue().getAsFloat());
            }
            // Marker times stay in seconds; they are not converted to ticks.
            clip.markers = Map.copyOf(markers);
        }
        return clip;
    }

    /** Builds a track from full keyframe form, keyed by timestamp (seconds). */
    private static Track track(JsonElement json, boolean rotation, boolean position) {
        TreeMap<Float, JsonElement> frames = new TreeMap<>();
        // An object is a timestamp map unless it has vector, post or pre. The TreeMap sorts times
        // ascending, as sample's scan requires. Keys that parse to the same float keep the later
        // entry.
        if (json.isJsonObject() && !isValueObject(json.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                frames.put(Float.parseFloat(e.getKey()), e.getValue());
            }
        } else {
            frames.put(0.0F, json); // shorthand: a single value is a constant
        }
        int n = frames.size();
        float[] times = new float[n];
        float[] values = new float[n * 3];
        int[] modes = new int[n];
        Easing[] easings = new Easing[n];
        int i = 0;
        for (Map.Entry<Float, JsonElement> e : frames.entrySet()) {
            times[i] = e.getKey();
            JsonElement value = e.getValue();
            int mode = LINEAR;
            Easing easing = Easing.LINEAR;
            if (value.isJsonObject()) {
                JsonObject o = value.getAsJsonObject();
                if (o.has("lerp_mode")) {
                    String m = o.get("lerp_mode").getAsString();
                    mode = "catmullrom".equals(m) ? CATMULLROM : "step".equals(m) ? STEP : LINEAR;
                }
                if (o.has("easing")) easing = Easing.parse(geckoEasing(o.get("easing").getAsString()));
                // vector wins over post, and post wins over pre. When none is present, value is
                // null and becomes the default.
                value = o.has("vector") ? o.get("vector") : o.has("post") ? o.get("post") : o.get("pre");
            }
            // The default is 0 for rotation and position and 1 for scale, so an unreadable
            // component leaves that channel neutral.
            float[] v = vector(value, rotation ? 0.0F : (position ? 0.0F : 1.0F));
            if (rotation) {
                // Same conversion as GeoParser.toJavaRotation: X and Y are negated, and degrees
                // become radians.
                v[0] = -v[0] * Mth.DEG_TO_RAD; v[1] = -v[1] * Mth.DEG_TO_RAD; v[2] = v[2] * Mth.DEG_TO_RAD;
            } else if (position) {
                // Position negates only X, matching GeoParser.toJavaPoint. Scale is left as-is.
                v[0] = -v[0];
            }
            System.arraycopy(v, 0, values, i * 3, 3);
            modes[i] = mode;
            easings[i] = easing;
            i++;
        }
        return new Track(times, values, modes, easings);
    }

    /** A value object is a post/pre/vector object rather than a map of timestamps. */
    private static boolean isValueObject(JsonObject o) {
        return o.has("vector") || o.has("post") || o.has("pre");
    }

    /** An array [x,y,z], or a number broadcast to x=y=z; a missing value or a component
     *  that isn't a number (e.g. a molang string we can't evaluate) yields {@code def}. */
    private static float[] vector(JsonElement value, float def) {
        if (value == null) return new float[]{def, def, def};
        if (value.isJsonPrimitive()) {
            float f = number(value, def);
            return new float[]{f, f, f};
        }
        JsonArray a = value.getAsJsonArray();
        return new float[]{number(a.get(0), def), number(a.get(1), def), number(a.get(2), def)};
    }

    /** A component as a float, or {@code def} when the element can't evaluate to one —
     *  models with molang expressions in place of plain numbers must still parse. */
    private static float number(JsonElement e, float def) {
        try {
            return e.getAsFloat();
        } catch (RuntimeException ignored) {
            return def;
        }
    }

    /** Gecko's easing names are camelCase; Easing.parse takes snake/lowercase. */
    static String geckoEasing(String name) {
        // "easeInOutSine" → "in_out_sine". Names without the "ease" prefix, such as "linear", pass
        // through unchanged.
        if (!name.startsWith("ease")) return name;
        StringBuilder sb = new StringBuilder();
        for (char ch : name.substring(4).toCharArray()) {
            if (Character.isUpperCase(ch) && !sb.isEmpty()) sb.append('_');
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }
}
