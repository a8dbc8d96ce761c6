// Stand-in for Blaze3D's ByteBufferBuilder: the byte store a BufferBuilder fills.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
