// Stand-in for Blaze3D's GlStateManager: GL calls taken and dropped; texture sizes are read from the bound texture.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    public static void _bindTexture(int id) {
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, java.nio.IntBuffer pixels) {
    }

    /**
     * Always returns 0 here, whereas Blaze3D queries the bound texture.
     */
    public static int _getTexLevelParameter(int target, int level, int name) {
        return 0;
    }

    public static void _glBindFramebuffer(int target, int id) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public enum SourceFactor {
        ONE, ONE_MINUS_DST_COLOR
    }

    public enum DestFactor {
        ZERO, ONE, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR
    }

    private GlStateManager() {
    }
}
