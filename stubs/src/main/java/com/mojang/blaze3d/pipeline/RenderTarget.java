// Stand-in for Blaze3D's RenderTarget: a framebuffer's size and ids; binds and clears do nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private boolean stencilEnabled;
    public final boolean useDepth;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        createBuffers(width, height, onOsx);
    }

    public void createBuffers(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
        // The ids come from a counter here rather than from OpenGL, so no GPU buffers exist.
        this.frameBufferId = nextId++;
        this.colorTextureId = nextId++;
        if (useDepth) this.depthBufferId = nextId++;
    }

    public void destroyBuffers() {
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    public void setClearColor(float r, float g, float b, float a) {
    }

    public void setFilterMode(int mode) {
    }

    /**
     * In this stub, clear and bindWrite do nothing, whereas Blaze3D issues GL calls.
     */
    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void enableStencil() {
        stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
