/*
 * Renders the two Bomu projectiles. The booger bomb is one camera-facing textured quad, centred on
 * its bounding box, that squashes and stretches while the entity reports being stuck. The bomb
 * bullet's renderer draws nothing of its own.
 */
package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.DravoZo;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.dravozo.fruits.bomu_bomu.entity.BoogerBomb;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Bomu entity rendering. The booger bomb is drawn as a billboarded sprite that
 * wobbles while stuck; the bomb bullet draws nothing.
 */
final class BomuRenderers {
    private static final ResourceLocation BOOGER =
            DravoZo.id("textures/entity/bomu_bomu/booger.png");

    private BomuRenderers() {}

    /** Billboarded booger sprite, steady in flight, wobbling once stuck. */
    static final class Booger extends EntityRenderer<BoogerBomb> {
        Booger(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(BoogerBomb entity, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            pose.pushPose();
            // Lifts the origin to half the box height so the -0.5..0.5 quad is centred on the
            // entity.
            pose.translate(0.0, entity.getBbHeight() * 0.5, 0.0);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            float t = entity.tickCount + partial;
            // While stuck, the factor swings between 0.88 and 1.12. Scaling x by it and y by its
            // inverse keeps the sprite's area near constant: at 1.12 it is 0.4032 wide and about
            // 0.321 tall.
            float wobble = entity.stuck() ? 1f + 0.12f * Mth.sin(t * 1.7f) : 1f;
            float s = 0.36f;
            pose.scale(s * wobble, s / wobble, s);
            final VertexConsumer vc =
                    buffers.getBuffer(RenderType.entityTranslucent(BOOGER));
            final PoseStack.Pose last = pose.last();
            // Block light is raised to at least 6, and sky light is kept.
            final int lit = LightTexture.pack(
                    Math.max(LightTexture.block(light), 6), LightTexture.sky(light));
            // V runs top-down, so the texture's top row lands on the quad's top edge.
            v(vc, last, -0.5f, -0.5f, 0f, 1f, lit);
            v(vc, last, 0.5f, -0.5f, 1f, 1f, lit);
            v(vc, last, 0.5f, 0.5f, 1f, 0f, lit);
            v(vc, last, -0.5f, 0.5f, 0f, 0f, lit);
            pose.popPose();
            // Runs after popPose, so the base renderer sees the untransformed pose.
            super.render(entity, yaw, partial, pose, buffers, light);
        }

        private static void v(VertexConsumer vc, PoseStack.Pose pose, float x, float y,
                              float u, float vv, int light) {
            // The normal goes through the pose, so it follows the billboard rotation.
            vc.addVertex(pose, x, y, 0f).setColor(255, 255, 255, 255).setUv(u, vv)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(pose, 0f, 1f, 0f);
        }

        @Override
        public ResourceLocation getTextureLocation(BoogerBomb entity) {
            return BOOGER;
        }
    }

    /** The bomb bullet: draws nothing. */
    static final class Bullet extends EntityRenderer<BombBullet> {
        Bullet(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(BombBullet entity, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
        }

        @Override
        public ResourceLocation getTextureLocation(BombBullet entity) {
            // Satisfies the abstract method, although render never draws with this texture.
            return BOOGER;
        }
    }
}
