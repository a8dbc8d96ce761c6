// Stand-in for Minecraft's RenderBuffers: the shared buffer sources of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
