/*
 * Maps each VFX sprite to a normalized UV rectangle with a frame grid for flipbook playback.
 * Sprites live in either a 2048x4096 atlas or a 4096x4096 explosion pack whose file depends on the
 * quality tier. Standalone textures such as ribbons, noise, the LUT and heat normals are named by
 * ResourceLocation and turned into GL texture ids through the texture manager. The private
 * packWanted flag is only ever set here, never cleared. Once wantPack runs, packId returns the
 * tier's pack texture instead of the atlas id.
 */
package com.dravozo.client.vfx.sprite;

import com.dravozo.DravoZo;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.config.CoreClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class VfxSprites {

    /**
     * A rectangle of the atlas ({@code atlas == 0}) or the pack ({@code atlas == 1}) plus its frame grid.
     */
    public record Sprite(float u0, float v0, float u1, float v1, int cols, int rows, int frames, int atlas) {

        /**
         * The left U of the given frame's cell.
         */
        public float frameU(int frame) {
            // Frames run left to right, then top to bottom. For FIRE_PUFF (u0 0, u1 0.5, 8
            // columns), frame 10 lands in column 2, giving 0 + 2 * 0.5 / 8 = 0.125.
            return u0 + (frame % cols) * (u1 - u0) / cols;
        }

        public float frameV(int frame) {
            // Integer division gives the row, so for FIRE_PUFF (v1 0.25, 8 columns, 8 rows), frame
            // 10 sits in row 1 at 0.03125. The result stays inside the rectangle only for frames
            // below cols * rows.
            return v0 + (frame / cols) * (v1 - v0) / rows;
        }

        /**
         * Width of one frame cell.
         */
        public float cellU() {
            return (u1 - u0) / cols;
        }

        /**
         * For SAND_RING, the height of 768 / 4096 = 0.1875 split over 4 rows gives 0.046875.
         */
        public float cellV() {
            return (v1 - v0) / rows;
        }
    }

    public static final ResourceLocation ATLAS = DravoZo.id("textures/vfx/atlas.png");
    public static final ResourceLocation LUT = DravoZo.id("textures/vfx/lut.png");
    public static final ResourceLocation FLAME_RIBBON = DravoZo.id("textures/vfx/flame_ribbon.png");
    public static final ResourceLocation LANCE = DravoZo.id("textures/vfx/lance.png");
    public static final ResourceLocation NOISE = DravoZo.id("textures/vfx/noise.png");
    public static final ResourceLocation HEAT_NORMAL = DravoZo.id("textures/vfx/heat_normal.png");
    public static final ResourceLocation LIGHTNING = DravoZo.id("textures/vfx/lightning_branches.png");
    public static final ResourceLocation CRACKLE = DravoZo.id("textures/vfx/crackle.png");
    public static final ResourceLocation VEIL_SHEEN = DravoZo.id("textures/vfx/veil_sheen.png");
    public static final ResourceLocation SAND_STREAM = DravoZo.id("textures/vfx/sand_stream.png");
    public static final ResourceLocation SAND_SHEET = DravoZo.id("textures/vfx/sand_sheet.png");
    /**
     * The explosion pack texture, high quality.
     */
    public static final ResourceLocation PACK_HI = DravoZo.id("textures/vfx/explosion_hi.png");
    /**
     * The explosion pack texture for the medium quality tier.
     */
    public static final ResourceLocation PACK_MED = DravoZo.id("textures/vfx/explosion_med.png");

    public static final int FIRE = 0;
    public static final int THUNDER = 1;
    public static final int SMOKE = 2;
    public static final int BLACKBODY = 4;
    public static final int STEEL = 5;
    /**
     * The arguments are pixel x, y, width, height, then columns, rows and frame count. FIRE_PUFF
     * is an 8x8 grid of 128-pixel cells holding 64 frames.
     */
    public static final Sprite FIRE_PUFF = px(0, 0, 1024, 1024, 8, 8, 64);
    public static final Sprite FIREBALL = px(1024, 0, 1024, 1024, 8, 8, 64);
    public static final Sprite FLARE = px(1024, 1024, 256, 256, 1, 1, 1);
    public static final Sprite EMBER = px(1920, 1024, 32, 32, 1, 1, 1);
    public static final Sprite SPARK = px(1952, 1024, 64, 16, 1, 1, 1);
    public static final Sprite SCORCH_GLOW = px(1536, 1280, 512, 512, 1, 1, 1);
    public static final Sprite CLAW_GLOW = px(1280, 1792, 256, 256, 1, 1, 1);
    public static final Sprite SMOKE_PUFF = px(0, 1024, 1024, 1024, 8, 8, 64);
    public static final Sprite RING = px(1280, 1024, 256, 256, 1, 1, 1);
    public static final Sprite GLOW = px(1792, 1024, 128, 128, 1, 1, 1);
    public static final Sprite SCORCH = px(1024, 1280, 512, 512, 1, 1, 1);
    public static final Sprite CLAW = px(1024, 1792, 256, 256, 1, 1, 1);
    public static final Sprite SAND_PLUME = px(0, 2048, 1024, 1024, 8, 8, 64);
    public static final Sprite SAND_RING = px(1024, 2048, 768, 768, 4, 4, 16);
    public static final Sprite SAND_DECAL = px(1792, 2048, 256, 256, 1, 1, 1);
    public static final Sprite[] SAND_GRAINS = {
            px(1536, 1792, 128, 128, 1, 1, 1),
            px(1664, 1792, 128, 128, 1, 1, 1),
            px(1792, 1792, 128, 128, 1, 1, 1),
            px(1920, 1792, 128, 128, 1, 1, 1)
    };
    public static final Sprite SAND_CLUMP = px(0, 3072, 1024, 1024, 4, 4, 16);
    public static final Sprite SAND_STREAK = px(1536, 1920, 128, 32, 1, 1, 1);

    public static final Sprite RING_NORMAL = px(1536, 1024, 256, 256, 1, 1, 1);

    // === The explosion kit (PACK_HI / PACK_MED) ===

    public static final Sprite PACK_FIREBALL = pack(0, 0, 2048, 2048, 8, 8, 64);
    /**
     * Pack sprites carry atlas index 1 and use pack pixel coordinates. PACK_SMOKE, for example,
     * starts at u0 = 2048 / 4096 = 0.5.
     */
    public static final Sprite PACK_SMOKE = pack(2048, 0, 2048, 2048, 8, 8, 64);
    public static final Sprite PACK_MUSHROOM = pack(0, 2048, 2048, 2048, 8, 8, 64);
    public static final Sprite PACK_DUST_RING = pack(2048, 2048, 1024, 1024, 4, 4, 16);
    public static final Sprite PACK_COLUMN = pack(3072, 2048, 1024, 1024, 4, 4, 16);
    public static final Sprite PACK_SCORCH = pack(2048, 3072, 512, 512, 1, 1, 1);
    public static final Sprite PACK_SOOT = pack(2560, 3072, 512, 512, 1, 1, 1);
    public static final Sprite PACK_STREAK = pack(3072, 3072, 512, 128, 1, 1, 1);
    public static final Sprite PACK_SHOCK_RING = pack(3072, 3200, 256, 256, 1, 1, 1);
    public static final Sprite PACK_SPARK = pack(3328, 3200, 128, 32, 1, 1, 1);
    public static final Sprite PACK_EMBER = pack(3456, 3200, 64, 64, 1, 1, 1);
    public static final Sprite[] PACK_DEBRIS = {
            pack(3520, 3200, 64, 64, 1, 1, 1),
            pack(3584, 3200, 64, 64, 1, 1, 1),
            pack(3648, 3200, 64, 64, 1, 1, 1),
            pack(3712, 3200, 64, 64, 1, 1, 1)
    };
    public static final Sprite WAX_SPLASH = px(1024, 2816, 512, 512, 4, 4, 16);
    public static final Sprite CANDLE_FLAME = px(1536, 2816, 512, 512, 4, 4, 16);

    public static final Sprite WAX_BEAD = px(1024, 3328, 64, 64, 1, 1, 1);
    public static final Sprite[] WAX_FLAKES = {
            px(1088, 3328, 64, 64, 1, 1, 1),
            px(1152, 3328, 64, 64, 1, 1, 1),
            px(1216, 3328, 64, 64, 1, 1, 1),
            px(1280, 3328, 64, 64, 1, 1, 1)
    };
    public static final Sprite WAX_GLOSS = px(1344, 3328, 128, 32, 1, 1, 1);
    public static final Sprite WAX_PUDDLE = px(1024, 3392, 256, 256, 1, 1, 1);
    public static final Sprite WAX_CRACK = px(1280, 3392, 256, 256, 1, 1, 1);
    public static final ResourceLocation WAX_STREAM = DravoZo.id("textures/vfx/wax_stream.png");

    public static final ResourceLocation CUT_RIBBON = DravoZo.id("textures/vfx/cut_ribbon.png");
    private static boolean packWanted;

    /**
     * A pixel rectangle of the 2048x4096 atlas.
     */
    private static Sprite px(int x, int y, int w, int h, int cols, int rows, int frames) {
        // The atlas is not square, so x and y need separate scales. SPARK at (1952, 1024, 64, 16)
        // becomes u 0.953125 to 0.984375 and v 0.25 to 0.25390625.
        final float s = 1f / 2048, v = 1f / 4096;
        return new Sprite(x * s, y * v, (x + w) * s, (y + h) * v, cols, rows, frames, 0);
    }

    /**
     * A pixel rectangle of the 4096x4096 explosion pack.
     */
    private static Sprite pack(int x, int y, int w, int h, int cols, int rows, int frames) {
        // The pack is square, so one scale serves both axes.
        final float s = 1f / 4096;
        return new Sprite(x * s, y * s, (x + w) * s, (y + h) * s, cols, rows, frames, 1);
    }

    /**
     * The pack texture for the current quality tier.
     */
    public static ResourceLocation packTexture() {
        // Only the MEDIUM tier picks the medium pack; every other tier gets the high-quality one.
        return VfxSettings.tier() == CoreClientConfig.CinematicQuality.MEDIUM ? PACK_MED : PACK_HI;
    }

    /**
     * Declares that a {@code PACK_*} sprite is drawn, so the pack texture gets bound.
     */
    public static void wantPack() {
        packWanted = true;
    }

    /**
     * The pack texture's id once it is wanted, otherwise the given atlas id, so the sampler is always valid.
     */
    public static int packId(int atlasId) {
        // Until a pack sprite is declared, the pack sampler gets the atlas id passed in, so it
        // still has a real texture bound without touching the pack file.
        return packWanted ? id(packTexture()) : atlasId;
    }

    public static int id(ResourceLocation texture) {
        // The id is looked up through the texture manager on every call; nothing is cached here.
        return Minecraft.getInstance().getTextureManager().getTexture(texture).getId();
    }

    private VfxSprites() {
    }
}
