package com.dravozo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Capture helpers for the VFX autotest: clips of numbered screenshots stepped in game time,
 * and a frame-time benchmark.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class VfxCapture {
    // clip
    private static String clipName;
    private static int clipFrames;
    private static int clipIndex;
    private static double clipNext;
    private static double clipStep;

    /** A {@code frames}-long burst stepped {@code ticksPerFrame} game ticks apart. */
    public static void clip(String name, int frames, double ticksPerFrame) {
        var mc = Minecraft.getInstance();
        // With no level nothing starts, and any clip already running keeps going.
        if (mc.level == null) return;
        clipName = name;
        clipFrames = frames;
        clipIndex = 0;
        clipStep = ticksPerFrame;
        // The first frame is due immediately and is grabbed on the next rendered frame.
        clipNext = gameTime(mc);
        DravoZo.LOGGER.info("[dravozo autotest] clip {} started ({} frames)", name, frames);
    }

    /** Pins the game window at (0,0), undecorated, at the given size. */
    public static void exactWindow(int width, int height) {
        var window = Minecraft.getInstance().getWindow();
        var handle = window.getWindow();
        // Undecorated, so no title bar or border sits around the requested area.
        GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, 0);
        GLFW.glfwSetWindowPos(handle, 0, 0);
        GLFW.glfwSetWindowSize(handle, width, height);
    }

    public static boolean recording() {
        return clipName != null;
    }

    // -------------------------------------------------------------------------------------
    // The benchmark: wall-clock frame metrics for one named phase, written to the log.
    // -------------------------------------------------------------------------------------

    private static String fpsLabel;
    private static long fpsStart;
    private static long fpsLast;
    private static long fpsWorst;
    private static int fpsFrames;
    private static int fpsPeakParticles;
    private static int fpsShedding;

    /** Starts measuring; pair with {@link #fpsEnd()} on the caller's own timeline. */
    public static void fps(String label) {
        fpsLabel = label;
        // The first frame interval is measured from this call.
        fpsStart = fpsLast = System.nanoTime();
        fpsWorst = 0;
        fpsFrames = 0;
        fpsPeakParticles = 0;
        fpsShedding = 0;
    }

    /**
     * Logs average and worst-frame rate for the measured window; the worst frame is given in
     * milliseconds as well as inverted to fps.
     */
    public static void fpsEnd() {
        // With no frames rendered, nothing is logged and the measurement keeps running.
        if (fpsLabel == null || fpsFrames == 0) return;
        // Measured up to the last rendered frame, not to this call. Example: 300 frames over 5 s
        // gives avg 60.0; a 25 ms worst frame gives min 40.0 fps; 45 throttled frames give 15%.
        var secs = (fpsLast - fpsStart) / 1_000_000_000d;
        var mc = Minecraft.getInstance();
        DravoZo.LOGGER.info(
                "[dravozo autotest] fps {} avg {} worst-frame {} ms (min {} fps) over {} frames "
                        + "({}x{}), peak particles {}, load governor on {}% of frames",
                fpsLabel,
                "%.1f".formatted(fpsFrames / secs),
                "%.1f".formatted(fpsWorst / 1_000_000d),
                "%.1f".formatted(1_000_000_000d / Math.max(1, fpsWorst)),
                fpsFrames,
                mc.getWindow().getWidth(),
                mc.getWindow().getHeight(),
                fpsPeakParticles,
                fpsShedding * 100 / Math.max(1, fpsFrames));
        // Stops per-frame collection in onFrame.
        fpsLabel = null;
    }

    private static double gameTime(Minecraft mc) {
        // Whole ticks plus the partial tick, so clip frames can be spaced at fractions of a tick.
        return mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true);
    }

    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Benchmark metrics are gathered on every rendered frame, independent of any clip.
        if (fpsLabel != null) {
            var now = System.nanoTime();
            fpsWorst = Math.max(fpsWorst, now - fpsLast);
            if (VfxSettings.underLoad()) fpsShedding++;
            fpsLast = now;
            fpsFrames++;
            fpsPeakParticles = Math.max(fpsPeakParticles, VfxParticles.count());
        }
        // A clip pauses without a level; it is not cancelled.
        if (clipName == null || mc.level == null) return;
        // The small tolerance covers rounding in clipNext, which builds up from repeated
        // fractional steps.
        if (gameTime(mc) + 1e-3 >= clipNext) {
            var file = "%s_%04d.png".formatted(clipName, clipIndex);
            Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), m -> {});
            clipIndex++;
            // Advances from the planned time, not from now, so after slow frames the following
            // frames catch up one step each and the spacing stays on the grid.
            clipNext += clipStep;
            if (clipIndex >= clipFrames) {
                DravoZo.LOGGER.info("[dravozo autotest] clip {} done", clipName);
                clipName = null;
            }
        }
    }

    /** Advances the capture rig while it is active. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (CaptureRig.active()) CaptureRig.tick();
    }

    private VfxCapture() {}
}
