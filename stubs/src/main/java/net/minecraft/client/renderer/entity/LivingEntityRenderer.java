// Stand-in for Minecraft's LivingEntityRenderer: poses a living entity's model, draws it and then its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int light) {
        // No RenderLivingEvent is posted, unlike NeoForge's renderer.
        poseStack.pushPose();
        float bodyRot = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float headYaw = entity.yHeadRotO + (entity.yHeadRot - entity.yHeadRotO) * partialTick - bodyRot;
        float headPitch = entity.getViewXRot(partialTick);
        float age = entity.tickCount + partialTick;
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyRot)));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount are fixed at 0, so walking never animates the model, unlike
        // Minecraft.
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        model.setupAnim(entity, 0.0F, 0.0F, age, headYaw, headPitch);
        if (!entity.isInvisible()) {
            RenderType type = model.renderType(getTextureLocation(entity));
            model.renderToBuffer(poseStack, buffers.getBuffer(type), light, getOverlayCoords(entity, 0.0F), -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffers, light, entity, 0.0F, 0.0F, partialTick, age, headYaw, headPitch);
            }
        }
        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, buffers, light);
    }
}
