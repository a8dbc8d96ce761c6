package com.dravozo.fruits.kilo_kilo;

import com.dravozo.registry.DFParticles;

import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;

/** The kilo-kilo no mi particles. */
public final class KiloParticles {
    /** Feather particle. */
    public static final Supplier<SimpleParticleType> FEATHER = DFParticles.PARTICLES.register(
            "kilo_kilo/feather", () -> new SimpleParticleType(false));

    /** Mote particle. */
    public static final Supplier<SimpleParticleType> MOTE = DFParticles.PARTICLES.register(
            "kilo_kilo/mote", () -> new SimpleParticleType(false));

    /** Forces the registrations to run. */
    static void init() {
    }

    /**
     * Not instantiable. Both particle types register through DFParticles.PARTICLES once init has
     * loaded the class.
     */
    private KiloParticles() {
    }
}
