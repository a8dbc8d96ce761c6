// Stand-in for Blaze3D's VertexBuffer: a GPU mesh; uploads and draws do nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer {
    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
