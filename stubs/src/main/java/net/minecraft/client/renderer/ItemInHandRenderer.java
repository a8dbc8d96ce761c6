// Stand-in for Minecraft's ItemInHandRenderer: the first-person arms and held items.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
                              ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        itemRenderer.renderStatic(entity, stack, context, leftHand, poseStack, buffers, entity.level(), light,
                OverlayTexture.NO_OVERLAY, entity.getId() + context.ordinal());
    }

    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                     LocalPlayer player, int light) {
        float pitch = player.getViewXRot(partialTick);
        float swing = player.getAttackAnim(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // Equip progress is always 0 here, so held items never dip when switched; Minecraft
            // eases each hand's height between ticks.
            renderArmWithItem(player, partialTick, pitch, hand, hand == player.swingingArm ? swing : 0.0F, stack,
                    0.0F, poseStack, buffers, light);
        }
        buffers.endBatch();
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
                                   float swingProgress, ItemStack stack, float equippedProgress, PoseStack poseStack,
                                   MultiBufferSource buffers, int light) {
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        if (stack.isEmpty()) {
            if (main && !player.isInvisible()) {
                renderPlayerArm(poseStack, buffers, light, equippedProgress, swingProgress, arm);
            }
        } else {
            boolean right = arm == HumanoidArm.RIGHT;
            // Only a fixed offset is applied here; Minecraft also moves the item with the swing,
            // the view pitch and use animations, and handles maps and crossbows on their own.
            poseStack.translate((right ? 1 : -1) * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
            renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !right, poseStack, buffers, light);
        }
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int light, float equippedProgress,
                                 float swingProgress, HumanoidArm side) {
        boolean right = side != HumanoidArm.LEFT;
        float sign = right ? 1.0F : -1.0F;
        // swingProgress goes unused, so the bare arm does not swing, unlike in Minecraft.
        poseStack.translate(sign * 0.64F, -0.6F + equippedProgress * -0.6F, -0.72F);
        AbstractClientPlayer player = minecraft.player;
        PlayerRenderer renderer = (PlayerRenderer) entityRenderDispatcher.getRenderer(player);
        if (right) {
            renderer.renderRightHand(poseStack, buffers, light, player);
        } else {
            renderer.renderLeftHand(poseStack, buffers, light, player);
        }
    }
}
