// Stand-in for Blaze3D's NativeImage: an RGBA pixel grid in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    /**
     * Does nothing here; in Blaze3D it reads the bound texture's pixels back into this image.
     */
    public void downloadTexture(int level, boolean opaque) {
    }

    @Override
    public void close() {
    }
}
