// Stand-in for Blaze3D's BufferBuilder: counts the vertices written; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
    }

    public MeshData build() {
        return vertices == 0 ? null : new MeshData();
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only counts the vertex; no attribute is stored, so the MeshData built here carries no
        // vertex data.
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
