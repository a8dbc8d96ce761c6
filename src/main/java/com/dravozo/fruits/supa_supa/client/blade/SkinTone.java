package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.client.render.SkinPixels;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** The player's average skin tone, sampled from two areas of their own skin and cached per
 *  texture, with a fixed fallback colour. */
final class SkinTone {
    private static final int GRID = 64;
    /**
     * Packed as 0xRRGGBB, like the computed tone.
     */
    private static final int FALLBACK = 0xC69072;
    private static final Map<ResourceLocation, Integer> TONES = new HashMap<>();

    static int of(AbstractClientPlayer player) {
        ResourceLocation skin = player.getSkin().texture();
        Integer tone = TONES.get(skin);
        if (tone != null)
            return tone;
        int[] px = SkinPixels.read(skin, GRID, 512);
        // A failed read is not cached, so the next call tries again.
        if (px == null)
            return FALLBACK;
        int size = (int) Math.round(Math.sqrt(px.length));
        int scale = Math.max(1, size / GRID);
        long r = 0, g = 0, b = 0, n = 0;
        // Sampled texel rectangles (x0, y0, x1, y1) in 64x64 layout units; only opaque pixels count.
        int[][] areas = {{44, 26, 47, 31}, {36, 58, 39, 63}};
        for (int[] a : areas)
            for (int y = a[1] * scale; y <= a[3] * scale + scale - 1; y++)
                for (int x = a[0] * scale; x <= a[2] * scale + scale - 1; x++) {
                    int c = px[y * size + x];
                    // Only nearly opaque pixels count.
                    if (c >>> 24 < 200)
                        continue;
                    r += c & 0xff;
                    g += c >> 8 & 0xff;
                    b += c >> 16 & 0xff;
                    n++;
                }
        // The low input byte is red and moves to bits 16..23 here. With no opaque pixels, the
        // fallback is cached for this texture.
        int out = n == 0 ? FALLBACK : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        TONES.put(skin, out);
        return out;
    }

    static void clear() {
        TONES.clear();
    }

    private SkinTone() {
    }
}
