package com.dravozo.fruits.gura_gura.client.render;

import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.gura_gura.client.vfx.WaveCinematic;
import com.dravozo.fruits.gura_gura.entity.QuakeWaveEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renders the tidal-wave sheet: a tessellated front face with a vertical
 * colour gradient (deep blue base to pale crest), a darker back face, a
 * rippling column profile, and a foam strip along the curling lip. Textured
 * with the water-still sprite.
 */
public class QuakeWaveRenderer extends EntityRenderer<QuakeWaveEntity> {

    private static final ResourceLocation WATER_STILL =
            ResourceLocation.withDefaultNamespace("block/water_still");

    private static final int COLUMNS = 20;     // cross-slope resolution
    private static final int FRONT_ROWS = 10;  // vertical tessellation of the front face
    private static final int BACK_ROWS = 6;
    private static final float BACK_SLOPE = 1.6f; // back lip trails behind the crest

    public QuakeWaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(QuakeWaveEntity e, Frustum frustum, double camX, double camY, double camZ) {
        if (!VfxSettings.legacy()) {
            // With the cinematic active, cull by range only.
            return e.isWater() && e.distanceToSqr(camX, camY, camZ) < 25600.0;
        }
        return e.isWater() && frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(QuakeWaveEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (!VfxSettings.legacy()) {
            WaveCinematic.ensure(entity);
            return;
        }
        float env = entity.envelope(partialTick);
        if (!entity.isWater() || env <= 0.01f) return;

        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(WATER_STILL);

        float time = entity.tickCount + partialTick;
        float hw = entity.width();
        // Height scales with the envelope; envelopes of 0.01 or less are skipped above.
        float h = entity.height() * env;
        // The block and sky halves are raised separately, so neither half of the result is below
        // 0xB0 (level 11).
        int full = Math.max(light & 0xFFFF, 0xB0) | (Math.max(light >>> 16, 0xB0) << 16);

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(VfxRenderTypes.WATER);

        // Per frame this makes 20 × (10 + 6 + 1) = 340 quads, or 1360 vertices.
        for (int i = 0; i < COLUMNS; i++) {
            float s0 = i / (float) COLUMNS;
            float s1 = (i + 1) / (float) COLUMNS;

            // Front face — gradient quads, each mapping the full sprite.
            for (int j = 0; j < FRONT_ROWS; j++) {
                float vA = j / (float) FRONT_ROWS;
                float vB = (j + 1) / (float) FRONT_ROWS;
                // Vertices go s0/vA, s1/vA, s1/vB, s0/vB; v = 1 at the lower edge maps the sprite
                // upright.
                front(vc, m, sprite, s0, vA, 0f, 1f, hw, h, time, full);
                front(vc, m, sprite, s1, vA, 1f, 1f, hw, h, time, full);
                front(vc, m, sprite, s1, vB, 1f, 0f, hw, h, time, full);
                front(vc, m, sprite, s0, vB, 0f, 0f, hw, h, time, full);
            }
            // Back face behind the crest, darker further back.
            for (int j = 0; j < BACK_ROWS; j++) {
                float bA = j / (float) BACK_ROWS;
                float bB = (j + 1) / (float) BACK_ROWS;
                // On the back face the v mapping is reversed relative to the front, with v = 0 at
                // the crest edge.
                back(vc, m, sprite, s0, bA, 0f, 0f, hw, h, time, full);
                back(vc, m, sprite, s1, bA, 1f, 0f, hw, h, time, full);
                back(vc, m, sprite, s1, bB, 1f, 1f, hw, h, time, full);
                back(vc, m, sprite, s0, bB, 0f, 1f, hw, h, time, full);
            }
            // The breaking lip: a bright foam strip along the curl.
            foam(vc, m, sprite, s0, s1, hw, h, time, full);
        }
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    /** Crest height at a cross-slope position: full in the middle, dropping toward the edges, with a ripple. */
    private static float columnHeight(float s, float h, float time) {
        float across = s * 2f - 1f;
        float a2 = across * across;
        // across⁶ keeps the middle near full height; at the edges (across = ±1) the height drops
        // to 0.15.
        float shape = 1f - 0.85f * a2 * a2 * a2; // flat body, falling off at the edges
        // The ripple scales the height by between 0.91 and 1.09.
        float wiggle = 1f + 0.06f * Mth.sin(time * 0.31f + s * 11f)
                + 0.03f * Mth.sin(time * 0.57f + s * 23f);
        return h * shape * wiggle;
    }

    /** Front-face depth: leans forward toward the crest and overhangs past it. */
    private static float frontZ(float h, float columnHeight) {
        // Here h is the normalized height 0–1 up the face. At h = 1 the depth is 0.45·col +
        // 0.25^1.5·1.6·col = 0.65·col.
        float lean = (float) Math.pow(h, 2.4) * columnHeight * 0.45f;
        // Extra overhang past h = 0.75 so the crest curls forward.
        float curl = h > 0.75f ? (float) Math.pow(h - 0.75f, 1.5) * columnHeight * 1.6f : 0f;
        return lean + curl;
    }

    private static void front(VertexConsumer vc, Matrix4f m, TextureAtlasSprite sprite,
                              float s, float h, float su, float sv, float hw, float h0,
                              float time, int light) {
        float col = columnHeight(s, h0, time);
        // x spans from -width/2 to +width/2 as s goes from 0 to 1.
        float x = (s * 2f - 1f) * hw * 0.5f;
        // Above h = 0.9 the top of the wall drops back down under the curl.
        float y = h * col - (h > 0.9f ? (h - 0.9f) * col * 0.6f : 0f);
        float z = frontZ(h, col);
        // The lip rolls from body blue into foam white-cyan as it nears the crest.
        float lip = Mth.clamp((h - 0.86f) / 0.14f, 0f, 1f);
        int r = (int) Mth.lerp(lip, Mth.lerp(h, 22f, 64f), 236f);
        int g = (int) Mth.lerp(lip, Mth.lerp(h, 74f, 150f), 246f);
        int b = (int) Mth.lerp(lip, Mth.lerp(h, 176f, 238f), 255f);
        int a = (int) Mth.lerp(h, 222f, 242f); // more opaque toward the top
        vc.addVertex(m, x, y, z)
                .setColor(r, g, b, a)
                .setUv(sprite.getU(su), sprite.getV(sv))
                .setLight(light)
                .setNormal(0f, 0.6f, 0.8f);
    }

    private static void back(VertexConsumer vc, Matrix4f m, TextureAtlasSprite sprite,
                             float s, float b, float su, float sv, float hw, float h0,
                             float time, int light) {
        float col = columnHeight(s, h0, time);
        float x = (s * 2f - 1f) * hw * 0.5f;
        // Back of the sheet: the trailing surface behind the front crest.
        float crestZ = frontZ(0.8f, col);
        // Smoothstep on b: the height falls from 0.82·col at the crest to 0 at the trailing edge.
        float y = col * 0.82f * (1f - b * b * (3f - 2f * b));
        // At b = 1 the back edge is about 1.32·col behind the origin.
        float z = crestZ - b * col * BACK_SLOPE;
        // Lighter near the crest, darker further back.
        int r = (int) Mth.lerp(b, 52f, 20f);
        int g = (int) Mth.lerp(b, 120f, 66f);
        int bl = (int) Mth.lerp(b, 222f, 168f);
        vc.addVertex(m, x, y, z)
                .setColor(r, g, bl, 232)
                .setUv(sprite.getU(su), sprite.getV(sv))
                .setLight(light)
                .setNormal(0f, 0.8f, -0.6f);
    }

    /** The breaking lip: one foam quad per column, from under the curl up to
     *  a spray edge that wobbles with time. */
    private static void foam(VertexConsumer vc, Matrix4f m, TextureAtlasSprite sprite,
                             float s0, float s1, float hw, float h0, float time, int light) {
        float c0 = columnHeight(s0, h0, time);
        float c1 = columnHeight(s1, h0, time);
        float x0 = (s0 * 2f - 1f) * hw * 0.5f;
        float x1 = (s1 * 2f - 1f) * hw * 0.5f;

        // Spray edge sits a touch above the lip.
        float top0 = c0 * 0.86f + 0.25f + 0.1f * Mth.sin(time * 0.9f + s0 * 31f);
        float top1 = c1 * 0.86f + 0.25f + 0.1f * Mth.sin(time * 0.9f + s1 * 31f);
        // Anchored at h = 0.82, near where the front face begins to curl.
        float z0 = frontZ(0.82f, c0);
        float z1 = frontZ(0.82f, c1);

        // Lip curl underside (foam), hanging just under the overhang:
        vc.addVertex(m, x0, c0 * 0.8f, z0 - 0.4f).setColor(240, 248, 255, 235)
                .setUv(sprite.getU(0f), sprite.getV(1f)).setLight(light).setNormal(0f, 1f, 0f);
        vc.addVertex(m, x1, c1 * 0.8f, z1 - 0.4f).setColor(240, 248, 255, 235)
                .setUv(sprite.getU(1f), sprite.getV(1f)).setLight(light).setNormal(0f, 1f, 0f);
        // Spray edge: higher, slightly forward and fainter.
        vc.addVertex(m, x1, top1, z1 + 0.2f).setColor(255, 255, 255, 200)
                .setUv(sprite.getU(1f), sprite.getV(0f)).setLight(light).setNormal(0f, 1f, 0f);
        vc.addVertex(m, x0, top0, z0 + 0.2f).setColor(255, 255, 255, 200)
                .setUv(sprite.getU(0f), sprite.getV(0f)).setLight(light).setNormal(0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(QuakeWaveEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
