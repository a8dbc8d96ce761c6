package com.dravozo.client.vfx.particle;

import com.dravozo.client.vfx.sprite.VfxSprites;

/** Shared particle style presets. */
public final class VfxPresets {
    /**
     * Only static presets live here; the private constructor keeps the class from being
     * instantiated.
     */
    private VfxPresets() {}

    // === Fire ===

    /** Flame puff with a heat cycle that slowly rises. */
    public static final ParticleStyle FIRE_PUFF = ParticleStyle.of(VfxSprites.FIRE_PUFF, 0)
            .life(14, 22).size(0.6f, 1.7f, 0.6f).fade(0.05f, 0.35f)
            .heat(1.3f, 0.75f).additive(0.6f).emissive(1.4f).soft(0.6f).drag(0.08f).gravity(-0.012f).spin(0.06f)
            .build();

    /** Short, hotter flame licks. */
    public static final ParticleStyle FIRE_TONGUE = ParticleStyle.of(VfxSprites.FIRE_PUFF, 0)
            .life(8, 12).size(0.35f, 0.85f, 0.7f).fade(0.05f, 0.4f)
            .heat(1.45f, 0.9f).additive(0.85f).emissive(2.0f).soft(0.3f).drag(0.12f).gravity(-0.008f).spin(0.1f)
            .build();

    /** Little glowing motes that rise and wink out. */
    public static final ParticleStyle EMBER = ParticleStyle.of(VfxSprites.EMBER, 0)
            .life(25, 50).size(0.13f, 0.05f, 1.0f).fade(0.05f, 0.40f)
            .heat(1.30f, 0.5f).additive(1.0f).emissive(3.0f).soft(0f).drag(0.03f).gravity(-0.004f).spin(0f)
            .build();

    /** Hot sparks: bright stretched streaks pulled by gravity. */
    public static final ParticleStyle SPARK = ParticleStyle.of(VfxSprites.SPARK, 0)
            .life(10, 22).size(0.28f, 0.12f, 1.0f).fade(0f, 0.35f)
            .heat(1.45f, 0.6f).additive(1.0f).emissive(3.5f).soft(0f).drag(0.03f).gravity(0.035f).stretch(1.0f).collide(0.45f)
            .spin(0f)
            .build();

    /** Short glow flash, tinted by the caller. */
    public static final ParticleStyle GLOW = ParticleStyle.colour(VfxSprites.GLOW)
            .life(4, 6).size(1.0f, 1.0f, 1.0f).fade(0.2f, 0.5f)
            .additive(1.0f).emissive(1.5f).soft(1.0f).drag(0f).spin(0f)
            .build();

    /** Muzzle/impact flash with a heat cycle. */
    public static final ParticleStyle FLARE = ParticleStyle.of(VfxSprites.FLARE, 0)
            .life(6, 8).size(2.0f, 6.0f, 0.4f).fade(0f, 0.6f)
            .heat(1.3f, 0.6f).additive(1.0f).emissive(4.0f).soft(0.3f).drag(0f).spin(0.02f)
            .build();

    // === Smoke / dust ===

    /** Dark soft smoke puffs, tinted by the caller; occluding. */
    public static final ParticleStyle SMOKE = ParticleStyle.colour(VfxSprites.SMOKE_PUFF)
            .life(40, 70).size(1.2f, 3.6f, 0.5f).fade(0.15f, 0.50f)
            .additive(0f).emissive(0f).soft(1.2f).drag(0.04f).gravity(-0.006f).spin(0.02f)
            .occluding()
            .build();

    /** Slow, low-hanging soot smoke sharing the smoke sprite. */
    public static final ParticleStyle SOOT = ParticleStyle.colour(VfxSprites.SMOKE_PUFF)
            .life(44, 74).size(0.9f, 3.3f, 0.45f).fade(0.03f, 0.50f)
            .additive(0f).emissive(0f).soft(1.1f).drag(0.085f).gravity(-0.0015f).spin(0.025f)
            .build();

    /** Small ground dust / grit bursts (landings, skids, footfalls). */
    public static final ParticleStyle DUST = ParticleStyle.colour(VfxSprites.SMOKE_PUFF)
            .life(18, 30).size(0.8f, 2.4f, 0.5f).fade(0.10f, 0.60f)
            .additive(0f).emissive(0f).soft(0.8f).drag(0.10f).gravity(-0.002f).spin(0.03f)
            .occluding()
            .build();

    // === Blasts ===

    /** Rolling fireball with a heat cycle. */
    public static final ParticleStyle FIREBALL = ParticleStyle.of(VfxSprites.FIREBALL, 0)
            .life(24, 30).size(2.5f, 6.0f, 0.5f).fade(0f, 0.25f)
            .heat(1.30f, 0.9f).additive(0.35f).emissive(1.6f).soft(1.5f).drag(0.05f).gravity(-0.010f).spin(0.01f)
            .build();

    // === Magic ===

    /** Flat ground char mark. */
    public static final ParticleStyle SCORCH = ParticleStyle.colour(VfxSprites.SCORCH)
            .life(100, 100).size(1.0f, 1.0f, 1.0f).fade(0.05f, 0.40f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .occluding()
            .build();

    /** Glowing cracks etched into the scorch. */
    public static final ParticleStyle SCORCH_GLOW = ParticleStyle.of(VfxSprites.SCORCH_GLOW, 0)
            .life(80, 80).size(1.0f, 1.0f, 1.0f).fade(0.05f, 0.30f)
            .heat(1.15f, 0.1f).additive(1.0f).emissive(1.5f).soft(0f).flat().spin(0f)
            .build();

    /** Flat glow pooled on the ground. */
    public static final ParticleStyle GROUND_GLOW = ParticleStyle.colour(VfxSprites.GLOW)
            .life(3, 3).size(1.0f, 1.0f, 1.0f).fade(0.30f, 0.40f)
            .additive(1.0f).emissive(0.5f).soft(0f).flat().spin(0f)
            .build();

    /** Expanding flat shockwave ring. */
    public static final ParticleStyle RING_WAVE = ParticleStyle.colour(VfxSprites.RING)
            .life(9, 11).size(1.0f, 6.5f, 0.55f).fade(0f, 0.7f)
            .additive(1.0f).emissive(0.9f).soft(0f).flat().spin(0f)
            .build();

    // === Thunder ===

    /** Thunder spark: stretched, colliding streak. */
    public static final ParticleStyle THUNDER_SPARK = ParticleStyle.of(VfxSprites.SPARK, 1)
            .life(8, 16).size(0.30f, 0.12f, 1.0f).fade(0f, 0.35f)
            .heat(1.40f, 0.7f).additive(1.0f).emissive(3.5f).soft(0f).drag(0.06f).gravity(0.020f).stretch(1.2f).collide(0.4f)
            .spin(0f)
            .build();

    /** Longer, more stretched thunder shards. */
    public static final ParticleStyle THUNDER_SHARD = ParticleStyle.of(VfxSprites.SPARK, 1)
            .life(10, 18).size(0.55f, 0.15f, 0.8f).fade(0f, 0.40f)
            .heat(1.30f, 0.6f).additive(1.0f).emissive(3.0f).soft(0f).drag(0.09f).gravity(0.008f).stretch(1.6f)
            .spin(0f)
            .build();

    /** Small crawling charge mote. */
    public static final ParticleStyle THUNDER_MOTE = ParticleStyle.of(VfxSprites.EMBER, 1)
            .life(14, 26).size(0.15f, 0.05f, 1.0f).fade(0.10f, 0.40f)
            .heat(1.35f, 0.7f).additive(1.0f).emissive(3.0f).soft(0f).drag(0.05f).gravity(-0.002f).spin(0f)
            .build();

    /** Thunder-variant flame puff. */
    public static final ParticleStyle THUNDER_PUFF = ParticleStyle.of(VfxSprites.FIRE_PUFF, 1)
            .life(10, 16).size(0.5f, 1.3f, 0.6f).fade(0.05f, 0.40f)
            .heat(1.25f, 0.7f).additive(0.9f).emissive(1.8f).soft(0.5f).drag(0.10f).gravity(-0.008f).spin(0.08f)
            .build();

    /** Star-burst glint at the strike point. */
    public static final ParticleStyle THUNDER_FLARE = ParticleStyle.of(VfxSprites.FLARE, 1)
            .life(6, 8).size(2.0f, 6.0f, 0.4f).fade(0f, 0.6f)
            .heat(1.30f, 0.6f).additive(1.0f).emissive(4.0f).soft(0.3f).drag(0f).spin(0.02f)
            .build();

    /** Violet cracks using the scorch-glow sprite. */
    public static final ParticleStyle CRACKS_VIOLET = ParticleStyle.of(VfxSprites.SCORCH_GLOW, 1)
            .life(90, 90).size(1.0f, 1.0f, 1.0f).fade(0.04f, 0.35f)
            .heat(1.25f, 0.1f).additive(1.0f).emissive(1.8f).soft(0f).flat().spin(0f)
            .build();

    /** Glass glint: small bright colliding streak. */
    public static final ParticleStyle GLASS_GLINT = ParticleStyle.colour(VfxSprites.SPARK)
            .life(10, 18).size(0.20f, 0.08f, 1.0f).fade(0f, 0.40f)
            .additive(1.0f).emissive(2.6f).soft(0f).drag(0.03f).gravity(0.030f).stretch(0.5f).collide(0.35f)
            .spin(0f)
            .build();

    /** Glass dust: tiny slow-falling glowing motes. */
    public static final ParticleStyle GLASS_DUST = ParticleStyle.colour(VfxSprites.GLOW)
            .life(12, 24).size(0.14f, 0.06f, 1.0f).fade(0.10f, 0.40f)
            .additive(1.0f).emissive(1.8f).soft(0f).drag(0.06f).gravity(0.004f).spin(0f)
            .build();

    // === Sand ===

    /** Kicked-up sand plume. */
    public static final ParticleStyle SAND_PLUME = ParticleStyle.colour(VfxSprites.SAND_PLUME)
            .life(26, 40).size(0.8f, 2.4f, 0.5f).fade(0.04f, 0.35f)
            .additive(0f).emissive(0f).soft(0.8f).drag(0.07f).gravity(0.0025f).spin(0.02f)
            .build();

    /** Sand puffs: shorter-lived and with more drag than the plume. */
    public static final ParticleStyle SAND_PUFF = ParticleStyle.colour(VfxSprites.SAND_PLUME)
            .life(12, 20).size(0.45f, 1.3f, 0.5f).fade(0.03f, 0.40f)
            .additive(0f).emissive(0f).soft(0.5f).drag(0.12f).gravity(0.004f).spin(0.05f)
            .build();

    /** Lingering sand haze: long-lived, slow, very soft. */
    public static final ParticleStyle SAND_HAZE = ParticleStyle.colour(VfxSprites.SAND_PLUME)
            .life(50, 80).size(2.5f, 5.5f, 0.6f).fade(0.20f, 0.50f)
            .additive(0f).emissive(0f).soft(1.5f).drag(0.05f).gravity(-0.001f).spin(0.01f)
            .build();

    /** Growing sand ring. */
    public static final ParticleStyle SAND_RING = ParticleStyle.colour(VfxSprites.SAND_RING)
            .life(14, 18).size(0.7f, 1.9f, 0.5f).fade(0f, 0.40f)
            .additive(0f).emissive(0f).soft(0.3f).drag(0.15f).spin(0.02f)
            .build();

    /** Sand grains, one style per sprite variant; filled in the static block below. */
    public static final ParticleStyle[] SAND_GRAINS = new ParticleStyle[VfxSprites.SAND_GRAINS.length];

    /** Stretched sand streak. */
    public static final ParticleStyle SAND_STREAK = ParticleStyle.colour(VfxSprites.SAND_STREAK)
            .life(8, 12).size(0.45f, 0.55f, 1.0f).fade(0.10f, 0.50f)
            .additive(0f).emissive(0f).soft(0f).drag(0.02f).stretch(0.35f).spin(0f)
            .build();

    /** Flat sand decal left on the ground. */
    public static final ParticleStyle SAND_DECAL = ParticleStyle.colour(VfxSprites.SAND_DECAL)
            .life(140, 140).size(1.0f, 1.0f, 1.0f).fade(0.03f, 0.35f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .build();

    /** Flat contact shadow blob. */
    public static final ParticleStyle SHADOW = ParticleStyle.colour(VfxSprites.GLOW)
            .life(2, 2).size(1.0f, 1.0f, 1.0f)
            .fade(0.30f, 0.30f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .build();

    static {
        // Static initialisers run in source order, so SAND_GRAINS already exists here but holds
        // only nulls until this loop finishes. A field initialiser placed above this block that
        // read SAND_GRAINS would see those nulls. The loop bound is the length of the array
        // itself, which was sized from VfxSprites.SAND_GRAINS, so index i always has a matching
        // sprite. An empty sprite array leaves SAND_GRAINS empty, and the loop does nothing.
        for (int i = 0; i < SAND_GRAINS.length; i++) {
            // Every grain style gets the same settings and only the sprite differs, so callers can
            // pick a variant by index without changing its motion. Gravity is positive, as on
            // SPARK, whose comment says it is pulled by gravity; presets described as rising use
            // negative values.
            SAND_GRAINS[i] = ParticleStyle.colour(VfxSprites.SAND_GRAINS[i])
                    .life(18, 34).size(0.36f, 0.42f, 1.0f).fade(0.02f, 0.30f)
                    .additive(0f).emissive(0f).soft(0f).drag(0.02f).gravity(0.035f).collide(0.12f).spin(0.04f)
                    .build();
        }
    }

    /**
     * SPEED_LINE reuses the spark sprite but shares little else with SPARK. Its life is 4 to 6
     * against 10 to 22, its emissive is 0.2 instead of 3.5, its drag is 0, and it has no gravity
     * or collide call. It reads neither preset array, so its place after the sand block has no
     * effect on it.
     */
    public static final ParticleStyle SPEED_LINE = ParticleStyle.colour(VfxSprites.SPARK)
            .life(4, 6).size(0.22f, 0.14f, 1.0f).fade(0.20f, 0.50f)
            .additive(1.0f).emissive(0.2f).soft(0f).drag(0f).stretch(0.45f).spin(0f)
            .build();

    /** The warning shape: a short-lived flat bright ring. */
    public static final ParticleStyle TELEGRAPH = ParticleStyle.colour(VfxSprites.RING)
            .life(3, 3).size(1.4f, 0.7f, 1.4f).fade(0.25f, 0.10f)
            .additive(1.0f).emissive(1.6f).soft(0f).flat().spin(0f)
            .build();

    /**
     * SCORCH_RING uses the same RING sprite as RING_WAVE and TELEGRAPH. Unlike those two, it sets
     * additive and emissive to 0 and is marked occluding, which matches SCORCH and CLAW_SOOT
     * rather than the bright rings. Both life bounds are 160, longer than SCORCH at 100 and
     * CLAW_SOOT at 140.
     */
    public static final ParticleStyle SCORCH_RING = ParticleStyle.colour(VfxSprites.RING)
            .life(160, 160).size(1.0f, 1.0f, 1.0f).fade(0.03f, 0.35f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .occluding()
            .build();

    /** Flat claw-mark soot; occluding. */
    public static final ParticleStyle CLAW_SOOT = ParticleStyle.colour(VfxSprites.CLAW)
            .life(140, 140).size(1.0f, 1.0f, 1.0f).fade(0.02f, 0.35f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .occluding()
            .build();

    /** Glowing claw mark with a heat cycle; fades before the soot. */
    public static final ParticleStyle CLAW_GLOW = ParticleStyle.of(VfxSprites.CLAW_GLOW, 0)
            .life(70, 70).size(1.0f, 1.0f, 1.0f).fade(0.02f, 0.40f)
            .heat(1.25f, 0.12f).additive(1.0f).emissive(2.0f).soft(0f).flat().spin(0f)
            .build();

    // === Blast set: fireball / smoke / dust ring / ground scorch ===

    /** Blast fireball from the pack sprites. */
    public static final ParticleStyle BLAST_FIREBALL = ParticleStyle.of(VfxSprites.PACK_FIREBALL, 4)
            .life(24, 32).size(0.80f, 1.15f, 0.5f).fade(0f, 0.12f)
            .heat(1.05f, 0.72f).additive(1.0f).emissive(1.7f).soft(1.5f).drag(0.06f).gravity(-0.006f).spin(0.004f)
            .build();

    /** Long-lived blast smoke. */
    public static final ParticleStyle BLAST_SMOKE = ParticleStyle.colour(VfxSprites.PACK_SMOKE)
            .life(70, 120).size(0.70f, 1.60f, 0.55f).fade(0.04f, 0.45f)
            .additive(0f).emissive(0f).soft(1.6f).drag(0.05f).gravity(-0.004f).spin(0.004f)
            .build();

    /** Long-lived mushroom plume. */
    public static final ParticleStyle BLAST_MUSHROOM = ParticleStyle.colour(VfxSprites.PACK_MUSHROOM)
            .life(150, 150).size(1.0f, 1.12f, 1.0f).fade(0.02f, 0.22f)
            .additive(0f).emissive(0.25f).soft(2.0f).drag(0).spin(0f)
            .build();

    /** Flat ground dust-ring burst. */
    public static final ParticleStyle BLAST_DUST_RING = ParticleStyle.colour(VfxSprites.PACK_DUST_RING)
            .life(30, 36).size(0.70f, 1.50f, 0.6f).fade(0f, 0.40f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .build();

    /** Rising smoke column with a looping sprite sheet. */
    public static final ParticleStyle BLAST_COLUMN = ParticleStyle.colour(VfxSprites.PACK_COLUMN)
            .life(70, 90).size(1.0f, 1.5f, 1.0f).fade(0.18f, 0.45f)
            .additive(0f).emissive(0f).soft(1.5f).drag(0.02f).gravity(-0.012f).loop(9)
            .spin(0f)
            .build();

    /** Long-lived ground scorch mark. */
    public static final ParticleStyle BLAST_SCORCH = ParticleStyle.colour(VfxSprites.PACK_SCORCH)
            .life(600, 600).size(1.0f, 1.0f, 1.0f).fade(0.01f, 0.30f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .build();

    /** Flat soot decal for the blast site. */
    public static final ParticleStyle BLAST_SOOT = ParticleStyle.colour(VfxSprites.PACK_SOOT)
            .life(480, 480).size(1.0f, 1.0f, 1.0f).fade(0.02f, 0.35f)
            .additive(0f).emissive(0f).soft(0f).flat().spin(0f)
            .build();

    /** Short hot shard streaks. */
    public static final ParticleStyle BLAST_STREAK = ParticleStyle.of(VfxSprites.PACK_STREAK, 4)
            .life(5, 6).size(1.0f, 1.35f, 0.5f).fade(0f, 0.70f)
            .heat(1.3f, 0.75f).additive(1.0f).emissive(3.0f).soft(0f).spin(0f)
            .build();

    // === Explosions ===

    /** Flat shock ring that grows while fading. */
    public static final ParticleStyle BLAST_RING = ParticleStyle.colour(VfxSprites.PACK_SHOCK_RING)
            .life(10, 12).size(0.25f, 1.0f, 0.45f).fade(0f, 0.65f)
            .additive(0.7f).emissive(0.6f).soft(0f).flat().spin(0f)
            .build();

    /** The same shock ring, not laid flat, slightly shorter-lived and more additive. */
    public static final ParticleStyle BLAST_RING_UP = ParticleStyle.colour(VfxSprites.PACK_SHOCK_RING)
            .life(9, 11).size(0.25f, 1.0f, 0.45f).fade(0f, 0.65f)
            .additive(0.8f).emissive(0.6f).soft(0f).spin(0f)
            .build();

    /** Explosion spark: stretched, colliding streak with a heat cycle. */
    public static final ParticleStyle BLAST_SPARK = ParticleStyle.of(VfxSprites.PACK_SPARK, 4)
            .life(12, 26).size(0.34f, 0.12f, 1.0f).fade(0f, 0.30f)
            .heat(1.35f, 0.55f).additive(1.0f).emissive(3.5f).soft(0f).drag(0.035f).gravity(0.030f).stretch(1.1f).collide(0.40f)
            .spin(0f)
            .build();

    /** Explosion ember: small rising glowing mote with a heat cycle. */
    public static final ParticleStyle BLAST_EMBER = ParticleStyle.of(VfxSprites.PACK_EMBER, 4)
            .life(30, 70).size(0.13f, 0.05f, 1.0f).fade(0.05f, 0.40f)
            .heat(1.20f, 0.45f).additive(1.0f).emissive(3.0f).soft(0f).drag(0.03f).gravity(-0.003f).spin(0f)
            .build();

    /** Debris chunks, one style per sprite variant. */
    public static final ParticleStyle[] BLAST_DEBRIS = new ParticleStyle[VfxSprites.PACK_DEBRIS.length];

    static {
        // The sand block's ordering rule applies here too. BLAST_DEBRIS is sized from
        // VfxSprites.PACK_DEBRIS before this block runs and holds nulls until the loop completes.
        // Both static blocks finish during class initialisation, so other classes reading these
        // arrays see them filled, barring circular initialisation.
        for (int i = 0; i < BLAST_DEBRIS.length; i++) {
            // Debris spins at 0.35, far above any other preset here; the next highest is 0.1 on
            // FIRE_TONGUE. It also has the strongest gravity, 0.040 against 0.035 for SPARK and
            // the sand grains. It collides like the spark presets, and its fade starts at 0, as on
            // the other streaks and blasts.
            BLAST_DEBRIS[i] = ParticleStyle.colour(VfxSprites.PACK_DEBRIS[i])
                    .life(40, 70).size(0.36f, 0.36f, 1.0f).fade(0f, 0.25f)
                    .additive(0f).emissive(0f).soft(0f).drag(0.01f).gravity(0.040f).collide(0.35f).spin(0.35f)
                    .build();
        }
    }
}
