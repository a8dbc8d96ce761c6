/*
 * Registers client factories for four particle types and defines the particle classes they build.
 * Each registration turns a sprite set into a lambda that passes the spawn position and velocity
 * to a particle constructor; the impact flash instead reads its x velocity as a size. Each
 * particle sets its lifetime, motion and size once in its constructor. After the base tick has
 * moved and aged it, each tick then updates its opacity, sprite frame or roll. All but the water
 * spray draw at full brightness.
 */
package com.dravozo.fruits.gura_gura.client.particle;

import com.dravozo.fruits.gura_gura.GuraParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Client particle factories for the Quake effects. One tiny class per effect.
 */
public final class GuraParticleProviders {

    private GuraParticleProviders() {}

    /**
     * The particle-options argument t is ignored by every factory; only the level, position,
     * velocity and sprite set reach the constructors.
     */
    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(GuraParticles.GLASS_SHARD.get(),
                s -> (t, l, x, y, z, vx, vy, vz) -> new GlassShard(l, x, y, z, vx, vy, vz, s));
        event.registerSpriteSet(GuraParticles.CRACK_SPARK.get(),
                s -> (t, l, x, y, z, vx, vy, vz) -> new CrackSpark(l, x, y, z, vx, vy, vz, s));
        event.registerSpriteSet(GuraParticles.WATER_SPRAY.get(),
                s -> (t, l, x, y, z, vx, vy, vz) -> new WaterSpray(l, x, y, z, vx, vy, vz, s));
        // The flash drops vy and vz and treats vx as its size, so vx 1.2 gives a flash that grows
        // from 0.72 to 1.44 over its life.
        event.registerSpriteSet(GuraParticles.IMPACT_FLASH.get(),
                s -> (t, l, x, y, z, vx, vy, vz) -> new ImpactFlash(l, x, y, z, (float) vx, s));
    }

    /**
     * Packed light with the block and sky halves both at 0xF0, the maximum level of 15.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    // ---- glass shards -----------------------------------------------------

    /** Glass fragment that tumbles, falls, and fades near the end of its life. */
    static final class GlassShard extends TextureSheetParticle {
        private final float spin;

        GlassShard(ClientLevel l, double x, double y, double z,
                   double vx, double vy, double vz, SpriteSet sprites) {
            super(l, x, y, z);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.pickSprite(sprites);
            // nextInt(22) yields 0..21, so shards live 22 to 43 ticks.
            this.lifetime = 22 + this.random.nextInt(22);
            this.gravity = 0.55f + this.random.nextFloat() * 0.30f;
            this.friction = 0.94f;
            this.quadSize = 0.06f + this.random.nextFloat() * 0.10f;
            // Roll step in radians per tick, in [-0.30, 0.30), so shards tumble in either
            // direction.
            this.spin = (this.random.nextFloat() - 0.5f) * 0.60f;
            this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0);
            // Matching oRoll to roll stops the first frame from interpolating from a roll of zero.
            this.oRoll = this.roll;

            // cool white tint, varied by shard
            float brightness = 0.85f + this.random.nextFloat() * 0.15f;
            this.rCol = brightness;
            this.gCol = 0.95f + this.random.nextFloat() * 0.05f;
            this.bCol = 1.0f;
        }

        @Override
        public void tick() {
            super.tick();
            // The previous roll is saved before the step so rendering can interpolate between the
            // last and the current roll; once grounded, both stay equal and the shard stops
            // turning.
            this.oRoll = this.roll;
            if (!this.onGround) this.roll += this.spin;
            // Hold full opacity, then a quick fade at the very end.
            float life = (float) this.age / (float) this.lifetime;
            // With lifetime 30 and age 27, life is 0.9 and alpha is 1 - 0.2/0.3 ≈ 0.33.
            this.alpha = life < 0.7f ? 1f : 1f - (life - 0.7f) / 0.3f;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT; // always drawn at full brightness
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    // ---- crack sparks -----------------------------------------------------

    /** Short-lived spark that fades and shrinks over its life. */
    static final class CrackSpark extends TextureSheetParticle {
        private final SpriteSet sprites;

        CrackSpark(ClientLevel l, double x, double y, double z,
                   double vx, double vy, double vz, SpriteSet sprites) {
            super(l, x, y, z);
            this.sprites = sprites;
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // Sparks live 6 to 13 ticks.
            this.lifetime = 6 + this.random.nextInt(8);
            this.gravity = 0f;
            this.friction = 0.82f;
            // With physics off, sparks pass through blocks instead of colliding.
            this.hasPhysics = false;
            this.quadSize = 0.05f + this.random.nextFloat() * 0.05f;
            // The frame is chosen from age over lifetime; it is set here so the first frame shows
            // before any tick, then refreshed every tick.
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            this.setSpriteFromAge(this.sprites);
            // Fade linearly down to 40% opacity over its life.
            this.alpha = 1f - (float) this.age / (float) this.lifetime * 0.6f;
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Shrinks to half size over its life.
            float life = (this.age + partialTick) / (float) this.lifetime;
            return this.quadSize * (1f - life * 0.5f);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    // ---- water spray ------------------------------------------------------

    /** Water droplet for the tidal wave. */
    static final class WaterSpray extends TextureSheetParticle {

        WaterSpray(ClientLevel l, double x, double y, double z,
                   double vx, double vy, double vz, SpriteSet sprites) {
            super(l, x, y, z);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            this.pickSprite(sprites);
            // Droplets live 16 to 33 ticks.
            this.lifetime = 16 + this.random.nextInt(18);
            this.gravity = 0.45f;
            this.friction = 0.96f;
            this.quadSize = 0.12f + this.random.nextFloat() * 0.18f;
        }

        @Override
        public void tick() {
            super.tick();
            // Nearly opaque through most of its life, then fades out.
            float life = (float) this.age / (float) this.lifetime;
            // At life 0.8, alpha is 0.95 * (1 - 0.2/0.4) = 0.475.
            this.alpha = life < 0.6f ? 0.95f : 0.95f * (1f - (life - 0.6f) / 0.4f);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    // ---- impact flash -----------------------------------------------------

    /** Brief expanding flash. */
    static final class ImpactFlash extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float size;

        ImpactFlash(ClientLevel l, double x, double y, double z,
                    float size, SpriteSet sprites) {
            super(l, x, y, z);
            this.sprites = sprites;
            // The 0.3 floor keeps the flash visible when the passed size is zero, negative or
            // tiny.
            this.size = Math.max(0.3f, size);
            // A fixed 5-tick life, so the sprite animation and the growth both run over 5 ticks.
            this.lifetime = 5;
            this.gravity = 0f;
            this.hasPhysics = false;
            // Velocity is zeroed so the flash stays at its spawn point.
            this.xd = this.yd = this.zd = 0.0;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            this.setSpriteFromAge(this.sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Grows from 0.6x to 1.2x of its size over its short life.
            float life = (this.age + partialTick) / (float) this.lifetime;
            return this.size * (0.6f + 0.6f * life);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
