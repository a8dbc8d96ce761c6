package com.dravozo.client.vfx.camera;

import com.dravozo.core.config.CoreClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Everything that touches the camera lives here, and nothing else does — so
 * every "why is my screen doing that" question has exactly one place to look.
 *
 * <p>Two channels:</p>
 * <ul>
 *   <li><b>Trauma shake</b> injects into {@link ViewportEvent.ComputeCameraAngles}.
 *       It receives the partial tick, so the shake interpolates like the rest
 *       of the render. The motion is smooth noise summed over sines, never raw
 *       randoms, and the stacked value is hard-capped.</li>
 *   <li><b>FOV punch / dolly</b> inject into
 *       {@link ViewportEvent.ComputeFov}, which also hands back the partial
 *       tick so the envelope interpolates between ticks.</li>
 * </ul>
 *
 * <p>Shake reads {@link CoreClientConfig#CAMERA_SHAKE} as a global
 * multiplier; FOV punch is gated by {@link CoreClientConfig#FOV_PUNCH}.</p>
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class CameraDirector {

    /** How many independent shakes can overlap. */
    private static final int SLOTS = 8;

    /**
     * These are parallel arrays indexed by slot. A slot is free when its TRAUMA is 0.
     */
    private static final float[] TRAUMA = new float[SLOTS];
    private static final float[] DECAY = new float[SLOTS];
    private static final float[] AMP = new float[SLOTS];
    private static final float[] FREQ = new float[SLOTS];
    private static final float[] SEED = new float[SLOTS];
    /**
     * Which tag owns each slot, 0 = untagged. A repeat of a tagged shake
     * REFRESHES its slot instead of landing in a second one.
     */
    private static final int[] TAG = new int[SLOTS];

    private static float punch;
    private static float prevPunch;
    private static float dolly = 1f;
    private static float prevDolly = 1f;
    private static float dollyWanted = 1f;
    private static float dollyRate = 0.15f;

    private static float clock;

    /**
     * Untagged shake: never refreshed, always takes the weakest slot.
     */
    public static void shake(float trauma, float decayPerTick, float maxDegrees, float frequency) {
        shake(0, trauma, decayPerTick, maxDegrees, frequency);
    }

    /**
     * A tagged shake: a repeat raises that tag's single slot to the larger
     * intensity instead of adding a second tremor. Amplitude grows with the
     * square of trauma.
     */
    public static void shake(int tag, float trauma, float decayPerTick, float maxDegrees, float frequency) {
        float gain = CoreClientConfig.CAMERA_SHAKE.get().floatValue();
        // With shake set to 0 nothing is recorded, so raising the setting later cannot revive old
        // shakes.
        if (gain <= 0f) return;
        int slot = -1;
        if (tag != 0) {
            for (int i = 0; i < SLOTS; i++) {
                // Only a live slot counts. tick() clears the tag once trauma reaches 0.
                if (TAG[i] == tag && TRAUMA[i] > 0f) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot < 0) {
            float weakest = Float.MAX_VALUE;
            for (int i = 0; i < SLOTS; i++) {
                // Free slots weigh 0, so they are taken before any live shake is evicted; ties go
                // to the lowest index.
                float w = TRAUMA[i] * AMP[i];
                if (w < weakest) {
                    weakest = w;
                    slot = i;
                }
            }
        }
        // For a tag, a weaker repeat never lowers a live tremor. An untagged shake overwrites the
        // slot's value.
        TRAUMA[slot] = Math.min(1f, tag != 0 ? Math.max(TRAUMA[slot], trauma) : trauma);
        DECAY[slot] = decayPerTick;
        // The gain is baked in at shake time, so changing the setting affects only later shakes.
        AMP[slot] = maxDegrees * gain;
        FREQ[slot] = frequency;
        // The seed depends on both the slot and the clock, so overlapping or repeated shakes get
        // different phases.
        SEED[slot] = slot * 7.31f + clock * 0.37f;
        TAG[slot] = tag;
    }

    /**
     * 0..1 — how close the camera is to a point: full within {@code near},
     * nothing beyond {@code far}, linear in between.
     */
    public static float exposure(Entity caster, Vec3 at, double near, double far) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0f;
        // The local player's own cast is always at full strength.
        if (caster == mc.player) return 1f;
        // Distance is measured from the camera, not the player, so third person shifts exposure.
        double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(at);
        if (d <= near) return 1f;
        if (d >= far) return 0f;
        // For example, with near 8, far 24 and d 16, exposure is 1 - 8/16 = 0.5.
        return (float) (1.0 - (d - near) / (far - near));
    }

    public static void fovPunch(float amount) {
        if (!CoreClientConfig.FOV_PUNCH.get()) return;
        // Punches add up but stay within -0.20..0.25 of the base FOV.
        punch = Mth.clamp(punch + amount, -0.20f, 0.25f);
    }

    /**
     * Widen/narrow the FOV toward {@code factor}. The request only lasts one
     * tick: {@link #tick()} resets it, so it must be repeated to be held.
     */
    public static void dolly(float factor, float rate) {
        // The most extreme request this tick wins and the rest fall away,
        // rather than alternating and jittering the lens.
        if (Math.abs(factor - 1f) > Math.abs(dollyWanted - 1f)) {
            dollyWanted = factor;
            dollyRate = rate;
        }
    }

    /** Snap straight back to normal. */
    public static void snapDolly() {
        // Setting prevDolly as well keeps onFov from interpolating back out of the old value.
        prevDolly = 1f;
        dolly = 1f;
        dollyWanted = 1f;
    }

    public static void tick() {
        clock += 1f;
        for (int i = 0; i < SLOTS; i++) {
            if (TRAUMA[i] <= 0f) continue;
            TRAUMA[i] = Math.max(0f, TRAUMA[i] - DECAY[i]);
            if (TRAUMA[i] == 0f) TAG[i] = 0;
        }
        prevPunch = punch;
        // The punch loses 30% per tick: 0.25, then 0.175, then 0.1225, and it snaps to 0 below
        // 0.001.
        punch *= 0.7f;
        if (Math.abs(punch) < 0.001f) punch = 0f;

        prevDolly = dolly;
        dolly += (dollyWanted - dolly) * dollyRate;
        // The snap to exactly 1 happens only once no request is pending, which lets onFov's exact
        // check skip untouched frames.
        if (Math.abs(dolly - 1f) < 0.001f && dollyWanted == 1f) dolly = 1f;
        // Clearing the request means the dolly eases back at rate 0.2 unless dolly() is called
        // again before the next tick.
        dollyWanted = 1f;
        dollyRate = 0.2f;
    }

    public static void reset() {
        for (int i = 0; i < SLOTS; i++) {
            TRAUMA[i] = 0f;
            TAG[i] = 0;
        }
        prevPunch = 0f;
        punch = 0f;
        dollyWanted = 1f;
        prevDolly = 1f;
        dolly = 1f;
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        float pt = (float) event.getPartialTick();
        float t = clock + pt;
        float yaw = 0f, pitch = 0f, roll = 0f;
        // Noise is summed per axis over all active slots; time includes the
        // partial tick so the shake stays smooth between ticks.
        for (int i = 0; i < SLOTS; i++) {
            if (TRAUMA[i] <= 0f) continue;
            // Squaring trauma makes shakes fade faster than trauma decays: trauma 0.5 gives a
            // quarter of AMP.
            float a = TRAUMA[i] * TRAUMA[i] * AMP[i];
            float f = FREQ[i];
            yaw += a * noise(t * f * 0.9f, SEED[i]);
            pitch += a * 0.8f * noise(t * f * 1.1f, SEED[i] + 5.3f);
            roll += a * 0.6f * noise(t * f * 0.8f, SEED[i] + 11.7f);
        }
        // With no active slot, the event is left untouched.
        if (yaw == 0f && pitch == 0f && roll == 0f) return;
        // The caps apply to the stacked sum, so eight overlapping shakes still stay within
        // ±6/±5/±4 degrees.
        event.setYaw(event.getYaw() + Mth.clamp(yaw, -6f, 6f));
        event.setPitch(event.getPitch() + Mth.clamp(pitch, -5f, 5f));
        event.setRoll(event.getRoll() + Mth.clamp(roll, -4f, 4f));
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        float pt = (float) event.getPartialTick();
        float f = Mth.lerp(pt, prevDolly, dolly) * (1f + Mth.lerp(pt, prevPunch, punch));
        if (f == 1f) return;
        event.setFOV(event.getFOV() * f);
    }

    private static float noise(float t, float seed) {
        // The weights sum to 1, so the output stays within -1..1 and a slot's axis never exceeds
        // its amplitude.
        return 0.5f * Mth.sin(t * 2.17f + seed)
                + 0.3f * Mth.sin(t * 3.71f + seed * 1.9f)
                + 0.2f * Mth.sin(t * 7.13f + seed * 0.7f);
    }

    private CameraDirector() {
    }
}
