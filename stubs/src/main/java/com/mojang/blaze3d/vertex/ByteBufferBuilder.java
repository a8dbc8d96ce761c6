// Stand-in for Blaze3D's ByteBufferBuilder: the byte store a BufferBuilder fills.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {
    }
}
