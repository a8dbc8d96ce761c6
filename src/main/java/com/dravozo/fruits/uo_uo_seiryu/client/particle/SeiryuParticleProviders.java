package com.dravozo.fruits.uo_uo_seiryu.client.particle;

import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Client particle factories for Seiryu's pixel fragments.
 * <ul>
 * <li><b>FLAME / EMBER</b> — a rising fire core and a longer-lived, smaller ember.</li>
 * <li><b>CLOUD / STORM_CLOUD</b> — a cloud wisp that fades in; the storm variant is larger
 *     and lives longer.</li>
 * <li><b>SCALE_SHARD</b> — a falling, spinning scale shard.</li>
 * <li><b>GOLD_SPARK / BOLT_SPARK / VIOLET_SPARK</b> — short-lived sparks.</li>
 * </ul>
 * Flame, ember and the sparks render full-bright. Flame, gold spark and violet spark
 * <b>animate</b> through their sprite-sheet frames over their lifetime; the others pick one
 * sprite at spawn.
 */
public final class SeiryuParticleProviders {
    /**
     * Packed light value with block and sky light both at level 15. It replaces the sampled light
     * for fullBright styles.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Per-type physics/appearance recipe. {@code animate} picks sprite-sheet-frame playback;
     * {@code fullBright} renders at full light; {@code spin} scales the random angular velocity
     * (radians/tick, between -spin/2 and spin/2); {@code fadeIn}>0 makes the puff fade in over
     * its first fraction of life; {@code alpha} is the peak opacity.
     */
    private record Style(int minLife, int maxLife, float gravity, float friction, float minSize, float maxSize,
            float grow, boolean fullBright, boolean animate, float spin, float fadeIn, float alpha) {
    }

    /**
     * Negative gravity makes flame and ember drift upward. Only SCALE_SHARD has positive gravity.
     */
    private static final Style FLAME = new Style(12, 22, -0.035f, 0.90f, 0.12f, 0.24f, 1.03f, true, true, 0, 0,
            1.0f);
    private static final Style EMBER = new Style(18, 40, -0.012f, 0.95f, 0.035f, 0.06f, 0.99f, true, false, 0, 0,
            1.0f);
    private static final Style CLOUD = new Style(30, 60, 0.000f, 0.90f, 0.35f, 0.65f, 1.012f, false, false, 0, 0.15f,
            0.90f);
    private static final Style STORM_CLOUD = new Style(90, 150, 0.000f, 0.96f, 1.80f, 3.20f, 1.004f, false, false, 0,
            0.25f, 0.95f);
    private static final Style SCALE_SHARD = new Style(25, 45, 0.45f, 0.95f, 0.07f, 0.12f, 1.000f, false, false, 0.50f, 0,
            1.0f);
    private static final Style GOLD_SPARK = new Style(8, 16, 0.000f, 0.90f, 0.05f, 0.08f, 0.96f, true, true, 0, 0, 1.0f);
    private static final Style BOLT_SPARK = new Style(3, 7, 0.000f, 0.80f, 0.08f, 0.13f, 1.000f, true, false, 0, 0,
            1.0f);
    private static final Style VIOLET_SPARK = new Style(4, 9, 0.000f, 0.82f, 0.07f, 0.12f, 0.97f, true, true, 0, 0, 1.0f);

    private SeiryuParticleProviders() {
    }

    public static void register(RegisterParticleProvidersEvent event) {
        // Each type gets its own sprite set but shares the Pixel class, so only the Style differs.
        event.registerSpriteSet(SeiryuParticles.FLAME.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, FLAME));
        event.registerSpriteSet(SeiryuParticles.EMBER.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, EMBER));
        event.registerSpriteSet(SeiryuParticles.CLOUD.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, CLOUD));
        event.registerSpriteSet(SeiryuParticles.STORM_CLOUD.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, STORM_CLOUD));
        event.registerSpriteSet(SeiryuParticles.SCALE_SHARD.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, SCALE_SHARD));
        event.registerSpriteSet(SeiryuParticles.GOLD_SPARK.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, GOLD_SPARK));
        event.registerSpriteSet(SeiryuParticles.BOLT_SPARK.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, BOLT_SPARK));
        event.registerSpriteSet(SeiryuParticles.VIOLET_SPARK.get(),
                s -> (type, level, x, y, z, dx, dy, dz) -> new Pixel(level, x, y, z, dx, dy, dz, s, VIOLET_SPARK));
    }

    /** A small textured fragment that grows, spins and fades with age. */
    static final class Pixel extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final Style style;
        private final float spinSpeed;

        Pixel(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                SpriteSet sprites, Style style) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.style = style;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            // Lifetime falls between minLife and maxLife - 1 ticks, e.g. 12 to 21 for FLAME. The
            // max(1, ...) keeps nextInt's bound positive, so a style with minLife == maxLife lives
            // exactly minLife ticks instead of throwing.
            this.lifetime = style.minLife + random.nextInt(Math.max(1, style.maxLife - style.minLife));
            this.gravity = style.gravity;
            this.friction = style.friction;
            this.quadSize = style.minSize + random.nextFloat() * (style.maxSize - style.minSize);
            // Only styles with positive gravity collide with blocks, so only SCALE_SHARD can land.
            // Rising and floating styles pass through blocks.
            this.hasPhysics = style.gravity > 0;
            // For SCALE_SHARD (spin 0.5) this gives -0.25 to 0.25 rad/tick. Every other style gets
            // zero spin.
            this.spinSpeed = (random.nextFloat() - 0.5f) * style.spin;
            this.roll = random.nextFloat() * (float) (Math.PI * 2.0);
            this.oRoll = this.roll;
            // Start hidden if it fades in, so the first frame doesn't pop at full opacity.
            this.alpha = style.fadeIn > 0 ? 0.0f : style.alpha;
            if (style.animate) {
                // Age is 0 here, so this shows the first frame. tick() must keep calling it for
                // the frames to advance.
                setSpriteFromAge(sprites);
            } else {
                pickSprite(sprites);
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (style.animate) {
                setSpriteFromAge(sprites);
            }
            // Growth compounds every tick. At 1.03, FLAME reaches about 1.8x its start size after
            // 20 ticks; at 0.96, GOLD_SPARK shrinks to about 0.61x after 12 ticks.
            this.quadSize *= style.grow;
            // The previous roll is saved before the update so rendering can interpolate between
            // the two values. Spin freezes once the particle is on the ground.
            this.oRoll = this.roll;
            if (!this.onGround) {
                this.roll += this.spinSpeed;
            }
            // Fade in to peak over the first fraction of life, hold, then fade out linearly over
            // the final 30%.
            float t = (float) this.age / (float) this.lifetime;
            float in = style.fadeIn > 0 ? Math.min(1.0f, t / style.fadeIn) : 1.0f;
            // Example: CLOUD with fadeIn 0.15 and a 40-tick life. At age 3, in = 0.5 and alpha is
            // 0.45; at age 34, out = 0.5 and alpha is again 0.45. Out reaches 0 when age equals
            // lifetime.
            float out = t < 0.70f ? 1.0f : 1.0f - (t - 0.70f) / 0.30f;
            this.alpha = style.alpha * in * out;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return style.fullBright ? FULL_BRIGHT : super.getLightColor(partialTick);
        }

        @Override
        public ParticleRenderType getRenderType() {
            // The translucent sheet is used so the changing alpha is blended. Every style uses it,
            // including those whose peak opacity is 1.0.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
