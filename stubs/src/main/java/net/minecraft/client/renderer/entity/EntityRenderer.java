// Stand-in for Minecraft's EntityRenderer: draws one kind of entity, with its name tag.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum test is made; Minecraft first checks entity.shouldRender (the distance
        // check) and the noCulling flag.
        AABB box = entity.getBoundingBox().inflate(0.5);
        return frustum.isVisible(box);
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int light) {
        if (shouldShowName(entity)) {
            renderNameTag(entity, entity.getDisplayName(), poseStack, buffers, light, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return !entity.isInvisible() && entity != Minecraft.getInstance().getCameraEntity()
                && (entity instanceof Player || entity == entityRenderDispatcher.crosshairPickEntity);
    }

    protected void renderNameTag(T entity, Component text, PoseStack poseStack, MultiBufferSource buffers, int light,
                                 float partialTick) {
        poseStack.pushPose();
        poseStack.translate(0.0F, entity.getBbHeight() + 0.5F, 0.0F);
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.scale(0.025F, -0.025F, 0.025F);
        float x = -font.width(text) / 2.0F;
        // Only the faint see-through pass is drawn, with no background; Minecraft also limits the
        // distance and draws a second, opaque pass.
        font.drawInBatch(text.getVisualOrderText(), x, 0, 0x20FFFFFF, false, poseStack.last().pose(), buffers,
                Font.DisplayMode.SEE_THROUGH, 0, light);
        poseStack.popPose();
    }
}
