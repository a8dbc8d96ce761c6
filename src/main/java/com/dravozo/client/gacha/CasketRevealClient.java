/*
 * Tracks the casket reveal cinematics running on the client and draws their models. handle finds
 * the opener entity and spawns a cinematic, whose constructor registers itself through add, and
 * whose removed hook calls remove. On the after-entities render stage, each registered cinematic
 * that is not done draws its casket and fruit into the shared buffer source, which is then
 * flushed.
 */
package com.dravozo.client.gacha;

import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.core.gacha.CasketRevealPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** The client half of the casket unboxing ceremony: a {@link CasketRevealCinematic} per reveal. */
public final class CasketRevealClient {

    /**
     * Filled in spawn order, which is also the order the models are drawn in.
     */
    private static final List<CasketRevealCinematic> ACTIVE = new ArrayList<>();

    public static void handle(CasketRevealPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity opener = level == null ? null : level.getEntity(payload.entityId());
        // A reveal is dropped silently when no level is loaded or the opener is not known to this
        // client.
        if (opener == null) return;
        VfxDirector.spawn(new CasketRevealCinematic(level, opener, payload));
    }

    static void add(CasketRevealCinematic c) {
        ACTIVE.add(c);
    }

    static void remove(CasketRevealCinematic c) {
        ACTIVE.remove(c);
    }

    /**
     * Draw the casket and the fruit of every running reveal through the world's model
     * renderers, after the world's own entities.
     */
    static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        for (CasketRevealCinematic c : ACTIVE) {
            // Cinematics that have finished but are not yet removed are skipped.
            if (!c.isDone()) c.renderModels(pose, buffers, camera);
        }
        // Flushes every model queued above so they draw in this stage.
        buffers.endBatch();
    }

    static void clear() {
        ACTIVE.clear();
    }

    private CasketRevealClient() {
    }
}
