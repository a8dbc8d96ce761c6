package com.dravozo.client.haki;

import com.dravozo.client.logia.LogiaSkinLayout;
import com.dravozo.client.render.SkinPixels;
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
 * The armament coat on a player model, cut to the player's limbs. The texture is
 * built from the player's own skin at the skin's resolution, with each coated
 * texel darkened and every other texel left clear.
 */
final class HakiSkinCoat implements AutoCloseable {

    /** The Bayer 4x4 ordered-dither matrix that shapes the coat's threshold. */
    private static final int[] BAYER = {
            0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5
    };

    /**
     * One coat per player, dropped after 200 ticks unused. RETRY holds the clock
     * value before which a failed skin read is not tried again.
     */
    private static final Map<UUID, HakiSkinCoat> COATS = new HashMap<>();
    private static final Map<UUID, Integer> RETRY = new HashMap<>();
    /**
     * Counts tick() calls. lastUsed and RETRY are compared against it.
     */
    private static int clock;

    private final ResourceLocation skin;
    private final boolean slim;
    private final ResourceLocation location;
    private final DynamicTexture texture;
    private final int size;
    private final int scale;
    private final int[] source;

    /**
     * Filled by LogiaSkinLayout.classify for each cell of the 64 grid. A negative limb is never
     * coated, and along is read unsigned as 0-255.
     */
    private final byte[] limbOf = new byte[GRID * GRID];
    private final byte[] along = new byte[GRID * GRID];

    /** The mask the texture is currently cooked for. */
    private int builtMask = -1;
    private int lastUsed;

    /**
     * A threshold per texel of the 64 grid; the coat's alpha is derived from it,
     * so texels differ rather than all being drawn at the same darkness.
     */
    private final float[] threshold = new float[GRID * GRID];

    private static final int GRID = 64;

    /** The largest skin size read. */
    private static final int MAX_SIZE = 512;

    /**
     * Where the fist starts along the arm, on a 0-255 scale: the forearm is
     * [0, FIST_FROM) and the fist [FIST_FROM, 256).
     */
    private static final int FIST_FROM = 175;

    private HakiSkinCoat(ResourceLocation skin, boolean slim, int[] source) {
        this.skin = skin;
        this.slim = slim;
        this.source = source;

        // The source is square. scale maps skin pixels to grid cells, e.g. a 128-pixel skin gives
        // scale 2, two by two pixels per cell.
        final int side = (int) Math.round(Math.sqrt(source.length));
        this.size = side;
        this.scale = side / GRID;

        LogiaSkinLayout.classify(limbOf, along, slim);
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                final int i = y * GRID + x;
                // Ordered dither first, then a little noise to edge the shapes,
                // then on the arms and legs weighted by the position along the limb.
                final float ordered = (BAYER[(y & 3) * 4 + (x & 3)] + 0.5f) / 16f;
                final float noise = hash(x, y);
                float h = 0.6f * ordered + 0.4f * noise;
                // On limbs the threshold falls as along rises, darkening the coat toward the
                // high-along end, the fist end on an arm. At along 255 only 0.35 h remains.
                if (limbOf[i] >= 2) {
                    h = 0.65f * (1f - (along[i] & 0xFF) / 255f) + 0.35f * h;
                }
                // Kept above zero, since the alpha divides by it.
                threshold[i] = 0.1f + 0.9f * Math.max(0f, Math.min(1f, h));
            }
        }

        this.texture = new DynamicTexture(side, side, true);
        this.location = Minecraft.getInstance().getTextureManager().register(
                "dravozo_haki_coat", texture);
    }

    // --- Lifecycle ----------------------------------------------------------------

    static void tick() {
        clock++;
        final Iterator<HakiSkinCoat> it = COATS.values().iterator();
        while (it.hasNext()) {
            final HakiSkinCoat coat = it.next();
            // After 200 ticks without a texture() call, the coat is dropped and its texture
            // released.
            if (clock - coat.lastUsed > 4 * 50) {
                coat.close();
                it.remove();
            }
        }
    }

    static void clear() {
        COATS.values().forEach(HakiSkinCoat::close);
        COATS.clear();
        RETRY.clear();
    }

    /**
     * The coat texture for a player under a mask, or null while the player's
     * skin cannot be read yet.
     */
    static @Nullable ResourceLocation texture(AbstractClientPlayer player, int mask) {
        final PlayerSkin visual = player.getSkin();
        final boolean slim = visual.model() == PlayerSkin.Model.SLIM;
        final UUID who = player.getUUID();

        HakiSkinCoat coat = COATS.get(who);
        // A changed skin texture or model rebuilds the coat, since both the pixels and the limb
        // layout depend on them.
        if (coat != null && (!coat.skin.equals(visual.texture()) || coat.slim != slim)) {
            COATS.remove(who).close();
            coat = null;
        }
        if (coat == null) {
            final Integer backoff = RETRY.get(who);
            // Within 40 ticks of a failed read, return null without reading again.
            if (backoff != null && clock < backoff) {
                return null;
            }

            final int[] read = SkinPixels.read(visual.texture(), GRID, MAX_SIZE);
            if (read == null) {
                // Wait 40 ticks before reading the skin again.
                RETRY.put(who, clock + 40);
                return null;
            }
            RETRY.remove(who);

            coat = new HakiSkinCoat(visual.texture(), slim, read);
            COATS.put(who, coat);
        }
        // Touched before building so tick() keeps a coat that is in use.
        coat.lastUsed = clock;
        coat.build(mask);
        return coat.location;
    }

    // --- Cooking ------------------------------------------------------------------

    private void build(int mask) {
        // builtMask starts at -1 to force the first build. An unchanged mask skips the rewrite and
        // upload.
        if (mask == builtMask) {
            return;
        }
        builtMask = mask;

        final NativeImage out = texture.getPixels();
        if (out == null) {
            return;
        }

        for (int y = 0; y < size; y++) {
            final int gy = y / scale;
            for (int x = 0; x < size; x++) {
                final int i = gy * GRID + (x / scale);
                final int c = source[y * size + x];

                final int limb = limbOf[i];
                // Cleared: cells outside every limb, skin pixels with alpha below 26, and limbs
                // the mask leaves uncoated.
                if (limb < 0 || (c >>> 24) < 26 || !coated(mask, limb, along[i] & 0xFF)) {
                    out.setPixelRGBA(x, y, 0);
                    continue;
                }

                // The ink is borrowed from the skin rather than a constant grey:
                // its luminance is squeezed into a narrow dark range.
                final int lum = ((c & 0xFF) * 77
                        + (c >> 8 & 0xFF) * 150
                        + (c >> 16 & 0xFF) * 29) >> 8;
                // The weights 77 + 150 + 29 sum to 256, so lum is 0-255 and v lands in 16-42. The
                // channels v, v + 1 and v + 7 stay below 50.
                final int v = 16 + lum * 26 / 255;

                // Alpha from this texel's threshold, at least 26.
                final int alpha = Math.min(255, (int) Math.ceil(26f / threshold[i]));

                // A threshold of 0.1-1.0 gives alpha from 255 (capped from 260) down to 26, e.g.
                // 0.5 gives 52.
                out.setPixelRGBA(x, y,
                        (alpha << 24) | ((v + 7) << 16) | ((v + 1) << 8) | v);
            }
        }
        // Uploaded once per rebuild, after every texel is written.
        texture.upload();
    }

    /** Whether a texel of a limb is coated under the mask. */
    private static boolean coated(int mask, int limb, int along) {
        return switch (limb) {
            case 0 -> (mask & 0b1000_0000) != 0; // head
            case 1 -> (mask & 0b0100_0000) != 0; // chest
            // An arm is coated whole, or only from the fist on when just the fist is.
            case 2 -> (mask & 0b0100) != 0
                    || ((mask & 0b0001) != 0 && along >= FIST_FROM);
            case 3 -> (mask & 0b1000) != 0
                    || ((mask & 0b0010) != 0 && along >= FIST_FROM);
            case 4 -> (mask & 0b0001_0000) != 0;
            case 5 -> (mask & 0b0010_0000) != 0;
            default -> false;
        };
    }

    private static float hash(int x, int y) {
        // Returns a value in [0, 1) from the low 16 bits.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65536f;
    }

    @Override
    public void close() {
        // Releases the texture registered in the constructor. Callers remove the coat from COATS
        // themselves.
        Minecraft.getInstance().getTextureManager().release(location);
    }
}
