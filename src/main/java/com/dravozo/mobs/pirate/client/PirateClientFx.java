/*
 * Client handlers for three pirate effect ids and for the muzzle flash particle. register binds
 * SLAM, RALLY and ENRAGE to methods that each receive the level, the entity if known, and the
 * FxPayload. Each handler seeds a RandomSource from the payload's seed, so a given payload
 * produces the same particle layout each time it is handled. registerParticles ties the muzzle
 * flash type to MuzzleFlash and passes the particle's x speed through as its size.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.core.network.FxPayload;
import com.dravozo.mobs.pirate.PirateFx;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.registry.DFParticles;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Client side of the pirate FX, kept out of {@code Pirates} so the server never
 *  loads a particle class. */
public final class PirateClientFx {

    static void register() {
        ClientFxRegistry.register(PirateFx.SLAM, PirateClientFx::slam);
        ClientFxRegistry.register(PirateFx.RALLY, PirateClientFx::rally);
        ClientFxRegistry.register(PirateFx.ENRAGE, PirateClientFx::enrage);
    }

    static void registerParticles(RegisterParticleProvidersEvent event) {
        // Only the x speed is read, and it becomes the flash's size; the y and z speeds are
        // dropped.
        event.registerSpriteSet(Pirates.MUZZLE_FLASH.get(),
                sprites -> (type, level, x, y, z, xd, yd, zd) ->
                        new MuzzleFlash(level, x, y, z, (float) xd, sprites));
    }

    private static void slam(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = p.pos();
        // The stomp: a ground ring sized by the payload's power, and a ring of dust puffs.
        float radius = Math.max(1.5f, p.power());
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at, Vec3.ZERO,
                radius, 0f, 14, 3, 0.85f));
        RandomSource r = RandomSource.create(p.seed());
        // The 28 puffs are spaced 2π/28, about 0.224 rad, apart. Jitter of up to 0.2 rad keeps
        // them in order around the ring. Each puff sits 0.6 to 1.1 blocks out and moves outward at
        // 0.25 along its own angle.
        int n = 28;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n + r.nextDouble() * 0.2;
            double c = Math.cos(a);
            double s = Math.sin(a);
            double d = 0.6 + r.nextDouble() * 0.5;
            level.addParticle(DFParticles.DUST_PUFF.get(),
                    at.x + c * d, at.y + 0.1, at.z + s * d,
                    c * 0.25, 0.04 + r.nextDouble() * 0.05, s * 0.25);
        }
    }

    private static void rally(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Attached to the entity when it is known, else at the payload position.
        Vec3 at = entity != null ? entity.position() : p.pos();
        RandomSource r = RandomSource.create(p.seed());
        // 36 crits are placed at random angles 0.8 to 2.2 blocks out and launched outward at 0.15
        // and upward at 0.35 to 0.55.
        for (int i = 0; i < 36; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double d = 0.8 + r.nextDouble() * 1.4;
            level.addParticle(ParticleTypes.CRIT,
                    at.x + Math.cos(a) * d, at.y + 0.2 + r.nextDouble() * 0.6, at.z + Math.sin(a) * d,
                    Math.cos(a) * 0.15, 0.35 + r.nextDouble() * 0.2, Math.sin(a) * 0.15);
        }
        // The angry face floats 0.4 above the entity's bounding box, or 3.0 above the payload
        // position when there is no entity.
        level.addParticle(ParticleTypes.ANGRY_VILLAGER,
                at.x, at.y + (entity != null ? entity.getBbHeight() + 0.4 : 3.0), at.z, 0, 0, 0);
    }

    private static void enrage(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Lava sparks up the body and a small ground ring.
        Vec3 at = entity != null ? entity.position() : p.pos();
        // Without an entity, 2.6 stands in for the body height. Sparks rise between 30% and 80% of
        // that height on a 0.5-block circle.
        float h = entity != null ? entity.getBbHeight() : 2.6f;
        RandomSource r = RandomSource.create(p.seed());
        for (int i = 0; i < 24; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.LAVA, at.x + Math.cos(a) * 0.5,
                    at.y + h * (0.3 + r.nextDouble() * 0.5), at.z + Math.sin(a) * 0.5, 0, 0, 0);
        }
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, at, Vec3.ZERO,
                3f, 0f, 10, 2, 0.6f));
    }

    /**
     * The muzzle flash: a short-lived, motionless, camera-facing sprite with a random roll,
     * animated from its sprite set over its lifetime. The size comes in through the x speed.
     */
    static final class MuzzleFlash extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final float size;

        MuzzleFlash(ClientLevel level, double x, double y, double z, float size, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            // Sizes below 0.3 are raised to 0.3 and then halved, so a size of 0 draws at 0.15.
            this.size = Math.max(0.3f, size) * 0.5f;
            this.lifetime = 3;
            this.gravity = 0f;
            this.hasPhysics = false;
            this.zd = 0.0;
            this.xd = 0.0;
            this.yd = 0.0;
            // Setting the previous roll equal to the current roll means the renderer's
            // interpolation adds no spin.
            this.roll = this.oRoll = level.random.nextFloat() * (float) (Math.PI * 2);
            // Picking the sprite in the constructor gives the first frame a texture before any
            // tick runs; tick then advances it with age.
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            setSpriteFromAge(sprites);
        }

        /**
         * Scales from 0.7 times size at age 0 toward 1.2 times size at the end of the lifetime;
         * for example, a size of 0.5 grows from 0.35 to 0.6.
         */
        @Override
        public float getQuadSize(float partialTicks) {
            // Grows over its lifetime.
            return size * (0.7f + 0.5f * (age + partialTicks) / lifetime);
        }

        /**
         * 0xF000F0 packs the maximum block and sky light values, so the flash stays bright in
         * darkness.
         */
        @Override
        protected int getLightColor(float partialTicks) {
            // Full brightness.
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            // The translucent sheet blends the sprite's alpha with what lies behind it.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private PirateClientFx() {}
}
