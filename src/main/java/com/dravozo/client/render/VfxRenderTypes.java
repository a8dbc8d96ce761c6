package com.dravozo.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types of the immediate-mode effects. SHELL and GLOW take position and colour (the layout
 * {@link VfxDraw} writes); the textured ones add UV0 between the two; WATER is the block layout
 * on the block atlas. None writes depth and none culls, so both sides of a strip show.
 */
public final class VfxRenderTypes {

    /** Translucent, alpha-blended surfaces. */
    public static final RenderType SHELL = Shards.colour("dravozo_vfx_shell", false);
    /** Additive light: overlapping strokes brighten. */
    public static final RenderType GLOW = Shards.colour("dravozo_vfx_glow", true);
    /** The water wave: translucent block-atlas quads with light and normals. */
    public static final RenderType WATER = Shards.water();

    private static final Map<ResourceLocation, RenderType> SHADE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> GLOW_TEXTURED = new HashMap<>();

    /** Alpha-blended quads of a texture. */
    public static RenderType shadeTextured(ResourceLocation texture) {
        return SHADE.computeIfAbsent(texture, t -> Shards.textured("dravozo_vfx_shade", t, false));
    }

    /** Additive quads of a texture. */
    public static RenderType glowTextured(ResourceLocation texture) {
        return GLOW_TEXTURED.computeIfAbsent(texture, t -> Shards.textured("dravozo_vfx_glow_textured", t, true));
    }

    /** Subclass only to reach RenderType's protected state shards. */
    private abstract static class Shards extends RenderType {
        private Shards() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 0, false, false,
                    () -> {}, () -> {});
        }

        static RenderType colour(String name, boolean additive) {
            return RenderType.create(name, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 65536,
                    false, true, CompositeState.builder()
                            .setShaderState(POSITION_COLOR_SHADER)
                            .setTransparencyState(additive ? LIGHTNING_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));
        }

        static RenderType textured(String name, ResourceLocation texture, boolean additive) {
            return RenderType.create(name, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 4096,
                    false, true, CompositeState.builder()
                            .setShaderState(POSITION_TEX_COLOR_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(additive ? LIGHTNING_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));
        }

        static RenderType water() {
            return RenderType.create("dravozo_vfx_water", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 65536,
                    false, true, CompositeState.builder()
                            .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                            .setTextureState(BLOCK_SHEET_MIPPED)
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false));
        }
    }

    private VfxRenderTypes() {
    }
}
