// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas as UV bounds.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * Takes the UV bounds directly and drops atlasLocation; Minecraft's constructor works the
     * bounds out from the sprite's pixel position in the atlas.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, float u0, float v0, float u1,
                              float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }
}
