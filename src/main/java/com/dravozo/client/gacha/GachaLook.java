/*
 * Holds the shared colours and particle styles for the reward sequence, with helpers that turn a
 * tier into a number and pick or blend RGB colours. Every member is a static constant or a static
 * function with no shared mutable state, so callers need no setup or call order.
 */
package com.dravozo.client.gacha;

import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.gacha.GachaTier;

import net.minecraft.util.Mth;

/**
 * The reward sequence's common look: palette, particle styles and tier power.
 */
public final class GachaLook {

    private GachaLook() {
    }

    /**
     * Gold palette as 0xRRGGBB values without alpha, running from deep gold to near white.
     */
    public static final int GOLD = 0xFFC94A;
    public static final int GOLD_LIGHT = 0xFFE7A0;
    public static final int GOLD_WHITE = 0xFFF6DC;

    public static final ParticleStyle MOTE = ParticleStyle
            .colour(VfxSprites.GLOW)
            .life(28, 46).size(0.12F, 0.05F, 1F)
            .fade(0.15F, 0.55F)
            .additive(1F).emissive(2.2F).soft(0F)
            .drag(0.08F).gravity(-0.0015F)
            .spin(0F)
            .build();

    public static final ParticleStyle RAY = ParticleStyle
            .colour(VfxSprites.SPARK)
            .life(9, 15).size(0.34F, 0.2F, 1F)
            .fade(0.1F, 0.5F)
            .additive(1F).emissive(2.4F).soft(0F)
            .drag(0.02F).stretch(1.3F)
            .spin(0F)
            .build();

    public static final ParticleStyle GLINT = ParticleStyle
            .colour(VfxSprites.SPARK)
            .life(12, 22).size(0.18F, 0.06F, 1F)
            .fade(0F, 0.4F)
            .additive(1F).emissive(3F).soft(0F)
            .drag(0.05F).gravity(0.012F).stretch(0.5F)
            .spin(0F)
            .build();

    /**
     * A fixed life of exactly 3 ticks, unlike the ranged lives of the other styles.
     */
    public static final ParticleStyle HALO = ParticleStyle
            .colour(VfxSprites.GLOW)
            .life(3, 3).size(1F, 1F, 1F)
            .fade(0.25F, 0.4F)
            .additive(1F).emissive(1.6F).soft(0.4F)
            .drag(0F)
            .spin(0F)
            .build();

    public static final ParticleStyle RING = ParticleStyle
            .colour(VfxSprites.RING)
            .life(14, 16).size(0.6F, 5F, 0.5F)
            .fade(0F, 0.65F)
            .additive(1F).emissive(1.4F).soft(0F)
            .flat().spin(0F)
            .build();

    /** Weight of a tier, from 0 for common up to 3 for legendary. */
    public static float tierPower(GachaTier tier) {
        return switch (tier) {
            case COMMON -> 0f;
            case UNCOMMON -> 1f;
            case RARE -> 2f;
            case LEGENDARY -> 3f;
        };
    }

    public static int fruitColour(DevilFruit fruit) {
        // Masking with 0xFFFFFF drops any alpha byte, so the result matches the palette's RGB
        // form; a null fruit falls back to GOLD.
        return fruit == null ? GOLD : (fruit.theme().masteryColor() & 0xFFFFFF);
    }

    /**
     * Blends each 8-bit channel separately and truncates it, for example mix(0xFF0000, 0x0000FF,
     * 0.5) gives 127 red and 127 blue, 0x7F007F; alpha is dropped.
     */
    public static int mix(int a, int b, float t) {
        // Clamping keeps out-of-range t from extrapolating past either colour.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int c = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | c;
    }
}
