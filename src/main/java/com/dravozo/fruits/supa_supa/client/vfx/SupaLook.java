/*
 * Holds the colour palette and the particle styles for the Supa-Supa effects, each style built
 * once at class load through a ParticleStyle builder chain. The styles differ mainly in life
 * range, from 4–6 for GLINT up to 90–120 for SCRATCH_ICE, and in blending. The first five start
 * from of() with additive 1.0, while DUST, SNOW and the two scratch styles start from colour()
 * with lower additive values. DUST alone is occluding, and only the scratch styles are flat.
 * SpiralCinematic emits AIR_SLIT around its spinning wheel.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.sprite.VfxSprites;

/** Palette and reusable particle styles for the Supa-Supa effects. */
public final class SupaLook {

    /* ----------------------------- palette ------------------------------ */

    public static final int STEEL_WHITE = 0xEAF4FF;
    /**
     * Palette colours are written as 24-bit RGB hex literals.
     */
    public static final int ICE = 0x9CC8FF;
    public static final int INDIGO = 0x3A55C8;
    public static final int GOLD = 0xFFE7A0;

    /* ---------------------------- styles -------------------------------- */

    /** Bright metallic filings. */
    public static final ParticleStyle FILING = ParticleStyle
            .of(VfxSprites.SPARK, 5)
            .life(7, 14).size(0.14f, 0.05f, 1.0f)
            .fade(0f, 0.4f).heat(1.25f, 0.55f)
            .additive(1.0f).emissive(2.6f).soft(0f).drag(0.07f).gravity(0.03f)
            .stretch(0.7f).collide(0.35f)
            .spin(0f).build();

    /** Bright stretched sparks. */
    public static final ParticleStyle SPARK = ParticleStyle
            .of(VfxSprites.PACK_SPARK, 4)
            .life(8, 18).size(0.26f, 0.08f, 1.0f)
            .fade(0f, 0.3f).heat(1.5f, 0.85f)
            .additive(1.0f).emissive(3.4f).soft(0f).drag(0.04f).gravity(0.035f)
            .stretch(1.1f).collide(0.4f)
            .spin(0f).build();

    /** Long-lived drifting embers. */
    public static final ParticleStyle EMBER = ParticleStyle
            .of(VfxSprites.PACK_SPARK, 4)
            .life(30, 55).size(0.12f, 0.04f, 1.0f)
            .fade(0.1f, 0.5f).heat(1.3f, 0.6f)
            .additive(1.0f).emissive(3.0f).soft(0f)
            .drag(0.25f).gravity(0f).stretch(0f)
            .spin(0f).build();

    /** Short flash glint. */
    public static final ParticleStyle GLINT = ParticleStyle
            .of(VfxSprites.FLARE, 5)
            .life(4, 6).size(0.35f, 0.9f, 0.5f)
            .fade(0f, 0.6f).heat(1.15f, 0.7f)
            .additive(1.0f).emissive(3.5f).soft(0f).drag(0f)
            .spin(0.05f).build();

    /** Saw air cutting — short bright slashes of air shredded by the spinning blade. */
    public static final ParticleStyle AIR_SLIT = ParticleStyle
            .of(VfxSprites.SPARK, 5)
            .life(4, 7).size(0.5f, 0.25f, 1.0f)
            .fade(0.1f, 0.5f).heat(0.85f, 0.4f)
            .additive(1.0f).emissive(1.4f).soft(0f).drag(0.12f)
            .stretch(1.4f)
            .spin(0f).build();

    /** Occluding dust puffs. */
    public static final ParticleStyle DUST = ParticleStyle
            .colour(VfxSprites.SMOKE_PUFF)
            .life(18, 34).size(0.35f, 1.2f, 0.5f)
            .fade(0.1f, 0.6f).additive(0f).emissive(0f).soft(0.8f)
            .drag(0.08f).gravity(-0.002f)
            .spin(0.03f).occluding().build();

    /** Snow powder. */
    public static final ParticleStyle SNOW = ParticleStyle
            .colour(VfxSprites.SMOKE_PUFF)
            .life(10, 18).size(0.18f, 0.45f, 0.6f)
            .fade(0.05f, 0.6f).additive(0.25f).emissive(0.2f).soft(0.3f)
            .drag(0.08f).gravity(0.012f)
            .spin(0.05f).build();

    /** Long-lived flat scratch marks. */
    public static final ParticleStyle SCRATCH = ParticleStyle
            .colour(VfxSprites.SPARK)
            .life(70, 100).size(0.6f, 0.6f, 1.0f)
            .fade(0f, 0.7f).additive(0.15f).emissive(0f).soft(0f)
            .drag(0f).flat().spin(0f).build();

    /** Longer-lived, brighter variant of {@link #SCRATCH}. */
    public static final ParticleStyle SCRATCH_ICE = ParticleStyle
            .colour(VfxSprites.SPARK)
            .life(90, 120).size(0.6f, 0.6f, 1.0f)
            .fade(0f, 0.7f).additive(0.6f).emissive(0.3f).soft(0f)
            .drag(0f).flat().spin(0f).build();

    /**
     * The private constructor keeps this holder of static constants from being instantiated
     * elsewhere.
     */
    private SupaLook() {
    }
}
