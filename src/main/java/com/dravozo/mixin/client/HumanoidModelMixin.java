package com.dravozo.mixin.client;

import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.animation.RenderFlags;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses a player's third-person body with its animation clips and the pose layers. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * After the base pose and before PlayerModel copies it to the sleeves, pants and jacket. The
     * first-person arm's setupAnim is skipped, since it runs at age 0.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void dravozo$animate(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!RenderFlags.renderingFirstPersonArm && entity instanceof AbstractClientPlayer player) {
            AnimationController.applyToModel((HumanoidModel<?>) (Object) this, player, ageInTicks);
        }
    }
}
