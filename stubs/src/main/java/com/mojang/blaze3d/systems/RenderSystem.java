// Stand-in for Blaze3D's RenderSystem: render state calls taken and dropped.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import org.joml.Matrix4f;

public final class RenderSystem {
    public static void assertOnRenderThread() {
    }

    /**
     * Runs the call at once on the calling thread; Blaze3D queues it to run later on the render
     * thread.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void depthFunc(int func) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setTextureMatrix(Matrix4f matrix) {
    }

    public static void resetTextureMatrix() {
    }

    private RenderSystem() {
    }
}
