package com.dravozo.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.core.config.CoreClientConfig;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.ModList;

/**
 * The cinematic-quality switch, in plain terms:
 *
 * <ul>
 * <li><b>LOW</b> — the legacy path.</li>
 * <li><b>MEDIUM</b> — spawns 30% fewer particles than HIGH.</li>
 * <li><b>HIGH</b> — adds bloom post-processing and soft particles.</li>
 * <li><b>ULTRA</b> — adds heat distortion, lens effects and deeper bloom.</li>
 * </ul>
 *
 * <p>The legacy path is also forced automatically whenever an Iris shader
 * pack is in use, regardless of the configured tier.
 */
public final class VfxSettings {
    private static final RandomSource RANDOM = RandomSource.create();

    public static CoreClientConfig.CinematicQuality tier() {
        // A loaded Iris shader pack overrides the configured tier, so every gate below reads LOW
        // while a pack is active.
        return shaderPackActive() ? CoreClientConfig.CinematicQuality.LOW
                : CoreClientConfig.CINEMATIC_QUALITY.get();
    }

    /** The LOW tier. */
    public static boolean legacy() {
        return tier() == CoreClientConfig.CinematicQuality.LOW;
    }

    // ---- cinematic-layer gates ----

    /** Post-processing is on at HIGH and ULTRA. */
    public static boolean post() {
        CoreClientConfig.CinematicQuality t = tier();
        return t == CoreClientConfig.CinematicQuality.ULTRA || t == CoreClientConfig.CinematicQuality.HIGH;
    }

    /** Heat distortion is ULTRA-only. */
    public static boolean distortion() {
        return tier() == CoreClientConfig.CinematicQuality.ULTRA;
    }

    /** Lens effects are ULTRA-only, like distortion. */
    public static boolean lensEffects() {
        return tier() == CoreClientConfig.CinematicQuality.ULTRA;
    }

    /** Soft particles run at the same tiers as post-processing. */
    public static boolean soft() {
        return post();
    }

    /** Bloom depth for the downsample chain; 0 = no bloom at this tier. */
    public static int bloomMips() {
        int m;
        switch (tier()) {
        case ULTRA -> m = 5;
        case HIGH -> m = 3;
        // LOW and MEDIUM both land here and get no bloom.
        default -> m = 0;
        }
        // the frame governor may shed bloom cost without changing the
        // tier: under load the chain is capped at three levels
        return underLoad ? Math.min(m, 3) : m;
    }

    // ---- adaptive load: a frame-time governor, not a quality setting -----

    private static float frameMs = 16f;
    private static boolean underLoad;
    private static long lastFrame;

    /**
     * Called once per client frame. Tracks a smoothed frame time and trips
     * {@link #underLoad} when the session is visibly struggling — the
     * cinematic layer then sheds its heaviest passes. Hysteresis keeps it
     * from flapping: it engages above 40 ms (25 fps) and only releases
     * below 28 ms. When not busy, or with adaptive load disabled, the
     * governor resets.
     */
    public static void frame(boolean busy) {
        long now = System.nanoTime();
        // The first call has no previous frame, so it assumes 16 ms. Each delta is capped at 250
        // ms so a single long stall cannot drag the average past both thresholds on its own.
        float ms = lastFrame == 0 ? 16f : Math.min(250f, (now - lastFrame) / 1_000_000f);
        lastFrame = now;
        // lastFrame is already updated, so the next busy frame measures only its own delta and not
        // the idle gap.
        if (!busy || !CoreClientConfig.ADAPTIVE_LOAD.get()) {
            frameMs = 16f;
            underLoad = false;
            return;
        }
        // This is an exponential average with weight 0.08. From 16 ms, one 50 ms frame moves it to
        // 16 + 34 * 0.08 = 18.72 ms, so it takes sustained slow frames to cross 40.
        frameMs += (ms - frameMs) * 0.08f;
        if (!underLoad && frameMs > 40f) underLoad = true;
        else if (underLoad && frameMs < 28f) underLoad = false;
    }

    public static boolean underLoad() {
        return underLoad;
    }

    // ---- comfort --------------------------------------------------------

    public static float bloomStrength() {
        return CoreClientConfig.BLOOM_STRENGTH.get().floatValue();
    }

    public static boolean reduceFlashing() {
        return CoreClientConfig.REDUCE_FLASHING.get();
    }

    /** The ceiling on any screen-wide flash. */
    public static float flashCap() {
        return reduceFlashing() ? 0.3f : 0.6f;
    }

    public static boolean hitFlashes() {
        return !reduceFlashing();
    }

    // ---- budgets ---------------------------------------------------------

    public static int maxParticles() {
        return CoreClientConfig.MAX_PARTICLES.get();
    }

    public static int maxRibbonPoints() {
        return CoreClientConfig.MAX_RIBBON_POINTS.get();
    }

    public static int maxMeshes() {
        return CoreClientConfig.MAX_MESHES.get();
    }

    /**
     * Scales spawn counts by vanilla's own particle setting plus the adaptive
     * governor. MEDIUM cuts a further 30%.
     */
    public static float spawnScale() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // The factors multiply. DECREASED at MEDIUM while under load gives 0.5 * 0.6 * 0.7 = 0.21.
        float s = status == ParticleStatus.DECREASED ? 0.5f
                : status == ParticleStatus.MINIMAL ? 0.2f : 1f;
        if (underLoad) s *= 0.6f;
        if (tier() == CoreClientConfig.CinematicQuality.MEDIUM) s *= 0.7f;
        return s;
    }

    /** A fractional particle count scaled and stochastically rounded. */
    public static int count(float nominal) {
        // Rounding is random, so the expected count equals the scaled value. For example, 3 * 0.5
        // = 1.5 yields 1 or 2 with even odds.
        float v = nominal * spawnScale();
        int whole = (int) v;
        return whole + (RANDOM.nextFloat() < (v - whole) ? 1 : 0);
    }

    public static RandomSource random() {
        return RANDOM;
    }

    // ---- shader pack detection -------------------------------------------
    // Reflection against Iris, polled every 40 calls. Unreadable API => treat
    // as no pack active.

    private static Method irisInstance;
    private static Method irisPackInUse;
    private static boolean irisChecked;
    private static boolean shaderPack;
    /**
     * This starts well above 40, so the very first call polls Iris immediately.
     */
    private static int shaderPackAge = 1000;

    public static boolean shaderPackActive() {
        if (!irisChecked) {
            // The flag is set before the lookup, so a missing or unreadable API is tried only once
            // per session.
            irisChecked = true;
            if (ModList.get() != null && ModList.get().isLoaded("iris")) {
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisInstance = api.getMethod("getInstance");
                    irisPackInUse = api.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError e) {
                    DravoZo.LOGGER.warn("Iris found but its API is not readable; cinematic effects stay on", e);
                }
            }
        }
        // Without a readable API, no pack is ever reported and the configured tier applies.
        if (irisPackInUse == null) return false;
        if (++shaderPackAge >= 40) {
            shaderPackAge = 0;
            try {
                // The cached answer can lag a pack toggle by up to 40 calls.
                shaderPack = (boolean) irisPackInUse.invoke(irisInstance.invoke(null));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // A failed query counts as no pack until the next poll.
                shaderPack = false;
            }
        }
        return shaderPack;
    }

    private VfxSettings() {
    }
}
