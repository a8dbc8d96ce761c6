package com.dravozo.client.render;

import com.dravozo.core.world.DebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Draws a flying chunk of debris as its block, tumbling about X and Z at the entity's own spin
 * (degrees per tick) around the middle of its box.
 */
public class DebrisRenderer extends EntityRenderer<DebrisEntity> {

    /** The block is drawn at the hitbox's 0.98 so it never pokes out of it. */
    private static final float SCALE = 0.98F;

    public DebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(DebrisEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = e.tickCount + partial;
        pose.pushPose();
        pose.translate(0.0, SCALE * 0.5, 0.0);
        pose.mulPose(Axis.XP.rotationDegrees(t * e.spinX));
        pose.mulPose(Axis.ZP.rotationDegrees(t * e.spinZ));
        pose.scale(SCALE, SCALE, SCALE);
        // The block model spans 0..1, so it is centred on the pivot first.
        pose.translate(-0.5, -0.5, -0.5);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                e.getBlockState(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(DebrisEntity e) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
