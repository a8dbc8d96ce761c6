/*
 * Declares the mod's particle types in one deferred register under the "dravozo" namespace and
 * hands each out as a Supplier, which yields its type only after DFRegistries.register attaches
 * PARTICLES to the mod bus and registration runs. Simple types carry no data and differ only in
 * the flag passed to SimpleParticleType, which is true for the two explosion types. BLOCK_DEBRIS
 * carries a BlockParticleOption instead, so its type builds its own codecs around itself.
 */
package com.dravozo.registry;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Devil Fruit particle types.
 */
public final class DFParticles {

    /**
     * Each name becomes a "dravozo:" id, so "explosion/fire" is registered as
     * dravozo:explosion/fire, and renaming an entry changes its id.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "dravozo");

    /** Dust puff. */
    public static final Supplier<SimpleParticleType> DUST_PUFF =
            PARTICLES.register("dust_puff", () -> new SimpleParticleType(false));

    /** Explosion flame sprites (force-visible). */
    public static final Supplier<SimpleParticleType> EXPLOSION_FIRE =
            PARTICLES.register("explosion/fire", () -> new SimpleParticleType(true));
    /** Explosion smoke sprites (force-visible). */
    public static final Supplier<SimpleParticleType> EXPLOSION_SMOKE =
            PARTICLES.register("explosion/smoke", () -> new SimpleParticleType(true));
    /** Haki shard. */
    public static final Supplier<SimpleParticleType> HAKI_SHARD =
            PARTICLES.register("haki_shard", () -> new SimpleParticleType(false));
    /** Haki ember. */
    public static final Supplier<SimpleParticleType> HAKI_EMBER =
            PARTICLES.register("haki_ember", () -> new SimpleParticleType(false));
    /** Haki spark. */
    public static final Supplier<SimpleParticleType> HAKI_SPARK =
            PARTICLES.register("haki_spark", () -> new SimpleParticleType(false));

    /** Blockstate-carrying particle: a debris chunk that takes its look from the
     *  block state it carries. */
    public static final Supplier<ParticleType<BlockParticleOption>> BLOCK_DEBRIS =
            PARTICLES.register("block_debris", () -> new ParticleType<BlockParticleOption>(false) {
                @Override
                public MapCodec<BlockParticleOption> codec() {
                    // Passing this binds every decoded option to this registered type, so a
                    // decoded option reports BLOCK_DEBRIS as its type.
                    return BlockParticleOption.codec(this);
                }
                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() {
                    // Network form of the same option, built around this type in the same way as
                    // the map codec above.
                    return BlockParticleOption.streamCodec(this);
                }
            });

    private DFParticles() {}
}
