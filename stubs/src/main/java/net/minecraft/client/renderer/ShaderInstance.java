// Stand-in for Minecraft's ShaderInstance: a named shader whose uniforms and samplers are stored; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws java.io.IOException {
        this.name = id.toString();
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public AbstractUniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, n -> new AbstractUniform());
    }

    public void setSampler(String name, Object texture) {
        samplers.put(name, texture);
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
