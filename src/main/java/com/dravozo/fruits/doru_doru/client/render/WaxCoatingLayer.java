package com.dravozo.fruits.doru_doru.client.render;

import com.dravozo.DravoZo;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws an entity's Wax Coating as a second texture over its model, one
 * texture per stack count, and a larger shell while it is encased.
 */
public class WaxCoatingLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation[] COATS;
    static {
        // coating_1 to coating_10; a count of n uses COATS[n - 1].
        COATS = new ResourceLocation[10];
        for (int i = 0; i < COATS.length; i++) {
            COATS[i] = DravoZo.id("textures/entity/doru_doru/coating_" + (i + 1) + ".png");
        }
    }

    /** The coating texture this entity should wear, or {@code null} for none. */
    @Nullable
    private static ResourceLocation coat(LivingEntity e) {
        // Invisible entities show no coat, nor do entities without coating data.
        if (e.isInvisible() || !e.hasData(WaxCoating.TYPE)) return null;
        WaxCoating.Data data = WaxCoating.get(e);
        // An encased entity shows the full coat.
        int stacks = data.encased(e.level().getGameTime())
                ? 10
                : Math.min(10, data.stacks());
        return stacks <= 0 ? null : COATS[stacks - 1];
    }

    /**
     * The same coating for bodies drawn as geo models: the texture is drawn
     * over the already posed model.
     */
    public static void geo(LivingEntity e, GeoRenderer geo, GeoPose pose,
                           MultiBufferSource bufferSource, int packedLight, int overlayCoords) {
        ResourceLocation tex = coat(e);
        if (tex != null) {
            geo.render(bufferSource.getBuffer(RenderType.entityCutoutNoCull(tex)),
                    pose, packedLight, overlayCoords, -1);
        }
    }

    public WaxCoatingLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight, T e,
                       float limbSwing, float limbSwingAmount, float partial, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        ResourceLocation tex = coat(e);
        if (tex == null) return;

        // Same overlay the body gets, so the coat takes the hurt flash with it.
        int overlay = LivingEntityRenderer.getOverlayCoords(e, 0.0f);
        getParentModel().renderToBuffer(pose,
                bufferSource.getBuffer(RenderType.entityCutoutNoCull(tex)),
                packedLight, overlay, -1);

        // Encased, the coat is drawn again slightly larger, as a shell around the body.
        if (WaxCoating.get(e).encased(e.level().getGameTime())) {
            pose.pushPose();
            // Scales about a point 0.75 up rather than the origin, so the shell grows evenly
            // around the body: 8% wider, 5% taller.
            pose.translate(0, 0.75f, 0);
            pose.scale(1.08f, 1.05f, 1.08f);
            pose.translate(0, -0.75f, 0);
            getParentModel().renderToBuffer(pose,
                    bufferSource.getBuffer(RenderType.entityCutoutNoCull(tex)),
                    packedLight, overlay, -1);
            pose.popPose();
        }
    }
}
