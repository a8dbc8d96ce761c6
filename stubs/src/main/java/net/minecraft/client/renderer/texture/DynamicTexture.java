// Stand-in for Minecraft's DynamicTexture: a texture over an in-memory NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height, clear);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Empty here; Minecraft's copies the pixels to the GPU texture.
     */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
