package com.dravozo.client.vfx.post;

import com.dravozo.client.vfx.VfxSettings;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

/**
 * The off-screen buffers the post pipeline renders into.
 * <p>
 * All of them are re-created by {@link #ensure} when the main target changes
 * size or stencil state.
 */
public final class VfxTargets {
    /** Bloom mip chain length. Each mip is half the previous. */
    public static final int MIPS = 5;

    // A depth-enabled target matching the main target's size and stencil state.
    private static TextureTarget depth;
    // A scene colour copy, so the composite can read a stable source.
    private static TextureTarget scene;
    // Emissive isolation: the emissive-only colours, half resolution.
    private static HdrTarget emissive;
    // Under-load quarter-resolution stand-in for the emissive buffer.
    private static HdrTarget emissiveLight;
    // The warp layer, half resolution.
    private static HdrTarget distort;
    // The bloom mip chain, quarter-resolution at mip 0.
    private static final HdrTarget[] BLOOM = new HdrTarget[MIPS];

    private static int width = -1, height = -1;
    private static boolean stencil;

    private VfxTargets() {}

    /** Rebuild every buffer when they no longer match the main target. */
    public static void ensure(final RenderTarget main) {
        if (main.width == width && main.height == height && main.isStencilEnabled() == stencil && depth != null) {
            return;
        }
        width = main.width;
        height = main.height;
        stencil = main.isStencilEnabled();

        free();

        depth = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        if (stencil) depth.enableStencil();
        scene = new TextureTarget(width, height, false, Minecraft.ON_OSX);
        // GL_LINEAR
        scene.setFilterMode(9729);

        final int half = Math.max(1, width / 2);
        final int halfH = Math.max(1, height / 2);
        emissive = new HdrTarget(half, halfH);
        emissiveLight = new HdrTarget(Math.max(1, width / 4), Math.max(1, height / 4));
        distort = new HdrTarget(half, halfH);

        for (int i = 0; i < MIPS; i++) {
            BLOOM[i] = new HdrTarget(width >> (i + 2), height >> (i + 2));
        }
    }

    private static void free() {
        for (final RenderTarget target : new RenderTarget[] {depth, scene, emissive, emissiveLight, distort}) {
            if (target != null) target.destroyBuffers();
        }
        for (int i = 0; i < MIPS; i++) {
            if (BLOOM[i] != null) {
                BLOOM[i].destroyBuffers();
                BLOOM[i] = null;
            }
        }
    }

    /** Blit the main target's colour into the scene copy. */
    public static void copyScene(final RenderTarget main) {
        // GL_READ_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
        // GL_DRAW_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36009, scene.frameBufferId);
        // GL_COLOR_BUFFER_BIT, GL_NEAREST
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height,
                0, 0, scene.width, scene.height,
                16384, 9728);

        // GL_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36160, 0);
    }

    public static TextureTarget depth() { return depth; }
    public static TextureTarget scene() { return scene; }
    public static HdrTarget emissive() {
        return VfxSettings.underLoad() ? emissiveLight : emissive;
    }
    public static HdrTarget distort() { return distort; }
    public static HdrTarget bloom(final int mip) { return BLOOM[mip]; }
}
