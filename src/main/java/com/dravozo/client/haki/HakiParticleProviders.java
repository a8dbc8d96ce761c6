/*
 * Registers client providers for three particle types, each creating a Bit particle tuned by one
 * shared Style constant. Bit reads its lifetime, size, spin, drag, gravity and collision setting
 * from that Style when it is built. Styles with pick set keep one random sprite frame for their
 * whole life, while the others re-select a frame by age on every tick. Bright styles ignore world
 * light.
 */
package com.dravozo.client.haki;

import com.dravozo.registry.DFParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Registers the little sprite-particles the aura scatters around. */
public final class HakiParticleProviders {

    /* Per-variant behaviour. */
    private static final Style SHARD = new Style(14, 26, 0.70f, 0.94f, 0.05f, 0.085f, 0.5f, false, true);
    /**
     * Negative gravity makes embers drift upward, since the base particle tick subtracts gravity
     * from vertical speed.
     */
    private static final Style EMBER = new Style(16, 30, -0.02f, 0.92f, 0.03f, 0.05f, 0.0f, false, false);
    private static final Style SPARK = new Style(6, 12, 0.10f, 0.86f, 0.035f, 0.06f, 0.0f, true, false);

    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(DFParticles.HAKI_SHARD.get(), sprites ->
                (t, level, x, y, z, vx, vy, vz) -> new Bit(level, x, y, z, vx, vy, vz, sprites, SHARD));
        event.registerSpriteSet(DFParticles.HAKI_EMBER.get(), sprites ->
                (t, level, x, y, z, vx, vy, vz) -> new Bit(level, x, y, z, vx, vy, vz, sprites, EMBER));
        event.registerSpriteSet(DFParticles.HAKI_SPARK.get(), sprites ->
                (t, level, x, y, z, vx, vy, vz) -> new Bit(level, x, y, z, vx, vy, vz, sprites, SPARK));
    }

    private HakiParticleProviders() {}

    private record Style(int minLife, int maxLife, float gravity, float friction,
                         float minSize, float maxSize, float spin, boolean bright, boolean pick) {}

    static final class Bit extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final Style style;
        private final float spin;

        Bit(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
            SpriteSet sprites, Style style) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.style = style;
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.gravity = style.gravity();
            this.friction = style.friction();
            // nextInt is exclusive, so SHARD lives 14 to 25 ticks; Math.max keeps nextInt from
            // receiving zero when minLife equals maxLife.
            this.lifetime = style.minLife() + random.nextInt(Math.max(1, style.maxLife() - style.minLife()));
            this.quadSize = style.minSize() + random.nextFloat() * (style.maxSize() - style.minSize());
            // Spin is uniform in plus or minus half of style.spin per tick, so SHARD turns by up
            // to 0.25 radians a tick while EMBER and SPARK never roll.
            this.spin = (random.nextFloat() - 0.5f) * style.spin();
            // Only styles with gravity above 0.3 collide with blocks, which among these is SHARD
            // alone.
            this.hasPhysics = style.gravity() > 0.3f;
            if (style.pick()) {
                /* Static random frame from the sheet. */
                pickSprite(sprites);
            } else {
                setSpriteFromAge(sprites);
            }
        }

        @Override
        public void tick() {
            super.tick();
            // Age-driven styles must refresh the frame each tick to animate through the sheet.
            if (!style.pick()) {
                setSpriteFromAge(sprites);
            }
            // Saving the previous roll first lets rendering interpolate rotation between ticks.
            this.oRoll = this.roll;
            this.roll += spin;
        }

        @Override
        protected int getLightColor(float partialTick) {
            // 0xF000F0 packs maximum block and sky light, so SPARK stays fully lit in darkness.
            return style.bright() ? 0xF000F0 : super.getLightColor(partialTick);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }
}
