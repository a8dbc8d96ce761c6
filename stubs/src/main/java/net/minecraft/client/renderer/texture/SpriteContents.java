// Stand-in for Minecraft's SpriteContents: a sprite's pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final NativeImage image;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.image = image;
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public boolean isTransparent(int frame, int x, int y) {
        // The frame is ignored; Minecraft reads the given animation frame.
        return (image.getPixelRGBA(x, y) >>> 24) == 0;
    }
}
