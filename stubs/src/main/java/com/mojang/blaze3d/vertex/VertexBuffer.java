// Stand-in for Blaze3D's VertexBuffer: a GPU mesh that keeps its upload and draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private MeshData mesh;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        this.mesh = mesh;
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        mesh = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
