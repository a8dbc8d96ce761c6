package com.dravozo.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.VfxRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Owns and drives live {@link Cinematic}s and wires their rendering into vanilla's render
 * events.
 *
 * <ul>
 *   <li>{@link RenderLevelStageEvent.Stage#AFTER_PARTICLES} — effect and cinematic render;</li>
 *   <li>{@code RenderLevelStageEvent.Stage#AFTER_LEVEL} — deferred post;</li>
 *   <li>{@link RenderFrameEvent.Post} — per-frame settings update.</li>
 * </ul>
 *
 * <p>Completed cinematics call {@link Cinematic#finish()} and are swept once per tick after
 * the pass. The active list is capped: the oldest is evicted past {@link #MAX_CINEMATICS}.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class VfxDirector {

    /**
     * Past this count, adding a cinematic evicts the oldest one, which still gets removed().
     */
    private static final int MAX_CINEMATICS = 64;

    private static final Map<ResourceLocation, Factory> FACTORIES = new HashMap<>();
    private static final List<Cinematic> ACTIVE = new ArrayList<>();
    private static final VfxFrame FRAME = new VfxFrame();

    private VfxDirector() {
    }

    // ---- registry -----------------------------------------------------------------------

    public static void register(ResourceLocation effect, Factory factory) {
        // The first registration is kept and a second one for the same id throws.
        if (FACTORIES.putIfAbsent(effect, factory) != null) {
            throw new IllegalStateException("Duplicate cinematic effect " + effect);
        }
    }

    /** Spawn {@code effect} anchored to {@code anchor}; null if unregistered or no world. */
    @Nullable
    public static Cinematic play(ResourceLocation effect, VfxAnchor anchor, VfxParams params) {
        Factory factory = FACTORIES.get(effect);
        ClientLevel level = Minecraft.getInstance().level;
        if (factory == null || level == null) {
            // A missing factory is a developer error; no world is not.
            if (factory == null) DravoZo.LOGGER.warn("No cinematic registered for {}", effect);
            return null;
        }
        // A factory may return null to decline. Nothing is then tracked.
        Cinematic c = factory.create(level, anchor, params);
        if (c != null) {
            // Index 0 is always the oldest because new cinematics are only ever appended.
            if (ACTIVE.size() >= MAX_CINEMATICS) ACTIVE.remove(0).removed();
            ACTIVE.add(c);
        }
        return c;
    }

    /** Add an already-built cinematic to the director. Returns the instance. */
    public static <T extends Cinematic> T spawn(T cinematic) {
        // Without a world the instance is returned untracked, so it never ticks or renders.
        if (Minecraft.getInstance().level != null) {
            if (ACTIVE.size() >= MAX_CINEMATICS) ACTIVE.remove(0).removed();
            ACTIVE.add(cinematic);
        }
        return cinematic;
    }

    /** First active cinematic of {@code type} matching {@code pred}, or null. */
    @Nullable
    public static <T extends Cinematic> T find(Class<T> type, Predicate<T> pred) {
        for (Cinematic c : ACTIVE) {
            // Skips finished cinematics still waiting for the end-of-tick sweep.
            if (type.isInstance(c) && !c.isDone()) {
                T cast = type.cast(c);
                if (pred.test(cast)) return cast;
            }
        }
        return null;
    }

    public static boolean busy() {
        // Counts live particles too, so the render pass keeps running after the last cinematic
        // ends.
        return !ACTIVE.isEmpty() || VfxParticles.count() > 0;
    }

    // ---- lifecycle ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Defensive: a leave path that skipped its teardown must not leak state.
            if (!ACTIVE.isEmpty() || VfxParticles.count() > 0) clear();
            return;
        }
        // A paused menu or /tick freeze must not tick the effects. VfxClock.tick returns false
        // for those, for hitstop and for a fractional slow-mo gap tick.
        boolean running = !mc.isPaused() && mc.level.tickRateManager().runsNormally();
        // When the clock does not advance, none of the systems below tick, including the camera,
        // post and audio duck easing.
        if (!VfxClock.tick(running)) return;
        // Index loop: tick() may spawn new cinematics into ACTIVE.
        for (int i = 0; i < ACTIVE.size(); i++) {
            // The size is re-read on each iteration, so cinematics appended during the pass are
            // ticked in this same pass.
            Cinematic c = ACTIVE.get(i);
            if (!c.isDone()) {
                c.tick(mc.level);
                // Evictions during tick() only shift entries left, so step back to c's current
                // slot (or before index 0 if c itself was evicted).
                while (i >= 0 && (i >= ACTIVE.size() || ACTIVE.get(i) != c)) i--;
            }
        }
        // Swept only after the whole pass. Each finished cinematic gets removed() exactly once
        // here.
        ACTIVE.removeIf(c -> {
            if (c.isDone()) {
                c.removed();
                return true;
            }
            return false;
        });
        VfxParticles.tick(mc.level);
        CameraDirector.tick();
        VfxPost.tick();
        VfxAudio.tick();
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            Minecraft mc = Minecraft.getInstance();
            // Fresh frame clock before anything of this frame renders.
            VfxClock.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            // The frame clock is updated even when nothing renders, so partial never goes stale
            // between effects.
            if (mc.level == null || !busy() || VfxSettings.legacy()) return;
            Camera camera = event.getCamera();
            Vec3 cam = camera.getPosition();
            VfxFrame f = FRAME;
            f.camera = camera;
            f.camX = cam.x;
            f.camY = cam.y;
            f.camZ = cam.z;
            f.partial = VfxClock.partial();
            // The real partial tick, unaffected by hitstop or slow-mo, unlike f.partial.
            f.entityPartial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            f.time = VfxClock.time();
            f.left.set(camera.getLeftVector());
            f.up.set(camera.getUpVector());
            f.look.set(camera.getLookVector());
            VfxRenderer.render(f, event.getModelViewMatrix(), event.getProjectionMatrix(), VfxDirector::renderCinematics);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && Minecraft.getInstance().level != null
                && !VfxSettings.legacy()) {
            // Deferred composites run after the level is rendered.
            VfxPost.apply(event.getModelViewMatrix(), event.getProjectionMatrix());
        }
    }

    /** Renders every live cinematic within its cull distance of the camera. */
    private static void renderCinematics(VfxFrame f) {
        for (Cinematic c : ACTIVE) {
            if (c.isDone()) continue;
            double dx = c.x() - f.camX, dy = c.y() - f.camY, dz = c.z() - f.camZ;
            double cull = c.cullDistance();
            // Squared comparison, so no square root is taken per cinematic.
            if (dx * dx + dy * dy + dz * dz <= cull * cull) c.render(f);
        }
    }

    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post event) {
        VfxSettings.frame(busy() && Minecraft.getInstance().level != null);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        // Every cinematic still listed gets removed() before the list is dropped.
        for (Cinematic c : ACTIVE) c.removed();
        ACTIVE.clear();
        VfxParticles.clear();
        Ribbon.resetBudget();
        CameraDirector.reset();
        VfxPost.reset();
        VfxAudio.reset();
        // Clock reset comes last, after every system that might read it has been cleared.
        VfxClock.reset();
    }

    /** Builds a live cinematic for an effect; null skips it. */
    @FunctionalInterface
    public interface Factory {
        @Nullable
        Cinematic create(ClientLevel level, VfxAnchor anchor, VfxParams params);
    }
}
