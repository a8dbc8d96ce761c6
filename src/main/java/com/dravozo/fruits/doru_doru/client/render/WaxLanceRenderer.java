package com.dravozo.fruits.doru_doru.client.render;

import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.entity.WaxLanceEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the wax lance in flight as its item, pointed along its motion and
 * carrying the shot's color, through the item pipeline.
 */
public class WaxLanceRenderer extends EntityRenderer<WaxLanceEntity> {
    /** Size of the item model in flight. */
    private static final float SCALE = 1.8f;

    public WaxLanceRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WaxLanceEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 v = e.getDeltaMovement();
        // Nearly still, the lance points along +Z instead of following a tiny, jittery motion.
        if (v.lengthSqr() < 1.0E-6) v = new Vec3(0, 0, 1);

        // Yaw of the motion. v = (1, 0, 0) gives 90, so the turn below is 0.
        float facing = (float) (Mth.atan2(v.x, v.z) * Mth.RAD_TO_DEG);
        // Pitch of the motion: 0 when level, 90 when straight up.
        float rise = (float) (Mth.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z)) * Mth.RAD_TO_DEG);

        pose.pushPose();
        // The item's length runs along X, the axis the shift below uses, so -90 lines it up with
        // the motion.
        pose.mulPose(Axis.YP.rotationDegrees(facing - 90));
        // Tilting about Z raises the tip when the lance climbs.
        pose.mulPose(Axis.ZP.rotationDegrees(rise));
        pose.scale(SCALE, SCALE, SCALE);
        // Shift the item back along its length
        pose.translate(-0.45, 0, 0);

        // A throwaway stack carrying this shot's color.
        ItemStack stack = new ItemStack(DoruItems.WAX_LANCE.get());
        // Rebuilt every frame; the color comes from the entity.
        stack.set(DoruItems.BOUND.get(), new com.dravozo.fruits.doru_doru.item.WaxTools.Bound(ItemStack.EMPTY, -1, e.color()));
        Minecraft.getInstance().getItemRenderer().renderStatic(
                stack, ItemDisplayContext.NONE,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, e.level(), e.getId());

        pose.popPose();
        // Called after popping, so the base drawing does not inherit the lance's rotation or
        // scale.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(WaxLanceEntity e) {
        return InventoryMenu.BLOCK_ATLAS; // item rendering, unused here
    }
}
