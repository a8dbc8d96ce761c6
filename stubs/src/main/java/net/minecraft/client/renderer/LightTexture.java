// Stand-in for Minecraft's LightTexture: packing block and sky light into one int.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    private LightTexture() {
    }
}
