// Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override
    public void close() {
    }
}
