package com.dravozo.fruits.kilo_kilo;

import net.minecraft.resources.ResourceLocation;

/** Effect ids of the kilo-kilo no mi. */
public final class KiloFx {
    // Awakening the fruit.
    public static final ResourceLocation AWAKEN = KiloKilo.id("awaken");

    // The weight starts changing.
    public static final ResourceLocation RAMP_START = KiloKilo.id("ramp_start");

    // The weight has settled.
    public static final ResourceLocation RAMP_DONE = KiloKilo.id("ramp_done");

    // A light body leaving the ground.
    public static final ResourceLocation LIGHT_JUMP = KiloKilo.id("light_jump");

    // A heavy step.
    public static final ResourceLocation FOOTSTEP = KiloKilo.id("footstep");

    // The Press starting.
    public static final ResourceLocation PRESS_START = KiloKilo.id("press_start");

    // A heavy impact.
    public static final ResourceLocation IMPACT = KiloKilo.id("impact");

    // A punch.
    public static final ResourceLocation PUNCH = KiloKilo.id("punch");

    /**
     * Not instantiable. Every id above is built by KiloKilo.id, so "impact" ends up with the path
     * kilo_kilo/impact.
     */
    private KiloFx() {
    }
}
