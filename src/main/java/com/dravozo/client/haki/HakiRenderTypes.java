/*
 * Supplies texture locations and render types for haki armor effects. Shells and outlines wrap
 * vanilla entity and armor helpers, while the two sheen types are built once on first request
 * through a RenderType subclass that can reach the protected state shards. The sheen combines the
 * glint shader with a time-scrolled texture matrix over the SHEEN texture. Because it tests depth
 * for equality and writes only color, it shows only where matching geometry has already been
 * drawn, so it belongs after the surface it decorates.
 */
package com.dravozo.client.haki;

import com.dravozo.DravoZo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Render types for haki armor, built on the vanilla helpers.
 */
public final class HakiRenderTypes {

    public static final ResourceLocation COAT_FULL = texture("coat_full");
    public static final ResourceLocation COAT_FIST = texture("coat_fist");
    public static final ResourceLocation COAT_TILE = texture("coat_tile");
    public static final ResourceLocation OUTLINE_FULL = texture("outline_full");
    public static final ResourceLocation OUTLINE_FIST = texture("outline_fist");
    public static final ResourceLocation OUTLINE_TILE = texture("outline_tile");
    public static final ResourceLocation SHEEN = texture("sheen");

    private static ResourceLocation texture(String name) {
        return DravoZo.id("textures/effect/haki/" + name + ".png");
    }

    /** Alpha-tested shell without culling. */
    public static RenderType shell(ResourceLocation texture) {
        return RenderType.armorCutoutNoCull(texture);
    }

    public static RenderType outline(ResourceLocation texture, boolean cull) {
        // Passing true keeps back faces culled; false renders both sides.
        return cull ? RenderType.entityCutout(texture) : RenderType.entityCutoutNoCull(texture);
    }

    /** A glint-style scrolling pass, created lazily. */
    private static RenderType sheen;
    private static RenderType itemSheen;

    /**
     * Built on first call and reused afterward; the entity variant uses view-offset layering to
     * avoid z-fighting, and the item variant uses none.
     */
    public static RenderType sheen() {
        if (sheen == null) {
            sheen = Shards.sheen("dravozo_haki_sheen", true);
        }
        return sheen;
    }

    public static RenderType itemSheen() {
        if (itemSheen == null) {
            itemSheen = Shards.sheen("dravozo_haki_item_sheen", false);
        }
        return itemSheen;
    }

    /**
     * Subclass only to reach RenderType's protected state shards; mirrors the vanilla glint setup.
     */
    private abstract static class Shards extends RenderType {
        private Shards() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 0, false, false, () -> {
            }, () -> {
            });
        }

        static RenderType sheen(String name, boolean layered) {
            // The clear callback resets the texture matrix so the scroll does not leak into later
            // render types.
            RenderStateShard.TexturingStateShard scroll = new RenderStateShard.TexturingStateShard(
                "dravozo_haki_sheen",
                () -> {
                    // The offset advances one step every 90 ms and wraps after 64 steps, so a
                    // cycle lasts 5760 ms. At 9000 ms the step is 100, 100 % 64 is 36, and the
                    // offset is 0.5625 on x and -0.28125 on y. The 0.5 scale is applied before the
                    // translation, which halves the texture coordinates and stretches the sheen to
                    // twice its size.
                    long step = Util.getMillis() / 90L;
                    float offset = (step % 64L) / 64.0f;
                    Matrix4f m = new Matrix4f().translation(offset, -offset * 0.5f, 0.0f).scale(0.5f);
                    RenderSystem.setTextureMatrix(m);
                },
                RenderSystem::resetTextureMatrix
            );
            // The geometry carries position and texture coordinates in a 4096-byte buffer, with no
            // crumbling and no sorting.
            return RenderType.create(name, DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 4096,
                false, false, CompositeState.builder()
                    .setLayeringState(layered ? VIEW_OFFSET_Z_LAYERING : NO_LAYERING)
                    .setShaderState(RENDERTYPE_ENTITY_GLINT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(SHEEN, false, false))
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .setDepthTestState(EQUAL_DEPTH_TEST)
                    .setTransparencyState(GLINT_TRANSPARENCY)
                    .setTexturingState(scroll)
                    .createCompositeState(false));
        }
    }

    private HakiRenderTypes() {}
}
