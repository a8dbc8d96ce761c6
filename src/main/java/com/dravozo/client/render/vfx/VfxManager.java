package com.dravozo.client.render.vfx;

import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.VfxRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side registry of live {@link VfxEffect}s plus the single render funnel that draws them: one
 * client tick advances the whole registry, and the after-particles render stage draws it.
 *
 * <ul>
 *   <li>Buffers are opened once per frame per pass --
 *       {@link VfxRenderTypes#SHELL}, then {@link VfxRenderTypes#GLOW} -- and all effects render into
 *       them, with one {@code endBatch} per pass.</li>
 *   <li>Textured geometry is drawn last via the same {@link MultiBufferSource.BufferSource}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class VfxManager {

    /** Cap on live effects; the oldest is dropped past this. */
    private static final int MAX_EFFECTS = 160;

    /**
     * Kept in insertion order, so index 0 is the oldest effect.
     */
    private static final List<VfxEffect> EFFECTS = new ArrayList<>();
    private static final VfxContext CONTEXT = new VfxContext();

    private VfxManager() {
    }

    // ---------------------------------------------------------------- registry

    public static <T extends VfxEffect> T add(T effect) {
        if (EFFECTS.size() >= MAX_EFFECTS) {
            // Evicts the oldest effect even if it is still running, and calls removed() on it.
            EFFECTS.remove(0).removed();
        }
        EFFECTS.add(effect);
        return effect;
    }

    /**
     * The first live (not finished) effect of {@code type} matching {@code filter}, or null. Lets callers
     * drive a long-lived effect in place instead of spawning a replacement. Client-thread only.
     */
    @Nullable
    public static <T extends VfxEffect> T find(Class<T> type, Predicate<T> filter) {
        // Returns the first match in insertion order, which is the oldest.
        for (VfxEffect effect : EFFECTS) {
            if (type.isInstance(effect) && !effect.isDone()) {
                T t = type.cast(effect);
                if (filter.test(t)) {
                    return t;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, every effect is dropped and removed() is called on each.
            clear();
            return;
        }
        if (mc.isPaused()) {
            // While paused, nothing ages and nothing is pruned.
            return;
        }

        // Iterate by index so effects added during ticking don't break the loop.
        for (int i = 0; i < EFFECTS.size(); i++) {
            VfxEffect effect = EFFECTS.get(i);
            // Effects added during this loop are ticked in the same pass, since the size is
            // re-read on every step.
            if (!effect.isDone()) {
                effect.tick(mc.level);
                // Evictions during tick() only shift entries left, so step back to the effect's
                // current slot (or before index 0 if it was evicted itself).
                while (i >= 0 && (i >= EFFECTS.size() || EFFECTS.get(i) != effect)) {
                    i--;
                }
            }
        }
        // Pruning happens after the loop. An effect that finished this tick is removed here and
        // gets removed() exactly once.
        EFFECTS.removeIf(effect -> {
            if (effect.isDone()) {
                effect.removed();
                return true;
            }
            return false;
        });

        CameraEffects.tick();
    }

    // --------------------------------------------------------------- rendering

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires for every stage; effects draw only after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        VfxContext ctx = CONTEXT;
        // All effects share this one context, and its fields are overwritten every frame.
        ctx.matrix = poseStack.last().pose();
        ctx.camera = camera;
        ctx.camX = cam.x;
        ctx.camY = cam.y;
        ctx.camZ = cam.z;
        ctx.partialTick = partial;
        ctx.time = mc.level.getGameTime() + partial;
        ctx.camLeft.set(camera.getLeftVector());
        ctx.camUp.set(camera.getUpVector());
        ctx.camLook.set(camera.getLookVector());

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Pass 1: shells. Ended explicitly so layering with the glow pass is deterministic.
        ctx.buffer = buffers.getBuffer(VfxRenderTypes.SHELL);
        for (VfxEffect effect : EFFECTS) {
            if (visible(effect, cam)) {
                effect.renderShell(ctx);
            }
        }
        // Ending the shell batch before opening the glow buffer makes every shell draw before any
        // glow.
        buffers.endBatch(VfxRenderTypes.SHELL);

        // Pass 2: glow.
        ctx.buffer = buffers.getBuffer(VfxRenderTypes.GLOW);
        for (VfxEffect effect : EFFECTS) {
            if (visible(effect, cam)) {
                effect.renderGlow(ctx);
            }
        }
        buffers.endBatch(VfxRenderTypes.GLOW);

        // Pass 3: textured geometry, drawn through the buffer source in the context.
        ctx.buffer = null;
        // buffer was cleared just above so no effect writes into the already ended glow batch.
        ctx.buffers = buffers;
        for (VfxEffect effect : EFFECTS) {
            if (visible(effect, cam)) {
                effect.renderTextured(ctx);
            }
        }
        // Flushes every batch the textured effects pulled from the source.
        buffers.endBatch();
        // buffers is set only during the textured pass.
        ctx.buffers = null;
    }

    private static boolean visible(VfxEffect effect, Vec3 cam) {
        // Effects finished since the last prune are not drawn.
        if (effect.isDone()) {
            return false;
        }
        double dx = effect.x() - cam.x;
        double dy = effect.y() - cam.y;
        double dz = effect.z() - cam.z;
        double cull = effect.cullDistance();
        // Comparing squared distances avoids a square root.
        return dx * dx + dy * dy + dz * dz <= cull * cull;
    }

    // ----------------------------------------------------------------- teardown

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Logging out drops all effects and resets the camera effects.
        CameraEffects.reset();
    }

    private static void clear() {
        for (VfxEffect effect : EFFECTS) {
            effect.removed();
        }
        EFFECTS.clear();
    }
}
