package com.dravozo.fruits.kilo_kilo;

import com.dravozo.registry.DFSounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/** The kilo-kilo no mi sounds. */
public final class KiloSounds {
    /** The weight going down. */
    public static final Supplier<SoundEvent> WEIGHT_DOWN = DFSounds.register("kilo_kilo.weight.down");

    /** The weight going up. */
    public static final Supplier<SoundEvent> WEIGHT_UP = DFSounds.register("kilo_kilo.weight.up");

    /** The weight has settled at its target. */
    public static final Supplier<SoundEvent> RAMP_DONE = DFSounds.register("kilo_kilo.weight.ramp_done");

    /** A light body leaving the ground. */
    public static final Supplier<SoundEvent> LIGHT_JUMP = DFSounds.register("kilo_kilo.light.jump");

    /** The gliding loop of a light body. */
    public static final Supplier<SoundEvent> GLIDE_LOOP = DFSounds.register("kilo_kilo.light.glide");

    /** One heavy step. */
    public static final Supplier<SoundEvent> HEAVY_STEP = DFSounds.register("kilo_kilo.heavy.step");

    /** The air rush of a falling heavy body. */
    public static final Supplier<SoundEvent> FALL_RUSH = DFSounds.register("kilo_kilo.heavy.fall_rush");

    /** The Press's sounds: the impact, punching through, and the hull groan. */
    public static final Supplier<SoundEvent> PRESS_IMPACT = DFSounds.register("kilo_kilo.press.impact");

    /**
     * The Press's second sound, under the press key prefix.
     */
    public static final Supplier<SoundEvent> PUNCH_THROUGH = DFSounds.register("kilo_kilo.press.punch_through");

    /**
     * Grouped with the Press sounds, but its key sits under heavy, not press; the key string is
     * what gets registered.
     */
    public static final Supplier<SoundEvent> HULL_GROAN = DFSounds.register("kilo_kilo.heavy.hull_groan");

    /** Registers the event holders. */
    static void init() {
    }

    /**
     * Not instantiable. Nothing registers until init loads the class.
     */
    private KiloSounds() {
    }
}
