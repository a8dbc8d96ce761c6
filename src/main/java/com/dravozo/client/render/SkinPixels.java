package com.dravozo.client.render;

import com.dravozo.DravoZo;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Client-side read of a skin texture's pixels.
 *
 * <p>Returns the pixels as {@link NativeImage#getPixelRGBA} gives them, in
 * row-major order, or {@code null} if the texture isn't a {@code grid}-aligned
 * square no larger than {@code maxSize} or can't be read. Render thread only —
 * it rebinds the texture.
 */
public final class SkinPixels {

    @Nullable
    public static int[] read(ResourceLocation skin, int grid, int maxSize) {
        RenderSystem.assertOnRenderThread();
        // Binding changes the current texture for the caller. The download below reads whatever is
        // bound.
        Minecraft.getInstance().getTextureManager().getTexture(skin).bind();

        final int w = GlStateManager._getTexLevelParameter(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        final int h = GlStateManager._getTexLevelParameter(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // For example, with grid 8 and maxSize 64, a 64×64 texture passes, while 64×32, 4×4 and
        // 128×128 all return null.
        if (w < grid || w != h || w % grid != 0 || w > maxSize) {
            return null;
        }

        final int[] pixels = new int[w * h];
        // try-with-resources frees the native image's memory even when the download throws.
        try (NativeImage image = new NativeImage(w, h, false)) {
            image.downloadTexture(0, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = image.getPixelRGBA(x, y);
                }
            }
            return pixels;
        } catch (RuntimeException e) {
            DravoZo.LOGGER.debug("Could not read skin {}", skin, e);
            return null;
        }
    }

    private SkinPixels() {}
}
