/*
 * Builds the cinematic VFX shader programs when the shader registration event fires, and keeps
 * each one in a static field that the renderers read. The particle, mesh and distortion programs
 * use the VFX vertex format. The bloom and composite passes take bare positions, while dissolve
 * and the Logia body shader use the entity format. Each field is set only by its registration
 * callback, so it stays null until registration succeeds.
 */
package com.dravozo.client.vfx.render;

import com.dravozo.DravoZo;
import com.dravozo.client.logia.LogiaBodyShader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class VfxShaders {

    @Nullable
    static ShaderInstance particle;
    @Nullable
    static ShaderInstance mesh;
    @Nullable
    static ShaderInstance distort;
    @Nullable
    public static ShaderInstance bloomDown;
    @Nullable
    public static ShaderInstance bloomUp;
    @Nullable
    public static ShaderInstance composite;
    @Nullable
    static ShaderInstance dissolve;

    /**
     * Every registration shares one try block, so an IOException from any shader skips all the
     * shaders after it in this list and is only logged.
     */
    public static void onRegister(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_particle"), VfxFormat.FORMAT),
                    s -> particle = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_mesh"), VfxFormat.FORMAT),
                    s -> mesh = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_distort"), VfxFormat.FORMAT),
                    s -> distort = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_bloom_down"),
                    DefaultVertexFormat.POSITION), s -> bloomDown = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_bloom_up"),
                    DefaultVertexFormat.POSITION), s -> bloomUp = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_composite"),
                    DefaultVertexFormat.POSITION), s -> composite = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), DravoZo.id("vfx_dissolve"),
                    DefaultVertexFormat.NEW_ENTITY), s -> dissolve = s);
            // The Logia body shader uses the entity vertex format.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), DravoZo.id("logia_body"),
                    DefaultVertexFormat.NEW_ENTITY), s -> LogiaBodyShader.shader = s);
        } catch (IOException e) {
            DravoZo.LOGGER.error(
                    "Cinematic VFX shaders failed to load; the layer falls back to its plain tier", e);
        }
    }

    /**
     * {@code true} once the particle and mesh shaders have loaded.
     */
    public static boolean ready() {
        // Only particle and mesh gate the whole layer; the distortion pass checks its own field
        // separately before its buffer is offered.
        return particle != null && mesh != null;
    }

    private VfxShaders() {
    }
}
