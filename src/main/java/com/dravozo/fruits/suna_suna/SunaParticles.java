/*
 * Registers six particle types under suna_suna/ paths in the shared particle register and exposes
 * each through a supplier; init has an empty body, and calling it loads the class so these
 * registrations run. Each type is built with false, which in vanilla leaves the normal particle
 * limiter in force.
 */
package com.dravozo.fruits.suna_suna;

import com.dravozo.registry.DFParticles;

import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;

/**
 * Suna Suna's particle types.
 */
public final class SunaParticles {

    public static final Supplier<SimpleParticleType> GRAIN =
            DFParticles.PARTICLES.register("suna_suna/grain", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> CLUMP =
            DFParticles.PARTICLES.register("suna_suna/clump", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> DUST =
            DFParticles.PARTICLES.register("suna_suna/dust", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> WET_CLUMP =
            DFParticles.PARTICLES.register("suna_suna/wet_clump", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> DRY_FLAKE =
            DFParticles.PARTICLES.register("suna_suna/dry_flake", () -> new SimpleParticleType(false));

    /** Shown for the dehydration debuff. */
    public static final Supplier<SimpleParticleType> DEHYDRATED =
            DFParticles.PARTICLES.register("suna_suna/dehydrated", () -> new SimpleParticleType(false));

    /** Eager reference to trigger registration. */
    static void init() {
    }

    /**
     * Private and empty, so the class is only a holder for these suppliers.
     */
    private SunaParticles() {
    }
}
