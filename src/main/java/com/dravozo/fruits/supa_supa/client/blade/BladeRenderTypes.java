/*
 * Builds the render type for the blade sheen pass on first use and caches it in a static field.
 * The nested Shards class extends RenderType only so its static sheen() can read the protected
 * shader, write-mask, cull, depth and transparency shards; being abstract with a private
 * constructor, it is never instantiated. The pass draws position-and-UV quads with a scrolling
 * texture matrix only where depth already matches.
 */
package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.DravoZo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Render types for the blade sheen pass. */
public final class BladeRenderTypes {

    public static final ResourceLocation SHEEN =
            DravoZo.id("textures/entity/supa_supa/blade_sheen.png");

    private static RenderType sheen;

    /** Lazily created sheen render type. */
    public static RenderType sheen() {
        // Built on first request and reused afterwards; no locking guards the check.
        if (sheen == null) {
            sheen = Shards.sheen();
        }
        return sheen;
    }

    // subclass of RenderType only to reach its protected state shards
    private abstract static class Shards extends RenderType {

        private Shards() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 0, false, false,
                    () -> { }, () -> { });
        }

        /** Glint-style pass with a scrolling texture. */
        static RenderType sheen() {
            RenderStateShard.TexturingStateShard scroll = new RenderStateShard.TexturingStateShard(
                    "dravozo_supa_sheen",
                    () -> {
                        // t cycles from 0 to 1 every 2600 ms; each cycle moves the scaled texture
                        // 1.6 across in u and 0.4 in v, starting from u offset -0.3.
                        float t = (Util.getMillis() % 2600) / 2600f;
                        Matrix4f m = new Matrix4f()
                                .translation(t * 1.6f - 0.3f, t * 0.4f, 0)
                                .scale(0.6f);
                        RenderSystem.setTextureMatrix(m);
                    },
                    RenderSystem::resetTextureMatrix);
            // EQUAL_DEPTH_TEST with COLOR_WRITE tints only surfaces already drawn at the same
            // depth, leaving depth untouched; the SHEEN texture is sampled with blur on and
            // mipmaps off.
            return RenderType.create("dravozo_supa_sheen", DefaultVertexFormat.POSITION_TEX,
                    VertexFormat.Mode.QUADS, 4096, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_GLINT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(SHEEN, true, false))
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .setDepthTestState(EQUAL_DEPTH_TEST)
                            .setTransparencyState(GLINT_TRANSPARENCY)
                            .setTexturingState(scroll)
                            .createCompositeState(false));
        }
    }

    private BladeRenderTypes() {
    }
}
