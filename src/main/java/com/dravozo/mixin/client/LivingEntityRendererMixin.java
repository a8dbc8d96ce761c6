package com.dravozo.mixin.client;

import com.dravozo.client.logia.LogiaBodyShader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws a partly transformed logia body with the logia body shader. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    /** The body's shader render type for the render in progress, or null to keep the usual one. */
    @Unique
    private RenderType dravozo$logiaType;

    /** Once the model is posed, the shader takes its limbs from it in model space. */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
    private void dravozo$logiaPose(LivingEntity entity, float yaw, float partialTick, PoseStack pose,
                                   MultiBufferSource buffers, int light, CallbackInfo ci) {
        dravozo$logiaType = null;
        if (entity instanceof AbstractClientPlayer player
                && ((LivingEntityRenderer<?, ?>) (Object) this).getModel() instanceof PlayerModel<?> model
                && (dravozo$logiaType = LogiaBodyShader.type(player)) != null) {
            LogiaBodyShader.pose(player, model, pose);
        }
    }

    /** Ordinal 0 is the body draw's buffer; the layers take theirs in their own render. */
    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private RenderType dravozo$logiaBody(RenderType type) {
        return dravozo$logiaType != null ? dravozo$logiaType : type;
    }
}
