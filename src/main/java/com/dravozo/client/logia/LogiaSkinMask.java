package com.dravozo.client.logia;

import com.dravozo.client.render.SkinPixels;
import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The local player's skin, alpha-masked against the body effigy's shed levels.
 *
 * <p>The texture is regenerated only when the signature changes, so the
 * common case costs one signature compare. Per-limb levels against a
 * Bayer/hash threshold turn the dissolve into a dithered corrosion, and
 * holes are cut as round breaches with an edge-tinted rim.</p>
 */
final class LogiaSkinMask implements AutoCloseable {
    /** The texel map's resolution: the 64×64 skin layout. */
    private static final int GRID = 64;

    /** Ordered-dither matrix. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /** Largest skin resolution decoded. */
    private static final int MAX_SIZE = 512;

    final ResourceLocation skin;
    final boolean slim;
    final ResourceLocation location;

    private final DynamicTexture texture;
    /**
     * Texture pixels per skin-grid texel: size 128 gives scale 2.
     */
    private final int size, scale;
    private final int[] source;

    /** Per-texel limb index (-1 for unused texels). */
    private final byte[] limbOf = new byte[GRID * GRID];
    /** Per-texel dissolve threshold, limb shift blended with a spatial screendoor. */
    private final float[] threshold = new float[GRID * GRID];

    /**
     * Sentinel so the first update rebuilds, unless that update passes Long.MIN_VALUE itself.
     */
    private long signature = Long.MIN_VALUE;

    private LogiaSkinMask(ResourceLocation skin, boolean slim, int size, int[] source) {
        this.skin = skin;
        this.slim = slim;
        this.size = size;
        this.scale = size / GRID;
        this.source = source;

        byte[] along = new byte[GRID * GRID];
        LogiaSkinLayout.classify(limbOf, along, slim);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int i = y * GRID + x;
                // 4×4 Bayer cell from the low two bits of x and y; the +0.5 keeps values between
                // 1/32 and 31/32.
                float bayer = (BAYER[(y & 3) * 4 + (x & 3)] + 0.5f) / 16f;
                // The hash is deterministic per texel, so the pattern holds steady between
                // rebuilds.
                float spatial = 0.62f * bayer + 0.38f * hash(x, y);
                float t = spatial;
                int limb = limbOf[i];
                // A higher threshold dissolves later: the top of an arm or leg (along 0) gets
                // +0.25, the bottom -0.25.
                if (limb >= 2) {
                    // Arms and legs dissolve later near their top.
                    t += (0.5f - (along[i] & 0xff) / 255f) * 0.5f;
                }
                // Clamped so a level of 0.98 or more clears every opaque texel of the limb.
                threshold[i] = Math.max(0.02f, Math.min(0.98f, t));
            }
        }

        this.texture = new DynamicTexture(size, size, true);
        this.location = Minecraft.getInstance().getTextureManager()
                .register("dravozo_logia_skin", texture);
    }

    /** Decode the skin, or null if it can't be read. */
    static @Nullable LogiaSkinMask create(ResourceLocation skin, boolean slim) {
        int[] pixels = SkinPixels.read(skin, GRID, MAX_SIZE);
        if (pixels == null) return null;
        // The decoded skin is square: 16384 pixels give size 128.
        return new LogiaSkinMask(skin, slim, (int) Math.round(Math.sqrt(pixels.length)), pixels);
    }

    /** Rebuild the masked texture unless the signature is unchanged. */
    void update(long signature, float[] levels, float edgeBand, int edgeRgb, LogiaRenderState.Hole[] holes, int holeCount) {
        // Callers must change the signature whenever levels, edge color or holes change, or the
        // old texture stays shown.
        if (signature == this.signature) {
            return;
        }
        this.signature = signature;

        NativeImage out = texture.getPixels();
        if (out == null) {
            return;
        }
        // 0xRRGGBB to NativeImage's ABGR with full alpha: 0xFF8000 becomes 0xFF0080FF.
        int edge = 0xFF000000 | (edgeRgb & 0xFF) << 16 | (edgeRgb & 0xFF00)
                | (edgeRgb >> 16 & 0xFF);
        for (int y = 0; y < size; y++) {
            int gy = y / scale;
            for (int x = 0; x < size; x++) {
                int gx = x / scale;
                int i = gy * GRID + gx;
                int c = source[y * size + x];
                int limb = limbOf[i];
                // Only limb texels with a nonzero level and a non-transparent pixel are touched.
                if (limb >= 0 && levels[limb] > 0f && c >>> 24 != 0) {
                    float thr = threshold[i];
                    // At or above the threshold the pixel goes transparent; within edgeBand below
                    // it, tinted. Threshold 0.6, level 0.5, band 0.15: tinted.
                    if (levels[limb] >= thr) {
                        c = 0;
                    } else if (thr - levels[limb] < edgeBand) {
                        c = mix(c, edge); // the corroding rim
                    }
                }
                // Every pixel is redrawn from the source, so holes from earlier rebuilds do not
                // persist.
                out.setPixelRGBA(x, y, c);
            }
        }
        // Holes go after the dissolve, so they cut and tint over it.
        for (int h = 0; h < holeCount; h++) {
            cutHole(out, holes[h], edge);
        }
        texture.upload();
    }

    /**
     * Cut a round hole into each face of the limb: fully transparent inside the
     * radius, edge-tinted in the rim up to one texel beyond it.
     */
    private void cutHole(NativeImage out, LogiaRenderState.Hole hole, int edge) {
        float r = hole.radius();
        if (r <= 0f) return;
        // Squared radii: inside r is cut, up to r + 1 is tinted.
        float ring = (r + 1f) * (r + 1f), r2 = r * r;
        for (int[] face : LogiaSkinLayout.holeFaces(hole.limb, slim)) {
            // Back faces are mirrored across.
            float cx = face[0] + (face[4] == 1 ? 1f - hole.across : hole.across) * face[2];
            float cy = face[1] + hole.down * face[3];
            for (int gy = face[1]; gy < face[1] + face[3]; gy++) {
                for (int gx = face[0]; gx < face[0] + face[2]; gx++) {
                    // Distances are taken from texel centers, hence the +0.5.
                    float dx = gx + 0.5f - cx, dy = gy + 0.5f - cy;
                    float d2 = dx * dx + dy * dy;
                    if (d2 <= ring) {
                        fill(out, gx, gy, d2 <= r2, edge);
                    }
                }
            }
        }
    }

    /**
     * Each grid texel covers a scale × scale block of texture pixels; the rim leaves transparent
     * pixels alone.
     */
    private void fill(NativeImage out, int gx, int gy, boolean cut, int edge) {
        for (int y = gy * scale; y < (gy + 1) * scale; y++) {
            for (int x = gx * scale; x < (gx + 1) * scale; x++) {
                int c = out.getPixelRGBA(x, y);
                if (cut) {
                    out.setPixelRGBA(x, y, 0);
                } else if (c >>> 24 != 0) {
                    out.setPixelRGBA(x, y, mix(c, edge));
                }
            }
        }
    }

    /** 3:2 blend toward the edge color, alpha untouched. */
    private static int mix(int skin, int edge) {
        // Integer blend: skin 100 with edge 200 gives (200 + 600) / 5 = 160.
        int r = ((skin & 0xFF) * 2 + (edge & 0xFF) * 3) / 5;
        int g = ((skin >> 8 & 0xFF) * 2 + (edge >> 8 & 0xFF) * 3) / 5;
        int b = ((skin >> 16 & 0xFF) * 2 + (edge >> 16 & 0xFF) * 3) / 5;
        return (skin & 0xFF000000) | b << 16 | g << 8 | r;
    }

    /**
     * The multiplications wrap in int arithmetic; the low 16 bits give a value in [0, 1).
     */
    private static float hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFF) / 65536f;
    }

    @Override
    public void close() {
        // Frees the registered texture; the mask must not be updated afterwards.
        Minecraft.getInstance().getTextureManager().release(location);
    }
}
