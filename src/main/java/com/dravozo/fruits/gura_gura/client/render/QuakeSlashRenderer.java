package com.dravozo.fruits.gura_gura.client.render;

import com.dravozo.client.render.CrackGeometry;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.gura_gura.client.vfx.QuakeDraw;
import com.dravozo.fruits.gura_gura.client.vfx.SlashCinematic;
import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Vector3f;

/**
 * Renders the Quake slash as two layers of crack strokes in the entity's
 * orientation. Unless legacy VFX is enabled, it spawns a slash cinematic instead.
 */
public class QuakeSlashRenderer extends EntityRenderer<QuakeSlashEntity> {

    /** Per-entity crack shape, cached by entity id. */
    private static final Int2ObjectOpenHashMap<float[]> SHAPES = new Int2ObjectOpenHashMap<>();
    /**
     * Shared scratch state, reused on every call; render must not be reentered while it is in use.
     */
    private static final VfxContext CTX = new VfxContext();
    private static final Vector3f AX = new Vector3f(), AY = new Vector3f(), AZ = new Vector3f();

    public QuakeSlashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(QuakeSlashEntity e, Frustum frustum,
                                double camX, double camY, double camZ) {
        // 16384 = 128², so the slash is culled only beyond 128 blocks, whatever the frustum says.
        return e.distanceToSqr(camX, camY, camZ) < 16384.0;
    }

    @Override
    public void render(QuakeSlashEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Outside legacy mode this renderer draws nothing itself; it only makes sure a cinematic
        // exists.
        if (!VfxSettings.legacy()) {
            // The lookup stops a second cinematic from being spawned for the same entity on later
            // frames.
            if (SlashCinematic.of(entity) == null && Minecraft.getInstance().level != null) {
                VfxDirector.spawn(new SlashCinematic(Minecraft.getInstance().level, entity));
            }
            return;
        }
        // A crude cap: once over 64 entries the whole cache is dropped. Shapes regenerate the same
        // way because the seed comes only from the id.
        if (SHAPES.size() > 64) SHAPES.clear();
        // Multiplying as a long keeps large ids from overflowing the seed.
        float[] shape = SHAPES.computeIfAbsent(entity.getId(),
                id -> CrackGeometry.crescent(id * 7919L, 2.5f, 18));

        float t = entity.tickCount + partialTick;
        // The max(1, …) guard prevents division by zero when lifetime is 0.
        float life = t / Math.max(1, entity.lifetime());
        // Fades in over the first 1.5 ticks and out over the last 30% of lifetime.
        float alpha = Mth.clamp(t / 1.5f, 0f, 1f)
                * (life < 0.7f ? 1f : Math.max(0f, 1f - (life - 0.7f) / 0.3f));
        if (alpha <= 0.01f) return;

        // Zone radius derived from the entity's width.
        float baseR = entity.width() * 0.55f;

        pose.pushPose();
        // Orient the slash by the entity's interpolated yaw and pitch, plus its roll.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        pose.mulPose(Axis.ZP.rotation(entity.roll()));

        CTX.matrix = pose.last().pose();
        CTX.buffer = buffers.getBuffer(VfxRenderTypes.GLOW);
        CTX.time = t;

        // Example: width 2 gives baseR 1.1 and a plane at z ≈ -0.94.
        float plane = -baseR * 0.85f; // offset back along z from the entity origin

        // Layer 1: wider strokes at full alpha, depth axis along y.
        AX.set(baseR, 0f, 0f);
        AY.set(0f, 0f, baseR);
        AZ.set(0f, baseR, 0f);
        QuakeDraw.cracks(CTX, shape, 0f, 0f, plane, AX, AY, AZ,
                QuakeDraw.Orientation.PLANE, 1f, 0.09f, 0.42f, alpha);
        // Layer 2: thinner, slightly fainter strokes, depth axis along z.
        AZ.set(0f, 0f, baseR * 1f);
        QuakeDraw.cracks(CTX, shape, 0f, 0f, plane, AX, AY, AZ,
                QuakeDraw.Orientation.PLANE, 1f, 0.07f, 0.30f, alpha * 0.85f);

        pose.popPose();
        // Clears the buffer so the shared context keeps no reference after this frame.
        CTX.buffer = null;
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(QuakeSlashEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
