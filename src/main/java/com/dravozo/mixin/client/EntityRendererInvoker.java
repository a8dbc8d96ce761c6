/*
 * Lets other code call two protected EntityRenderer methods by casting a renderer to this
 * interface; Mixin generates both bodies as direct calls to the named targets.
 */
package com.dravozo.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes EntityRenderer's name-tag helpers. */
@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {

    /**
     * Returns the renderer's own decision on whether this entity's name should be drawn.
     */
    @Invoker("shouldShowName")
    boolean dravozo$shouldShowName(Entity entity);

    /**
     * Passes every argument straight through to the renderer's name-tag draw.
     */
    @Invoker("renderNameTag")
    void dravozo$renderNameTag(Entity entity, Component text, PoseStack poseStack,
                                   MultiBufferSource buffers, int packedLight, float partialTick);
}
