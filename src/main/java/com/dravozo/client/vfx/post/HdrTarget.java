package com.dravozo.client.vfx.post;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

/**
 * A framebuffer wrapper backed by a 32-bit float RGBA colour texture, so values above
 * 1.0 survive and a bloom / additive pass has something to work with.
 */
public final class HdrTarget extends RenderTarget {
    public HdrTarget(final int width, final int height) {
        super(false);
        setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        resize(Math.max(1, width), Math.max(1, height), Minecraft.ON_OSX);
    }

    @Override
    public void createBuffers(final int width, final int height, final boolean error) {
        super.createBuffers(width, height, error);
        GlStateManager._bindTexture(colorTextureId);
        // GL_TEXTURE_2D, GL_RGBA32F, GL_RGBA, GL_FLOAT
        GlStateManager._texImage2D(3553, 0, 34842,
                this.width, this.height, 0, 6408, 5126, null);
        // GL_LINEAR
        setFilterMode(9729);
        clear(error);
    }
}
