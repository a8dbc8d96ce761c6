/*
 * Turns a json animation description into keyframe channels for each biped part, per-part tremble
 * amplitudes, and optional root and first-person arm channels, which Channel.sample then
 * interpolates. parse reads the scalar settings with defaults and builds every track through
 * channel(). channel() fills in any omitted rot or pos from the previous keyframe, converts
 * rotations to radians, sorts the keyframes by time and keeps at least one frame. Sampling writes
 * into buffers the caller supplies and allocates nothing.
 */
package com.dravozo.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * A parsed multi-channel player animation: keyframed body-part channels, plus
 * optional root motion and first-person arm channels, read from json.
 *
 * <p>All time values are seconds; rotations are authored in degrees and stored
 * in radians; positions are stored as authored. A keyframe that omits
 * {@code rot} or {@code pos} repeats the previous keyframe's value (zero for
 * the first keyframe).
 */
public final class PlayerAnimation implements AnimationClip {

    /** Biped model parts. */
    public enum Part {
        /**
         * Used as the json keys of "parts" and "tremble".
         */
        HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

        public static Part parse(String s) {
            // Matching ignores case under Locale.ROOT; valueOf throws IllegalArgumentException for
            // a name that is not a constant.
            return valueOf(s.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * rot and pos each hold three components; the ease applies to the segment that ends at this
     * keyframe.
     */
    public record Keyframe(float t, float[] rot, float[] pos, Easing ease) { }

    /** One keyframe track, sampled with per-component eased lerp. */
    public static final class Channel {
        private final Keyframe[] frames;

        /**
         * Relies on channel() to supply a non-empty list already sorted by t.
         */
        Channel(List<Keyframe> frames) {
            this.frames = frames.toArray(new Keyframe[0]);
        }

        /** Samples rotation (rad) and position into the provided buffers. */
        public void sample(float time, float[] rotOut, float[] posOut) {
            var f = frames;
            // Before the first keyframe, or with a single keyframe, the first frame is held.
            if (time <= f[0].t || f.length == 1) { copy(f[0], rotOut, posOut); return; }
            for (int i = 1; i < f.length; i++) {
                if (time < f[i].t) {
                    var a = f[i - 1];
                    var b = f[i];
                    // Progress within the segment, for example a.t 0.5, b.t 1.0 and time 0.75 give
                    // p 0.5; the divisor is kept at least 1e-4 seconds.
                    float p = (time - a.t) / Math.max(1.0e-4f, b.t - a.t);
                    // The ease of the later keyframe b shapes the segment, and the clamp keeps its
                    // input in 0..1.
                    float e = b.ease.apply(Mth.clamp(p, 0.0f, 1.0f));
                    for (int k = 0; k < 3; k++) {
                        rotOut[k] = Mth.lerp(e, a.rot[k], b.rot[k]);
                        posOut[k] = Mth.lerp(e, a.pos[k], b.pos[k]);
                    }
                    return;
                }
            }
            // At or past the last keyframe's time, the last frame is held.
            copy(f[f.length - 1], rotOut, posOut);
        }

        private static void copy(Keyframe k, float[] rotOut, float[] posOut) {
            System.arraycopy(k.rot, 0, rotOut, 0, 3);
            System.arraycopy(k.pos, 0, posOut, 0, 3);
        }
    }

    public final float length;
    public final boolean loop;
    public final float loopFrom;
    public final float fadeIn;
    public final float fadeOut;
    public final boolean bothArmsFirstPerson;
    public final Map<Part, Channel> parts;
    /** Tremble amplitude per part, in radians. */
    public final Map<Part, Float> tremble;
    /** Root motion channel, or null. */
    public final Channel root;
    public final Channel fpRight;
    public final Channel fpLeft;

    private PlayerAnimation(float length, boolean loop, float loopFrom, float fadeIn, float fadeOut,
                            boolean bothArms,
                            Map<Part, Channel> parts, Map<Part, Float> tremble,
                            Channel root, Channel fpRight, Channel fpLeft) {
        this.length = length;
        this.loop = loop;
        this.loopFrom = loopFrom;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.bothArmsFirstPerson = bothArms;
        this.parts = parts;
        this.tremble = tremble;
        this.root = root;
        this.fpRight = fpRight;
        this.fpLeft = fpLeft;
    }

    @Override public float length() { return length; }
    @Override public boolean loop() { return loop; }
    @Override public float loopFrom() { return loopFrom; }
    @Override public float fadeIn() { return fadeIn; }
    @Override public float fadeOut() { return fadeOut; }

    /**
     * "length" has no default, so GsonHelper throws if it is missing; loop defaults to false,
     * loop_from to 0, fade_in to 2 and fade_out to 3.
     */
    public static PlayerAnimation parse(JsonObject json) {
        float length = GsonHelper.getAsFloat(json, "length");
        boolean loop = GsonHelper.getAsBoolean(json, "loop", false);
        float loopFrom = GsonHelper.getAsFloat(json, "loop_from", 0.0f);
        float fadeIn = GsonHelper.getAsFloat(json, "fade_in", 2.0f);
        float fadeOut = GsonHelper.getAsFloat(json, "fade_out", 3.0f);
        boolean bothArms = GsonHelper.getAsBoolean(json, "both_arms_first_person", false);

        Map<Part, Channel> parts = new EnumMap<>(Part.class);
        var partsJson = GsonHelper.getAsJsonObject(json, "parts", new JsonObject());
        for (var e : partsJson.entrySet()) {
            // Each part's value must be a json array of keyframe objects.
            parts.put(Part.parse(e.getKey()), channel(e.getValue().getAsJsonArray(), true));
        }

        Map<Part, Float> tremble = new EnumMap<>(Part.class);
        var trembleJson = GsonHelper.getAsJsonObject(json, "tremble", new JsonObject());
        for (var e : trembleJson.entrySet()) {
            // Authored in degrees, stored in radians, for example 10 becomes about 0.1745.
            tremble.put(Part.parse(e.getKey()), e.getValue().getAsFloat() * Mth.DEG_TO_RAD);
        }

        // Each optional track stays null when its key is absent.
        Channel root = json.has("root") ? channel(json.getAsJsonArray("root"), true) : null;
        Channel fpRight = json.has("fp_right") ? channel(json.getAsJsonArray("fp_right"), true) : null;
        Channel fpLeft = json.has("fp_left") ? channel(json.getAsJsonArray("fp_left"), true) : null;

        return new PlayerAnimation(length, loop, loopFrom, fadeIn, fadeOut, bothArms, parts, tremble,
                root, fpRight, fpLeft);
    }

    private static Channel channel(JsonArray array, boolean degrees) {
        List<Keyframe> frames = new ArrayList<>();
        float[] lastRot = {0.0f, 0.0f, 0.0f};
        float[] lastPos = {0.0f, 0.0f, 0.0f};
        for (JsonElement element : array) {
            JsonObject k = element.getAsJsonObject();
            // Each omitted value gets a fresh copy of the previous value, so no two keyframes
            // share one array.
            float[] rot = k.has("rot") ? vec(k.getAsJsonArray("rot"), degrees ? Mth.DEG_TO_RAD : 1.0f) : lastRot.clone();
            float[] pos = k.has("pos") ? vec(k.getAsJsonArray("pos"), 1.0f) : lastPos.clone();
            // "t" is required, and "ease" defaults to "linear".
            frames.add(new Keyframe(GsonHelper.getAsFloat(k, "t"), rot, pos,
                    Easing.parse(GsonHelper.getAsString(k, "ease", "linear"))));
            lastRot = rot;
            lastPos = pos;
        }
        // An empty array becomes a single zero keyframe, which keeps sample's f[0] valid.
        if (frames.isEmpty()) {
            frames.add(new Keyframe(0.0f, new float[3], new float[3], Easing.LINEAR));
        }
        // List.sort is stable, so keyframes with equal t keep their authored order; values were
        // carried forward in authored order, before this sort.
        frames.sort((a, b) -> Float.compare(a.t(), b.t()));
        return new Channel(frames);
    }

    /**
     * Reads the first three elements, so shorter arrays throw and any extra elements are ignored.
     */
    private static float[] vec(JsonArray array, float scale) {
        return new float[] {
                array.get(0).getAsFloat() * scale,
                array.get(1).getAsFloat() * scale,
                array.get(2).getAsFloat() * scale
        };
    }
}
