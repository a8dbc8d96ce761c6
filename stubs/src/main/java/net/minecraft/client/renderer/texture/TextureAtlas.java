// Stand-in for Minecraft's TextureAtlas: sprites packed in one texture, laid out on a grid as they are asked for.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES =
            ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int GRID = 64;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Unknown names get a new white 16x16 sprite, not Minecraft's missing sprite; the 65th
        // (i=64) gets u=0, v=1/64.
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            float cell = 1.0F / GRID;
            float u = (i % GRID) * cell;
            float v = (i / GRID % GRID) * cell;
            NativeImage image = new NativeImage(16, 16, false);
            image.fillRect(0, 0, 16, 16, 0xFFFFFFFF);
            return new TextureAtlasSprite(location, new SpriteContents(n, image), u, v, u + cell, v + cell);
        });
    }
}
