/*
 * Gathers quad geometry into one reusable byte buffer, uploads it into a dynamic vertex buffer
 * that is created on first use, and draws that buffer with a given shader and matrices. The calls
 * go in order: begin, write vertices, then upload. draw renders only after an upload has
 * succeeded, and discard drops pending geometry without uploading it. Both upload and discard
 * clear the uploaded flag, so after a failed build the old buffer contents are not drawn.
 */
package com.dravozo.client.vfx.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

final class GpuMesh {

    private final ByteBufferBuilder bytes;
    private VertexBuffer vbo;
    private BufferBuilder builder;
    private boolean uploaded;

    GpuMesh(int capacity) {
        this.bytes = new ByteBufferBuilder(capacity);
    }

    BufferBuilder begin() {
        // The builder stays in place across begin calls until upload or discard builds it, so
        // repeated begin calls add to the same geometry.
        if (this.builder == null) {
            this.builder = new BufferBuilder(this.bytes, VertexFormat.Mode.QUADS, VfxFormat.FORMAT);
        }
        return this.builder;
    }

    boolean upload() {
        this.uploaded = false;
        if (this.builder == null) {
            return false;
        }
        MeshData mesh = this.builder.build();
        // The builder is cleared before the null check, so the next begin always starts a fresh
        // builder even when nothing was written.
        this.builder = null;
        // A null mesh means there is nothing to draw, and uploaded stays false from the reset
        // above.
        if (mesh == null) {
            return false;
        }
        if (this.vbo == null) {
            this.vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        this.vbo.bind();
        this.vbo.upload(mesh);
        this.uploaded = true;
        return true;
    }

    boolean ready() {
        return this.uploaded;
    }

    void draw(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        if (this.uploaded) {
            this.vbo.bind();
            this.vbo.drawWithShader(modelView, projection, shader);
        }
    }

    void discard() {
        // Finish and free any pending geometry without uploading it.
        if (this.builder != null) {
            MeshData mesh = this.builder.build();
            if (mesh != null) {
                mesh.close();
            }
            this.builder = null;
        }
        this.uploaded = false;
    }
}
