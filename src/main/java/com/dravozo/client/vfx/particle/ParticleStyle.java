package com.dravozo.client.vfx.particle;

import com.dravozo.client.vfx.sprite.VfxSprites;

/**
 * Everything that defines how a particle group looks and behaves in the air. Built through
 * {@link Builder}; the resulting style is immutable.
 */
public final class ParticleStyle {
    /**
     * BILLBOARD is the builder default; flat() and stretch() each overwrite the mode, so whichever
     * of them is called last wins.
     */
    public enum Mode { BILLBOARD, STRETCH, FLAT }

    final VfxSprites.Sprite sprite;
    final int palette;               // -1 = full colour; otherwise a heat ramp index

    final int lifeMin;
    final int lifeMax;

    final float size0;               // size at birth
    final float size1;               // size at death
    final float sizePow;             // growth curve shape

    final float fadeIn;              // first fraction of life spent fading in
    final float fadeOut;             // last fraction spent fading out

    final float heat0;
    final float heat1;
    final float additive;
    final float emissive;

    final float soft;

    final float drag;
    final float gravity;

    final Mode mode;
    final float stretch;             // STRETCH length factor

    final boolean collide;
    final float bounce;

    final float spin;                // max spin, radians per tick
    final float fps;                 // >0 = this style is an animated strip stepping at this rate
    final boolean occluding;         // this style's quads belong in the world depth pre-pass

    /**
     * Copies every builder field, so later builder calls do not change a style that has already
     * been built.
     */
    private ParticleStyle(Builder b) {
        this.sprite = b.sprite;
        this.palette = b.palette;
        this.lifeMin = b.lifeMin;
        this.lifeMax = b.lifeMax;
        this.size0 = b.size0;
        this.size1 = b.size1;
        this.sizePow = b.sizePow;
        this.fadeIn = b.fadeIn;
        this.fadeOut = b.fadeOut;
        this.heat0 = b.heat0;
        this.heat1 = b.heat1;
        this.additive = b.additive;
        this.emissive = b.emissive;
        this.soft = b.soft;
        this.drag = b.drag;
        this.gravity = b.gravity;
        this.mode = b.mode;
        this.stretch = b.stretch;
        this.collide = b.collide;
        this.bounce = b.bounce;
        this.spin = b.spin;
        this.fps = b.fps;
        this.occluding = b.occluding;
    }

    /** A heat-tinted style using the given palette ramp. Full-colour styles use {@code colour}. */
    public static Builder of(VfxSprites.Sprite sprite, int palette) {
        return new Builder(sprite, palette);
    }

    /** A style that keeps the sprite's real colours. */
    public static Builder colour(VfxSprites.Sprite sprite) {
        return new Builder(sprite, -1);
    }

    public boolean heat() {
        // Only colour() fixes palette at -1, but of() with any negative palette also reads as full
        // colour here.
        return palette >= 0;
    }

    public static final class Builder {
        private final VfxSprites.Sprite sprite;
        private final int palette;

        /**
         * Defaults for any setter left uncalled: 20 to 30 ticks of life, growing from 0.5 to 1.0
         * with a linear curve.
         */
        private int lifeMin = 20, lifeMax = 30;
        private float size0 = 0.5f, size1 = 1.0f, sizePow = 1f;
        private float fadeIn = 0.1f, fadeOut = 0.3f;
        private float heat0 = 1.0f, heat1 = 1.0f;
        private float additive = 0f, emissive = 1.0f, soft = 0.5f;
        private float drag = 0.04f, gravity = 0f;
        private Mode mode = Mode.BILLBOARD;
        private float stretch = 0f;
        private boolean collide = false;
        private float bounce = 0.5f;
        private float spin = 0.05f;
        private float fps = 0f;
        private boolean occluding = false;

        /**
         * Sprite and palette are fixed at creation; none of the setters can change them.
         */
        private Builder(VfxSprites.Sprite sprite, int palette) {
            this.sprite = sprite;
            this.palette = palette;
        }

        /**
         * max is raised to min when smaller, so life(30, 10) yields a fixed 30-tick life.
         */
        public Builder life(int min, int max) { this.lifeMin = min; this.lifeMax = Math.max(min, max); return this; }
        public Builder size(float start, float end, float pow) { this.size0 = start; this.size1 = end; this.sizePow = pow; return this; }
        public Builder fade(float in, float out) { this.fadeIn = in; this.fadeOut = out; return this; }
        public Builder heat(float start, float end) { this.heat0 = start; this.heat1 = end; return this; }
        public Builder additive(float a) { this.additive = a; return this; }
        public Builder emissive(float e) { this.emissive = e; return this; }
        public Builder soft(float blocks) { this.soft = blocks; return this; }
        public Builder drag(float d) { this.drag = d; return this; }
        public Builder gravity(float g) { this.gravity = g; return this; }
        public Builder flat() { this.mode = Mode.FLAT; return this; }
        /**
         * The factor is stored even if a later flat() call switches the mode away from STRETCH.
         */
        public Builder stretch(float factor) { this.mode = Mode.STRETCH; this.stretch = factor; return this; }
        /**
         * Collision can only be switched on; there is no setter that turns it back off.
         */
        public Builder collide(float restitution) { this.collide = true; this.bounce = restitution; return this; }
        public Builder spin(float maxRadPerTick) { this.spin = maxRadPerTick; return this; }
        /** Animate the sprite at {@code fps}. */
        public Builder loop(float fps) { this.fps = fps; return this; }
        /** Mark the sprite as belonging to the world depth pre-pass. */
        public Builder occluding() { this.occluding = true; return this; }
        public ParticleStyle build() { return new ParticleStyle(this); }
    }
}
