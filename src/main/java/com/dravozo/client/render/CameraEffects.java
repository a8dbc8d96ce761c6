package com.dravozo.client.render;

import com.dravozo.core.config.CoreClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class CameraEffects {

    private static float trauma;
    private static float sustainedTrauma;
    private static int sustainTicks;
    private static int rollTicks;
    private static int rollDuration;
    private static float rollStrength;
    private static float fovPunch;
    private static float prevFovPunch;
    private static float flash;
    private static float prevFlash;
    private static int flashColor = 0xFFFFFF;

    /** Adds trauma (capped at 1) to the shared shake channel. */
    public static void shake(float amount) {
        trauma = Math.min(1f, trauma + amount);
    }

    /** Shakes scaled by distance: full at the source, zero at {@code radius}. */
    public static void shakeAt(Vec3 pos, float strength, double radius) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        double dist = mc.player.position().distanceTo(pos);
        if (dist >= radius) return;
        // Falloff is linear: at half the radius the player gets half the strength, and at or
        // beyond the radius nothing.
        shake(strength * (float) (1 - dist / radius));
    }

    /** Keeps trauma at a floor of {@code level} for {@code ticks}. */
    public static void sustain(float level, int ticks) {
        // Overlapping sustains keep the stronger level and the longer duration rather than adding
        // together.
        sustainedTrauma = Math.max(sustainedTrauma, level);
        sustainTicks = Math.max(sustainTicks, ticks);
    }

    /**
     * Starts a camera roll added on top of the shake noise, lasting
     * {@code duration} ticks. Does nothing while the config toggle is off.
     */
    public static void roll(int duration, float strength) {
        if (!CoreClientConfig.CAMERA_ROLL.get()) return;
        // Kept at least 1 because onCameraAngles divides by rollDuration.
        rollDuration = Math.max(1, duration);
        rollTicks = 0;
        rollStrength = Mth.clamp(strength, 0f, 1f);
    }

    /** Snaps the FOV out by {@code amount} then decays it, like a heavy impact. */
    public static void fovPunch(float amount) {
        if (CoreClientConfig.FOV_PUNCH.get()) {
            // Capped at 0.25, so onFov widens the view by at most 25%.
            fovPunch = Math.min(0.25f, fovPunch + amount);
        }
    }

    /** Flashes the screen with a fading white overlay. */
    public static void flash(float amount) {
        flash(amount, 0xFFFFFF);
    }

    /**
     * Same flash, but in the given colour. Where flashes overlap, the most
     * recent one sets the colour.
     */
    public static void flash(float amount, int rgb) {
        if (CoreClientConfig.SCREEN_FLASH.get()) {
            flash = Math.min(1f, flash + amount);
            flashColor = rgb;
        }
    }

    /** The colour of the flash currently on screen (0xRRGGBB). */
    public static int flashColor() {
        return flashColor;
    }

    /** Current flash alpha in [0,1]; the GUI layer draws the overlay from this. */
    public static float flashAlpha(float partialTick) {
        return Mth.lerp(partialTick, prevFlash, flash);
    }

    public static void tick() {
        // Trauma falls by 0.045 each tick, so a full 1.0 shake fades out within 23 ticks unless it
        // is sustained.
        trauma = Math.max(0f, trauma - 0.045f);
        if (sustainTicks > 0) {
            sustainTicks--;
            // The floor is applied after the decay, so trauma never drops below the sustained
            // level while ticks remain. The floor is cleared on the last tick.
            trauma = Math.max(trauma, sustainedTrauma);
            if (sustainTicks == 0) {
                sustainedTrauma = 0f;
            }
        }
        // The roll ends once rollTicks passes rollDuration. A new roll() restarts rollTicks from
        // zero.
        if (rollDuration > 0 && ++rollTicks > rollDuration) {
            rollDuration = 0;
        }
        prevFovPunch = fovPunch;
        // The punch loses 28% per tick. A maximal 0.25 punch drops below 0.001 after 17 ticks and
        // is then snapped to zero.
        fovPunch *= 0.72f;
        if (fovPunch < 0.001f) {
            fovPunch = 0f;
        }
        prevFlash = flash;
        // The constant 0.01 taken off each tick makes the flash reach exactly zero instead of
        // shrinking toward it forever. For example, 1.0 becomes 0.79, then 0.622.
        flash = Math.max(0f, flash * 0.80f - 0.01f);
    }

    /**
     * Clearing rollDuration alone ends any roll. rollTicks and rollStrength are set again by the
     * next roll().
     */
    public static void reset() {
        trauma = 0f;
        sustainedTrauma = 0f;
        sustainTicks = 0;
        rollDuration = 0;
        fovPunch = 0f;
        prevFovPunch = 0f;
        flash = 0f;
        prevFlash = 0f;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        float strength = CoreClientConfig.CAMERA_SHAKE.get().floatValue();
        // Driven by game time plus partial tick so motion is continuous at any frame rate.
        double t = mc.level.getGameTime() + event.getPartialTick();

        if (trauma > 0f && strength > 0f) {
            // Quadratic so small trauma barely registers; only big hits read.
            float shake = trauma * trauma * strength;
            // Different frequencies and seeds per axis keep the axes from
            // moving in lockstep.
            event.setYaw(event.getYaw() + shake * 4f * noise(t * 1.9D, 0.3f));
            event.setPitch(event.getPitch() + shake * 3.2f * noise(t * 2.3D, 7.1f));
            event.setRoll(event.getRoll() + shake * 3.0f * noise(t * 1.6D, 13.7f));
        }

        if (rollDuration > 0) {
            float p = (rollTicks + (float) event.getPartialTick()) / rollDuration;
            // A half-sine envelope fades the roll in and out; the extra sine
            // wobble varies the lean over the course of the roll.
            float envelope = Mth.sin(Mth.clamp(p, 0f, 1f) * Mth.PI);
            // The wobble swings between -0.3 and 1.0, so the lean briefly reverses direction
            // partway through.
            float wobble = Mth.sin(p * Mth.PI * 3f) * 0.65f + 0.35f;
            // The peak lean is 14 degrees at full strength.
            event.setRoll(event.getRoll() + 14f * rollStrength * envelope * wobble);
        }
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // prevFovPunch is also checked so the last frame eases down to zero instead of snapping
        // back.
        if (fovPunch > 0f || prevFovPunch > 0f) {
            float punch = Mth.lerp((float) event.getPartialTick(), prevFovPunch, fovPunch);
            event.setFOV(event.getFOV() * (1 + punch));
        }
    }

    /**
     * Smooth pseudo-noise in roughly [-1, 1]: a sum of sines at unrelated
     * frequencies. {@code seed} offsets each axis so they don't mirror one
     * another.
     */
    private static float noise(double t, float seed) {
        return (float) Math.sin(t * 2.17D + seed) * 0.5f
            + (float) Math.sin(t * 3.71D + seed * 1.9f) * 0.3f
            + (float) Math.sin(t * 7.13D + seed * 0.7f) * 0.2f;
    }

    private CameraEffects() {}
}
