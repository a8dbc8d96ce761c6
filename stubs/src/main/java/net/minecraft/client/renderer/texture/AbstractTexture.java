// Stand-in for Minecraft's AbstractTexture: a texture with a GL id; binding does nothing.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int getId() {
        if (id == -1) id = nextId++;
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void bind() {
    }

    @Override
    public void close() {
    }
}
