package com.dravozo.client.particle;

import com.dravozo.registry.DFParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Client-side rendering of {@link DFParticles} as ordinary
 * {@link net.minecraft.client.particle.Particle} classes.
 */
public final class DFParticleProviders {

    /** Registers the mod's particle providers. */
    public static void register(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(DFParticles.DUST_PUFF.get(),
                (sprites) -> (type, level, x, y, z, dx, dy, dz) -> new DustPuff(level, x, y, z, dx, dy, dz, sprites));
        // No sprite set is registered here, because debris takes its texture from the block state.
        event.registerSpecial(DFParticles.BLOCK_DEBRIS.get(), new DebrisProvider());
        event.registerSpriteSet(DFParticles.EXPLOSION_FIRE.get(),
                (sprites) -> (type, level, x, y, z, dx, dy, dz) -> new Blast(level, x, y, z, dx, dy, dz, sprites, true));
        event.registerSpriteSet(DFParticles.EXPLOSION_SMOKE.get(),
                (sprites) -> (type, level, x, y, z, dx, dy, dz) -> new Blast(level, x, y, z, dx, dy, dz, sprites, false));
    }

    private DFParticleProviders() {}

    /**
     * One frame of an explosion's fire or smoke: {@code dy} packs the starting size (integer part, in
     * quarter blocks, at least 0.6) together with the vertical velocity (fractional part).
     */
    static final class Blast extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final boolean fire;
        private final float size0;

        Blast(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, boolean fire) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.fire = fire;
            // Example: dy = 8.3 gives whole 8, a size of 2.0 and yd 0.3. dy = 1.05 gives a size of
            // max(0.6, 0.25) = 0.6. The fraction is always in [0, 1), so no downward velocity can
            // be encoded. dy = -0.2 floors to -1 and yields yd 0.8.
            final double whole = Math.floor(dy);
            this.size0 = (float) Math.max(0.6, whole / 4.0);
            this.xd = dx;
            this.yd = dy - whole; // the fractional part is the vertical velocity
            this.zd = dz;
            // Fire pops and fades fast; smoke lingers and churns.
            this.lifetime = fire ? 14 + this.random.nextInt(8) : 40 + this.random.nextInt(30);
            // Negative gravity pushes the particle upward.
            this.gravity = fire ? -0.02f : -0.008f; // rises a little
            this.friction = 0.88f;
            this.quadSize = this.size0;
            this.hasPhysics = false;
            final float shade = fire ? 1.0f : (0.55f + this.random.nextFloat() * 0.2f);
            this.rCol = shade;
            this.gCol = shade;
            this.bCol = shade;
            // 6.28 is about 2π, so the starting roll is any angle. oRoll matches it, so the first
            // frame does not interpolate from zero.
            this.roll = this.random.nextFloat() * 6.28f;
            this.oRoll = this.roll;
            // The sprite is set before the first render, not only from tick.
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            this.setSpriteFromAge(this.sprites);
            final float age = (float) this.age / (float) this.lifetime;
            // By end of life, fire has grown to 1.8 times its starting size and smoke to 2.4
            // times.
            this.quadSize = this.size0 * (1.0f + age * (this.fire ? 0.8f : 1.4f));
            // Fire alpha follows 1 - age², e.g. 0.75 at half life. Smoke alpha rises from 0 to
            // 0.85 over the first 20% of life, then falls linearly to 0.
            this.alpha = this.fire ? (1.0f - age * age) // bright, then snuffed
                    : ((age < 0.2f ? age / 0.2f : 1.0f - (age - 0.2f) / 0.8f) * 0.85f); // smoke blooms then clears
        }

        @Override
        public int getLightColor(float partialTicks) {
            // Packed full block and sky light, so fire draws at full brightness whatever the light
            // around it.
            return this.fire ? 0xF000F0 : super.getLightColor(partialTicks);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** A warm drifting puff rising and fading. */
    static final class DustPuff extends TextureSheetParticle {
        private final SpriteSet sprites;

        DustPuff(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.lifetime = 24 + this.random.nextInt(20);
            this.gravity = -0.01f; // gently rises
            this.friction = 0.9f;
            this.quadSize = 0.25f + this.random.nextFloat() * 0.25f;
            final float v = 0.75f + this.random.nextFloat() * 0.2f;
            this.rCol = v;
            this.gCol = v * 0.95f;
            this.bCol = v * 0.88f;
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            this.setSpriteFromAge(this.sprites);
            final float age = (float) this.age / (float) this.lifetime;
            // Alpha stays at 0.85 for the first half of life, then fades linearly to 0.
            this.alpha = 0.85f * (age < 0.5f ? 1.0f : 1.0f - (age - 0.5f) / 0.5f);
        }

        @Override
        public float getQuadSize(float partialTicks) {
            // Grows as it ages for a soft dissipating puff.
            final float age = (this.age + partialTicks) / (float) this.lifetime;
            // The size goes from 0.6 to 1.4 times quadSize over the lifetime. partialTicks keeps
            // the growth smooth between ticks.
            return this.quadSize * (0.6f + 0.8f * age);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /**
     * A piece of a destroyed block tumbling out from the explosion — a {@code TerrainParticle} (which
     * quads the block's own texture with the correct block tint) with the explosion's outward velocity,
     * heavy gravity so it falls, air drag, and a longer, varied lifetime so multiple chunks read.
     */
    static final class BlockDebris extends TerrainParticle {
        BlockDebris(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, BlockState state) {
            super(level, x, y, z, dx, dy, dz, state);
            // TerrainParticle re-randomises the velocity; restore the explosion's.
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            this.gravity = 1.0f; // a heavy debris chunk falling, not a drifting leaf
            this.friction = 0.97f;
            this.lifetime = 30 + this.random.nextInt(25);
            // This multiplies TerrainParticle's own size by a random factor from 1.5 to 2.5.
            this.quadSize *= 1.5f + this.random.nextFloat(); // big, varied pieces
        }
    }

    /** No particle for air, moving pistons or invisible blocks. */
    static final class DebrisProvider implements ParticleProvider<BlockParticleOption> {
        @Override
        public Particle createParticle(BlockParticleOption options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            final BlockState state = options.getState();
            if (state.isAir() || state.is(Blocks.MOVING_PISTON) || state.getRenderShape() == RenderShape.INVISIBLE) {
                // Returning null spawns nothing for this request.
                return null;
            }
            return new BlockDebris(level, x, y, z, dx, dy, dz, state);
        }
    }
}
