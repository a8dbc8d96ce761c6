package com.dravozo.client.vfx.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * An entity pass drawn through the dissolve shader: the texture is revealed where its noise lies
 * under the reveal threshold, which travels in the vertex colour's alpha.
 */
public final class DissolveRenderType {

    /** One render type per texture, made on first use. */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    public static RenderType of(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, Types::create);
    }

    /** White with the reveal in [0, 1] as alpha, for the model's colour argument. */
    public static int colour(float reveal) {
        return Mth.clamp(Math.round(reveal * 255.0F), 0, 255) << 24 | 0xFFFFFF;
    }

    /** Subclass only to reach RenderType's protected state shards. */
    private abstract static class Types extends RenderType {
        private Types() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 0, false, false,
                    () -> {}, () -> {});
        }

        static RenderType create(ResourceLocation texture) {
            // The alpha carries the threshold, not a blend, so the cut-out pass writes depth.
            return RenderType.create("dravozo_dissolve",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(() -> VfxShaders.dissolve))
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(true));
        }
    }

    private DissolveRenderType() {
    }
}
