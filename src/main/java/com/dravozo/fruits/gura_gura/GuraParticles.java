/*
 * Registers four simple particle types under the gura_gura/ folder through DFParticles.PARTICLES.
 * init is empty and is called from GuraGura.register only to make these static registrations run.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.registry.DFParticles;

import net.minecraft.core.particles.SimpleParticleType;

public final class GuraParticles {
    private GuraParticles() {}

    public static final java.util.function.Supplier<SimpleParticleType> GLASS_SHARD =
        DFParticles.PARTICLES.register("gura_gura/glass_shard", () -> new SimpleParticleType(false));
    public static final java.util.function.Supplier<SimpleParticleType> CRACK_SPARK =
        DFParticles.PARTICLES.register("gura_gura/crack_spark", () -> new SimpleParticleType(false));
    public static final java.util.function.Supplier<SimpleParticleType> WATER_SPRAY =
        DFParticles.PARTICLES.register("gura_gura/water_spray", () -> new SimpleParticleType(false));
    /**
     * The true flag is vanilla's overrideLimiter, which lets this flash bypass the client's
     * particle limiter, unlike the other three.
     */
    public static final java.util.function.Supplier<SimpleParticleType> IMPACT_FLASH =
        DFParticles.PARTICLES.register("gura_gura/impact_flash", () -> new SimpleParticleType(true));

    static void init() {}
}
