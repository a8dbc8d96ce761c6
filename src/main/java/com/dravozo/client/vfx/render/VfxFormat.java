package com.dravozo.client.vfx.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.util.Mth;

/**
 * The vertex layout of the cinematic VFX shaders and the packers for its two short pairs.
 *
 * <p>The layout is the entity one: position, colour, UV0, UV1, UV2 and normal. UV1 and UV2 are
 * pairs of signed 16-bit shorts, so every packer returns a value in [-32768, 32767]. The shaders
 * read them back with the scales below.</p>
 */
public final class VfxFormat {

    public static final VertexFormat FORMAT = DefaultVertexFormat.NEW_ENTITY;

    /** A [0, 1] value in UV1 is stored in steps of 1/32767. */
    private static final float UNIT = 32767.0F;
    /** Heat is fixed point with 10 fraction bits; a negative heat means "palette off". */
    private static final float HEAT = 1024.0F;
    /** Emissive is stored in steps of 1/32, up to a little under 8. */
    private static final float EMISSIVE = 32.0F;

    /** A value in [0, 1], clamped, as a short. */
    public static int unit(float value) {
        return Math.round(Mth.clamp(value, 0.0F, 1.0F) * UNIT);
    }

    /** Heat as signed fixed point: 1.0 packs to 1024, -1 to -1024. */
    public static int heat(float value) {
        return Mth.clamp(Math.round(value * HEAT), -32768, 32767);
    }

    /** Palette index in bits 0-5 and emissive in bits 6-13. */
    public static int extra(int palette, float emissive) {
        return extra(palette, emissive, 0);
    }

    /** As {@link #extra(int, float)}, with the sprite's atlas (0 the VFX atlas, 1 the pack) in bit 14. */
    public static int extra(int palette, float emissive, int atlas) {
        int e = Mth.clamp(Math.round(emissive * EMISSIVE), 0, 255);
        return (palette & 63) | e << 6 | (atlas & 1) << 14;
    }

    private VfxFormat() {
    }
}
