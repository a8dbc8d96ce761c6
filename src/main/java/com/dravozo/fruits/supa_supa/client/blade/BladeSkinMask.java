package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.client.logia.LogiaSkinLayout;
import com.dravozo.client.render.SkinPixels;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * A per-player copy of the skin with the arm texels the blades cut through cleared, and the
 * steel form's tint painted over. Texel layout comes from {@link LogiaSkinLayout}.
 */
final class BladeSkinMask implements AutoCloseable {
    /**
     * Layout units of a 64x64 skin; larger skins are scaled up by scale.
     */
    private static final int GRID = 64;
    /**
     * Cut and tint are quantised to this many steps, so the texture is only rebuilt on a step
     * change. It must stay below 32 to fit the key fields in build.
     */
    private static final int STEPS = 16;

    private static final Map<UUID, BladeSkinMask> MASKS = new HashMap<>();
    private static final Map<UUID, Integer> RETRY = new HashMap<>();
    /**
     * Advanced once per tick() call; it drives both the retry delays and eviction.
     */
    private static int clock;

    private final ResourceLocation skin;
    private final boolean slim;
    private final int[] source;
    private final int size;
    private final int scale;
    private final DynamicTexture texture;
    private final ResourceLocation location;
    private final byte[] limbOf = new byte[GRID * GRID];
    private final byte[] along = new byte[GRID * GRID];
    private int builtKey = -1;
    private int lastUsed;

    private BladeSkinMask(ResourceLocation skin, boolean slim, int[] source) {
        this.skin = skin;
        this.slim = slim;
        this.source = source;
        // Assumes a square image: 128×128 gives size 128 and scale 2.
        this.size = (int) Math.round(Math.sqrt(source.length));
        this.scale = Math.max(1, size / GRID);
        LogiaSkinLayout.classify(limbOf, along, slim);
        texture = new DynamicTexture(size, size, true);
        location = Minecraft.getInstance().getTextureManager().register("dravozo_supa_skin", texture);
    }

    /**
     * How far the cut into one arm has progressed (0..1): nothing for other modes, otherwise
     * eased in between 22% and 80% of the limb's growth.
     */
    static float cut(BladeLimbsClient.Limb limb, float partial) {
        BladeLimbs.ArmMode m = limb.shown();
        if (m != BladeLimbs.ArmMode.FOREARM && m != BladeLimbs.ArmMode.X_BLADES)
            return 0f;
        float g = limb.growth(partial);
        // At g = 0.51 the ratio is 0.29 / 0.58 = 0.5, which gives a cut of 0.5. Below g 0.22
        // nothing is cut; from g 0.80 the cut is full.
        return BladeShapes.smooth((g - 0.22f) / (0.80f - 0.22f));
    }

    /** The masked texture for this player this frame, or null to use the untouched skin. */
    static @Nullable ResourceLocation texture(AbstractClientPlayer player) {
        BladeLimbsClient.Limbs limbs = BladeLimbsClient.of(player);
        if (limbs == null)
            return null;
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        int right = Math.round(cut(limbs.right, partial) * STEPS);
        int left = Math.round(cut(limbs.left, partial) * STEPS);
        int steel = Math.round(BladeShapes.smooth(limbs.steel.growth(partial)) * STEPS);
        // Nothing to draw: the caller uses the plain skin and no mask is created.
        if (right == 0 && left == 0 && steel == 0)
            return null;
        boolean x = limbs.right.shown() == BladeLimbs.ArmMode.X_BLADES
                || limbs.left.shown() == BladeLimbs.ArmMode.X_BLADES;

        PlayerSkin skin = player.getSkin();
        boolean slim = skin.model() == PlayerSkin.Model.SLIM;
        UUID id = player.getUUID();
        BladeSkinMask mask = MASKS.get(id);
        // A cached mask is bound to one skin texture and model, and any change rebuilds it from
        // fresh pixels.
        if (mask != null && !(mask.skin.equals(skin.texture()) && mask.slim == slim)) {
            MASKS.remove(id).close();   // skin or model changed
            mask = null;
        }
        if (mask == null) {
            Integer retry = RETRY.get(id);
            // After a failed read, no further read is tried for 40 ticks.
            if (retry != null && clock < retry)
                return null;

            int[] pixels = SkinPixels.read(skin.texture(), GRID, 512);
            if (pixels == null) {
                RETRY.put(id, clock + 40);
                return null;
            }
            RETRY.remove(id);
            mask = new BladeSkinMask(skin.texture(), slim, pixels);
            MASKS.put(id, mask);
        }
        mask.lastUsed = clock;
        mask.build(right, left, x, steel);
        return mask.location;
    }

    /**
     * Blit the masked pixels. {@code right}/{@code left} are the discrete cut (0..STEPS) per
     * arm, {@code steel} the steel tint's progress; rebuilt only when these change.
     */
    private void build(int right, int left, boolean x, int steel) {
        // Five bits per cut (0..16), one for X mode, and steel above those. Right 16, left 0,
        // steel 8 gives 16 | 8 << 11 = 16400.
        int key = right | left << 5 | (x ? 1 << 10 : 0) | steel << 11;
        if (key == builtKey)
            return;
        builtKey = key;
        NativeImage out = texture.getPixels();
        if (out == null)
            return;
        // Restore the untouched skin first. Clears and tint only ever overwrite, so a smaller cut
        // needs the original texels back.
        for (int y = 0; y < size; y++)
            for (int px = 0; px < size; px++)
                out.setPixelRGBA(px, y, source[y * size + px]);

        // Must match the from values of the in-arm shapes in BladeShapes (3.0 for X, 3.5
        // otherwise).
        float from = x ? 3.0f : 3.5f;
        int dx = slim ? 3 : 4;
        // Tint before cutting so the cleared texels stay transparent.
        if (steel > 0)
            steel(out, steel / (float) STEPS);
        // Right arm texels start at (40, 16), left arm at (32, 48).
        arm(out, 40, 16, dx, right / (float) STEPS, from);
        arm(out, 32, 48, dx, left / (float) STEPS, from);
        texture.upload();
    }

    /**
     * One arm's cut: per row of the arm's side faces, clears the texels the blade has reached,
     * then the end face once the cut passes the wrist.
     */
    private void arm(NativeImage out, int u0, int v0, int dx, float cut, float from) {
        if (cut <= 0f)
            return;
        int dz = 4;

        for (int rows = 0; rows < 12; rows++) {
            // Rows 0..11 give depths -1.5..9.5; with from 3.5, row 5 is the first that can be
            // reached.
            float y = rows - 2 + 0.5f;      // depth of this row's midheight along the arm
            if (!reached(y, cut, from))
                continue;
            int v = v0 + dz + rows;
            for (int c = 0; c < dz; c++) {
                float zw = 1.5f - c, ze = c - 1.5f;
                // Only columns with positive z are cut, and more of them with depth. With from
                // 3.5, the 0.5 column clears at y 4.5 and the 1.5 column from y 5.5.
                if (behind(zw, y, from))
                    clear(out, u0 + c, v);
                if (behind(ze, y, from))
                    clear(out, u0 + dz + dx + c, v);
            }
            // The back face clears once the row is 1.7 past from.
            if (behind(1.95f, y, from))
                for (int c = 0; c < dx; c++)
                    clear(out, u0 + 2 * dz + dx + c, v);
        }
        // The end face clears only once the cut reaches the last row's depth.
        if (reached(9.5f, cut, from))
            for (int j = 0; j < 2; j++)
                for (int c = 0; c < dx; c++)
                    clear(out, u0 + dz + dx + c, v0 + j);
    }

    /** At which steel progress (0..1) this layout texel gets tinted, by limb and position along it. */
    private float reach(int i) {
        int limb = limbOf[i];
        // Bytes are signed; masking reads along as 0..255.
        float a = (along[i] & 0xff) / 255f;
        return switch (limb) {
            case 0 -> 0.30f + 0.60f * (1f - a);
            // Smallest at a = 0.30 and at most 0.12, so this limb tints first.
            case 1 -> 0.12f * Math.abs(a - 0.30f) / 0.70f;
            case 2, 3 -> 0.15f + 0.85f * a;
            case 4, 5 -> 0.25f + 0.75f * a;
            // Any other limb code tints only at full progress.
            default -> 1f;
        };
    }

    /**
     * Paints the steel tint, driven by each texel's brightness, over every texel the front has
     * reached, with grain speckles, diagonal bands and a bright rim at the front.
     */
    private void steel(NativeImage out, float progress) {
        // Scaled past 1 so that at full progress every texel with reach up to 1 is tinted and the
        // rim (front < 1.1) has gone.
        float front = progress * 1.12f;
        for (int gy = 0; gy < GRID; gy++)
            for (int gx = 0; gx < GRID; gx++) {
                int i = gy * GRID + gx;
                // A negative limb code marks a texel outside every limb; it is never tinted.
                if (limbOf[i] < 0 || reach(i) > front)
                    continue;
                boolean rim = front < 1.1f && reach(i) > front - 0.08f;
                boolean band = (gx + gy) % 9 < 2;
                for (int y = gy * scale; y < (gy + 1) * scale; y++)
                    for (int x = gx * scale; x < (gx + 1) * scale; x++) {
                        int c = source[y * size + x];
                        int a = c >>> 24;
                        // Near-transparent pixels keep their source colour.
                        if (a < 26)
                            continue;
                        // The low byte is red, as in the ABGR packing setPixelRGBA uses.
                        float lum = ((c & 0xff) * 0.30f + (c >> 8 & 0xff) * 0.59f
                                + (c >> 16 & 0xff) * 0.11f) / 255f;
                        float k = (float) Math.pow(Math.min(1f, lum * 1.15f), 1.4);
                        // Blend from a dark steel at k 0 to a light one at k 1.
                        float r = 0x3A + (0xC4 - 0x3A) * k;
                        float g = 0x42 + (0xD0 - 0x42) * k;
                        float b = 0x56 + (0xE6 - 0x56) * k;
                        // Depends only on the layout texel, so grain and bands stay in place
                        // across rebuilds and skin scales.
                        int grain = (gx * 3 + gy * 7) % 17;
                        if (grain == 0) {
                            r = 250; g = 252; b = 255;
                        } else if (grain == 8) {
                            r *= 0.80f; g *= 0.80f; b *= 0.85f;
                        }
                        if (band) {
                            r = 0.5f * r + 0.5f * 0x3A;
                            g = 0.5f * g + 0.5f * 0x55;
                            b = 0.5f * b + 0.5f * 0xC8;
                        }
                        if (rim) {
                            r = g = b = 255;
                        }
                        // Packed back as ABGR with the source alpha.
                        out.setPixelRGBA(x, y, a << 24 | (int) b << 16 | (int) g << 8 | (int) r);
                    }
            }
    }

    /** Whether the cut has reached this depth along the arm. */
    private static boolean reached(float y, float cut, float from) {
        // 10 is where the in-arm blades end (ARM_START in BladeShapes). The 1.05 margin lets a
        // full cut cover the whole range; with from 3.5, depth 9.5 needs only 6 / 6.5 ≈ 0.92.
        return y >= from && (y - from) / (10f - from) <= cut * 1.05f;
    }

    /** Whether a face column at {@code z} lies within the blade's widening cut at depth {@code y}. */
    private static boolean behind(float z, float y, float from) {
        return z > 0f && z <= y - from + 0.25f;
    }

    /** Makes one layout texel fully transparent. */
    private void clear(NativeImage out, int gx, int gy) {
        for (int y = gy * scale; y < (gy + 1) * scale; y++)
            for (int x = gx * scale; x < (gx + 1) * scale; x++)
                out.setPixelRGBA(x, y, 0);
    }

    /**
     * Call once per client tick. Masks unused for 200 ticks release their texture.
     */
    static void tick() {
        clock++;
        Iterator<BladeSkinMask> it = MASKS.values().iterator();
        while (it.hasNext()) {
            BladeSkinMask m = it.next();
            if (clock - m.lastUsed > 200) {  // unused for 200 ticks: free the texture
                m.close();
                it.remove();
            }
        }
    }

    /**
     * Releases every mask's texture and forgets pending retries.
     */
    static void clear() {
        MASKS.values().forEach(BladeSkinMask::close);
        MASKS.clear();
        RETRY.clear();
    }

    @Override
    public void close() {
        Minecraft.getInstance().getTextureManager().release(location);
    }
}
