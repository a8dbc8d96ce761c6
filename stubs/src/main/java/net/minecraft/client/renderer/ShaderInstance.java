// Stand-in for Minecraft's ShaderInstance: a shader with its uniforms by name; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws java.io.IOException {
    }

    public AbstractUniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, n -> new AbstractUniform());
    }

    /**
     * Samplers set here are dropped; Minecraft binds them when the shader is applied.
     */
    public void setSampler(String name, Object texture) {
    }
}
