/*
 * Wraps each first-person arm-and-item draw in an extra pose so the animation controller can
 * transform it. It also draws the empty off-hand arm when an animation asks for both arms, and
 * lets the haki coat renderer take over held-item drawing. The push at HEAD and the pop at RETURN
 * of renderArmWithItem must stay paired, so each draw leaves the pose stack as deep as it found
 * it.
 */
package com.dravozo.mixin.client;

import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.haki.HakiCoatRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * Mixin binds calls to the real vanilla arm draw, so this body only runs if that binding does
     * not happen.
     */
    @Shadow
    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                 float equippedProgress, float swingProgress, HumanoidArm side) {
        throw new AssertionError("mixin shadow");
    }

    /**
     * Pushes a pose around the whole {@code renderArmWithItem} call and applies the first-person
     * animation to it; popped again in {@link #dravozo$popArm}.
     */
    @Inject(method = "renderArmWithItem", at = @At("HEAD"))
    private void dravozo$pushArm(AbstractClientPlayer player, float partialTicks, float pitch,
                                     InteractionHand hand, float swingProgress, ItemStack stack,
                                     float equippedProgress, PoseStack poseStack, MultiBufferSource buffer,
                                     int combinedLight, CallbackInfo ci) {
        // The main hand maps to the player's main arm and the off hand to its opposite; for
        // example, a left-handed player's off hand is the right arm.
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        // Pushed here so the animation transform applies to everything renderArmWithItem draws and
        // is undone by the pop in dravozo$popArm.
        poseStack.pushPose();
        // Runs before vanilla's own arm and item transforms, so those are applied on top of the
        // animation's.
        AnimationController.applyFirstPerson(poseStack, player, arm, partialTicks);
        // Animations that want both arms get the empty off-hand arm drawn as well
        if (hand == InteractionHand.OFF_HAND && stack.isEmpty()
                && !player.isInvisible() && !player.isScoping()
                && AnimationController.wantsBothArmsFirstPerson(player, partialTicks)) {
            // A separate push and pop keeps transforms made during this extra arm draw out of the
            // pose that vanilla then uses for the hand.
            poseStack.pushPose();
            // The arm is drawn with vanilla's equip and swing progress, so it moves like the
            // normal off-hand arm would.
            renderPlayerArm(poseStack, buffer, combinedLight, equippedProgress, swingProgress, arm);
            poseStack.popPose();
        }
    }

    /** Lets the haki coat renderer replace the held item draw. */
    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void dravozo$hakiItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                      boolean leftHand, PoseStack poseStack, MultiBufferSource buffer,
                                      int combinedLight, CallbackInfo ci) {
        // A true result means the haki renderer drew the item itself, so cancelling skips the
        // vanilla draw; false leaves the vanilla draw to run.
        if (HakiCoatRenderer.item(entity, stack, context, leftHand, poseStack, buffer, combinedLight)) {
            ci.cancel();
        }
    }

    /**
     * Without this pop, each arm draw would leave one extra entry on the pose stack.
     */
    @Inject(method = "renderArmWithItem", at = @At("RETURN"))
    private void dravozo$popArm(AbstractClientPlayer player, float partialTicks, float pitch,
                                    InteractionHand hand, float swingProgress, ItemStack stack,
                                    float equippedProgress, PoseStack poseStack, MultiBufferSource buffer,
                                    int combinedLight, CallbackInfo ci) {
        // Matches the push at HEAD on every return path
        poseStack.popPose();
    }
}
