/*
 * Registers two client particle factories with the sprite-set event and defines the particles they
 * build: feathers that sink slowly with a swaying drift and a rocking roll, and small motes that
 * float upward and fade. Each factory lambda receives the sprite set once and returns a provider
 * that builds a new particle per spawn, passing the spawn velocity straight through. Each particle
 * picks its own random sprite, size and lifetime in its constructor. Its tick then adjusts
 * velocity, roll and alpha after the base tick has moved it.
 */
package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.fruits.kilo_kilo.KiloParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Particle providers for the Kilo-Kilo kit.
 */
final class KiloParticleProviders {

    /**
     * The particle types are looked up with get() when the event fires rather than being held in
     * static fields.
     */
    static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(KiloParticles.FEATHER.get(),
                sprites -> (type, level, x, y, z, vx, vy, vz) -> new Feather(level, x, y, z, vx, vy, vz, sprites));
        event.registerSpriteSet(KiloParticles.MOTE.get(),
                sprites -> (type, level, x, y, z, vx, vy, vz) -> new Mote(level, x, y, z, vx, vy, vz, sprites));
    }

    private KiloParticleProviders() {
    }

    /** Feather: slow fall, gentle lateral drift, little tumble. */
    static final class Feather extends TextureSheetParticle {
        private final float phase;
        private final float sway;

        Feather(ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // Lifetime is 50 to 89 ticks, since nextInt(40) returns 0 to 39.
            this.lifetime = 50 + this.random.nextInt(40);
            this.gravity = 0.012f;
            this.friction = 0.94f;
            this.quadSize = 0.09f + this.random.nextFloat() * 0.05f;
            this.hasPhysics = true;
            // A random phase keeps feathers spawned together from swaying in step, and sway sets
            // the drift strength between 0.02 and 0.04.
            this.phase = this.random.nextFloat() * Mth.TWO_PI;
            this.sway = 0.02f + this.random.nextFloat() * 0.02f;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // This runs after super.tick() has moved the particle, so the drift added here changes
            // the velocity used on the next tick.
            float t = this.age * 0.18f + this.phase;
            this.xd += Mth.cos(t) * this.sway * 0.25f;
            this.zd += Mth.sin(t * 0.7f) * this.sway * 0.25f;
            // This caps downward speed at 0.05 blocks per tick and leaves upward motion untouched.
            this.yd = Math.max(this.yd, -0.05); // terminal-velocity feather, not a rock
            // oRoll keeps the previous roll so the renderer can interpolate between ticks.
            this.oRoll = this.roll;
            this.roll = Mth.sin(t) * 0.7f;
            // The feather stays fully opaque until its last 12 ticks and then fades linearly; with
            // 6 ticks left, alpha is 6 / 12 = 0.5.
            this.alpha = Mth.clamp((this.lifetime - this.age) / 12f, 0f, 1f);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** Mote: rises a touch, dims and fades out within one to two seconds. */
    static final class Mote extends TextureSheetParticle {
        Mote(ClientLevel level,
                double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            super(level, x, y, z);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // Lifetime is 20 to 39 ticks.
            this.lifetime = 20 + this.random.nextInt(20);
            // With negative gravity, the base tick pushes the mote slightly upward each tick.
            this.gravity = -0.004f;
            this.friction = 0.92f;
            this.quadSize = 0.04f + this.random.nextFloat() * 0.03f;
            // Collision is off, so motes pass through blocks.
            this.hasPhysics = false;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // The mote fades over its last 10 ticks and is capped at 0.9, so it is never fully
            // opaque; with 5 ticks left, alpha is 0.5.
            this.alpha = Mth.clamp((this.lifetime - this.age) / 10f, 0f, 0.9f);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return 0xF000F0; // full bright
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }
}
