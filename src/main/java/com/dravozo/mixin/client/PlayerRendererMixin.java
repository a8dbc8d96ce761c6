/*
 * Lets mod renderers replace a player's skin and the way first-person arms are drawn. The texture
 * lookup first asks for a logia masked skin and then for a skin override. Each renderHand call
 * records the player, buffers, pose and arm in instance fields at HEAD. The two ModelPart.render
 * calls read those fields to choose a vertex consumer: the shader arm, then the logia mask, then a
 * translucent overridden skin, then vanilla's. At RETURN the haki coat and arm overlays are drawn
 * and the fields are cleared, so they are only meaningful within one renderHand call.
 */
package com.dravozo.mixin.client;

import com.dravozo.client.animation.RenderFlags;
import com.dravozo.client.haki.HakiCoatRenderer;
import com.dravozo.client.logia.LogiaBodyRenderer;
import com.dravozo.client.logia.LogiaBodyShader;
import com.dravozo.client.render.ArmOverlays;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.client.render.SkinOverrides;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Player skin and first-person arm overrides: masked or overridden skins, form arms, and the
 * consumers used for the arm and sleeve draws in {@code renderHand}.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererMixin {

    /**
     * The masked logia skin takes priority over the override skin; when both are null, the vanilla
     * texture lookup runs unchanged.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true)
    private void dravozo$logiaSkin(AbstractClientPlayer player,
                                       CallbackInfoReturnable<ResourceLocation> cir) {
        ResourceLocation skin = LogiaBodyRenderer.maskedSkin(player);
        if (skin == null) {
            skin = SkinOverrides.skin(player);
        }
        if (skin != null) cir.setReturnValue(skin);
    }

    @Inject(method = "renderRightHand", at = @At("HEAD"), cancellable = true)
    private void dravozo$formRightArm(PoseStack pose, MultiBufferSource buffers,
                                          int packedLight, AbstractClientPlayer player,
                                          CallbackInfo ci) {
        // If the form renderer reports that it drew the arm, the vanilla draw is cancelled, so
        // renderHand and its injections never run for this arm.
        if (FormRenderers.renderArm(player, HumanoidArm.RIGHT, pose, buffers, packedLight)) ci.cancel();
    }

    @Inject(method = "renderLeftHand", at = @At("HEAD"), cancellable = true)
    private void dravozo$formLeftArm(PoseStack pose, MultiBufferSource buffers,
                                         int packedLight, AbstractClientPlayer player,
                                         CallbackInfo ci) {
        // Same as the right arm, with HumanoidArm.LEFT passed to the form renderer.
        if (FormRenderers.renderArm(player, HumanoidArm.LEFT, pose, buffers, packedLight)) ci.cancel();
    }

    // Runs just before the sleeve draw (the second ModelPart.render in renderHand)
    @Inject(method = "renderHand", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lnet/minecraft/client/model/geom/ModelPart;render"
                    + "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private void dravozo$hideSleeve(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                        AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
                                        CallbackInfo ci) {
        // renderHand is given only the ModelPart, so identity comparison with the model's right
        // arm tells which side is being drawn.
        boolean right = ((PlayerRenderer) (Object) this).getModel().rightArm == arm;
        if (ArmOverlays.hideSleeve(player, right)) {
            // Because ModelPart.render skips invisible parts, the sleeve draw that follows
            // produces nothing.
            sleeve.visible = false;
        }
    }

    /** The shader-driven arm consumer, or null when the logia body shader has none for this arm. */
    @Unique
    private VertexConsumer dravozo$cinematicArm() {
        // Outside a renderHand call these fields are null, so no shader consumer is offered and
        // callers fall back to the next option.
        if (dravozo$handPlayer == null || dravozo$handArm == null) return null;
        // Identity comparison with the model's right arm part decides the side used for the part
        // index.
        boolean right = ((PlayerRenderer) (Object) this).getModel().rightArm
                == dravozo$handArm;
        // Part index: 2 for the right arm, 3 for the left
        RenderType lit = LogiaBodyShader.arm(dravozo$handPlayer, dravozo$handArm, right ? 2 : 3,
                dravozo$handPose);
        // The shader's render type is turned into a consumer from the same buffer source that
        // renderHand was given.
        return lit == null ? null : dravozo$handBuffers.getBuffer(lit);
    }

    // State of the renderHand call in progress, set at HEAD and cleared at RETURN
    @Unique
    private AbstractClientPlayer dravozo$handPlayer;
    /**
     * Kept so that the ModifyArg handlers, which only see the consumer argument, can reach the
     * rest of the call's state.
     */
    @Unique
    private MultiBufferSource dravozo$handBuffers;
    @Unique
    private PoseStack dravozo$handPose;
    @Unique
    private ModelPart dravozo$handArm;

    @Inject(method = "renderHand", at = @At("HEAD"))
    private void dravozo$beginHand(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                       AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
                                       CallbackInfo ci) {
        // Signals to other render code that the current draw is the first-person arm;
        // dravozo$endHand clears it again.
        RenderFlags.renderingFirstPersonArm = true;
        dravozo$handPlayer = player;
        dravozo$handBuffers = buffers;
        dravozo$handPose = pose;
        dravozo$handArm = arm;
    }

    /**
     * Replaces the consumer argument (index 1) of the first ModelPart.render in renderHand, which
     * is the arm itself.
     */
    @ModifyArg(method = "renderHand",
            index = 1,
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render"
                            + "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private VertexConsumer dravozo$logiaArm(VertexConsumer orig) {
        // The shader consumer is tried first, then the logia mask with false for the arm, then the
        // overridden skin; vanilla's consumer is used only when all three decline.
        VertexConsumer cinematic = dravozo$cinematicArm();
        if (cinematic != null) return cinematic;
        VertexConsumer masked = dravozo$handPlayer == null ? null
                : LogiaBodyRenderer.firstPersonArm(dravozo$handPlayer, dravozo$handBuffers, false);
        return masked != null ? masked : dravozo$overriddenArm(orig);
    }

    /** A translucent consumer for the player's overridden skin, or the original one if there is none. */
    @Unique
    private VertexConsumer dravozo$overriddenArm(VertexConsumer orig) {
        // Without a recorded player there is no skin to look up, so vanilla's consumer is kept.
        if (dravozo$handPlayer == null) return orig;
        ResourceLocation skin = SkinOverrides.skin(dravozo$handPlayer);
        // A translucent render type lets any transparent pixels in the override skin show through,
        // rather than being drawn solid.
        return skin == null ? orig
                : dravozo$handBuffers.getBuffer(RenderType.entityTranslucent(skin));
    }

    /**
     * Replaces the consumer of the second ModelPart.render, the sleeve; the fallback order is the
     * same as for the arm, but it passes true to mark the sleeve.
     */
    @ModifyArg(method = "renderHand",
            index = 1,
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render"
                            + "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private VertexConsumer dravozo$logiaSleeve(VertexConsumer orig) {
        VertexConsumer cinematic = dravozo$cinematicArm();
        if (cinematic != null) return cinematic;
        VertexConsumer masked = dravozo$handPlayer == null ? null
                : LogiaBodyRenderer.firstPersonArm(dravozo$handPlayer, dravozo$handBuffers, true);
        return masked != null ? masked : dravozo$overriddenArm(orig);
    }

    @Inject(method = "renderHand", at = @At("RETURN"))
    private void dravozo$endHand(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                     AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
                                     CallbackInfo ci) {
        // The same identity check on the arm part decides which side the overlays are drawn for.
        boolean right = ((PlayerRenderer) (Object) this).getModel().rightArm == arm;
        // Both overlays are submitted after vanilla's arm and sleeve, and they receive the same
        // pose, buffers and light.
        HakiCoatRenderer.firstPersonArm(player, arm, sleeve, right, pose, buffers, packedLight);
        ArmOverlays.render(player, arm, sleeve, right, pose, buffers, packedLight);
        // Clearing the flag and all four fields here makes dravozo$cinematicArm and the ModifyArg
        // handlers return their fallbacks until the next HEAD sets them again.
        RenderFlags.renderingFirstPersonArm = false;
        dravozo$handPlayer = null;
        dravozo$handBuffers = null;
        dravozo$handPose = null;
        dravozo$handArm = null;
    }
}
