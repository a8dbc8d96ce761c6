/*
 * Registers eight particle types in the shared DFParticles register under uo_uo_seiryu/ paths,
 * each built by a supplier when the register asks. Calling the empty init loads the class, and
 * loading the class is what runs the register calls.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.registry.DFParticles;

import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;

/**
 * Uo Uo no Mi's particle types.
 */
public final class SeiryuParticles {

    public static final Supplier<SimpleParticleType> FLAME = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/flame",
        () -> new SimpleParticleType(false)
    );

    public static final Supplier<SimpleParticleType> EMBER = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/ember",
        () -> new SimpleParticleType(false)
    );

    /**
     * CLOUD and STORM_CLOUD are the only types here created with true, the SimpleParticleType flag
     * that Minecraft treats as overriding its particle limiter. The other six pass false.
     */
    public static final Supplier<SimpleParticleType> CLOUD = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/cloud",
        () -> new SimpleParticleType(true)
    );

    public static final Supplier<SimpleParticleType> STORM_CLOUD = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/storm_cloud",
        () -> new SimpleParticleType(true)
    );

    public static final Supplier<SimpleParticleType> SCALE_SHARD = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/scale_shard",
        () -> new SimpleParticleType(false)
    );

    public static final Supplier<SimpleParticleType> GOLD_SPARK = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/gold_spark",
        () -> new SimpleParticleType(false)
    );

    public static final Supplier<SimpleParticleType> BOLT_SPARK = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/bolt_spark",
        () -> new SimpleParticleType(false)
    );

    public static final Supplier<SimpleParticleType> VIOLET_SPARK = DFParticles.PARTICLES.register(
        "uo_uo_seiryu/violet_spark",
        () -> new SimpleParticleType(false)
    );

    static void init() {
    }

    /**
     * Holds only registry handles, so the private constructor blocks instances.
     */
    private SeiryuParticles() {}
}
