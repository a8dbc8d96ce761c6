/*
 * Registers the Supa Supa sound events, one supplier per key, by passing each key string to
 * DFSounds.register. The keys are grouped by move: blade, claw, Atomic Spar, steel, skates,
 * spiral, slash and seam. Because the fields are static, each register call runs when the class is
 * initialized. SupaSupa.register triggers that initialization through init before it builds the
 * fruit.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.registry.DFSounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/** Supa Supa sound events. */
public final class SupaSounds {

    /**
     * Keys follow supa_supa.<move>.<event>. The key string is the only argument DFSounds.register
     * receives, so it is the sole input that tells these registrations apart.
     */
    public static final Supplier<SoundEvent> BLADE_GROW = DFSounds.register("supa_supa.blade.grow");
    public static final Supplier<SoundEvent> BLADE_RETRACT = DFSounds.register("supa_supa.blade.retract");
    public static final Supplier<SoundEvent> CLAW_SWING = DFSounds.register("supa_supa.claw.swing");
    public static final Supplier<SoundEvent> CLAW_HIT = DFSounds.register("supa_supa.claw.hit");
    /**
     * Atomic Spar has a single sound, so its key stops at the move name with no event segment.
     */
    public static final Supplier<SoundEvent> ATOMIC_SPAR = DFSounds.register("supa_supa.atomic_spar");
    /**
     * The three steel keys share the supa_supa.steel prefix and differ only in their last segment.
     */
    public static final Supplier<SoundEvent> STEEL_ON = DFSounds.register("supa_supa.steel.on");
    public static final Supplier<SoundEvent> STEEL_OFF = DFSounds.register("supa_supa.steel.off");
    public static final Supplier<SoundEvent> STEEL_CLANG = DFSounds.register("supa_supa.steel.clang");
    /**
     * Four skates keys follow, each under supa_supa.skates.
     */
    public static final Supplier<SoundEvent> SKATES_UNFOLD = DFSounds.register("supa_supa.skates.unfold");
    public static final Supplier<SoundEvent> SKATES_SCRAPE = DFSounds.register("supa_supa.skates.scrape");
    public static final Supplier<SoundEvent> SKATES_BRAKE = DFSounds.register("supa_supa.skates.brake");
    public static final Supplier<SoundEvent> SKATES_LUNGE = DFSounds.register("supa_supa.skates.lunge");
    /**
     * Both spiral keys sit under supa_supa.spiral.
     */
    public static final Supplier<SoundEvent> SPIRAL_SPIN = DFSounds.register("supa_supa.spiral.spin");
    public static final Supplier<SoundEvent> SPIRAL_GRIND = DFSounds.register("supa_supa.spiral.grind");
    /** Super Slash: the charge build-up. */
    public static final Supplier<SoundEvent> SLASH_CHARGE = DFSounds.register("supa_supa.slash.charge");
    /** Super Slash: the release. */
    public static final Supplier<SoundEvent> SLASH_RELEASE = DFSounds.register("supa_supa.slash.release");
    /** Super Slash: the slash in flight. */
    public static final Supplier<SoundEvent> SLASH_FLY = DFSounds.register("supa_supa.slash.fly");
    /** Super Slash: the closing burst. */
    public static final Supplier<SoundEvent> SLASH_BURST = DFSounds.register("supa_supa.slash.burst");
    /**
     * The five seam keys share the supa_supa.seam prefix.
     */
    public static final Supplier<SoundEvent> SEAM_BITE = DFSounds.register("supa_supa.seam.bite");
    public static final Supplier<SoundEvent> SEAM_CUT = DFSounds.register("supa_supa.seam.cut");
    public static final Supplier<SoundEvent> SEAM_EXIT = DFSounds.register("supa_supa.seam.exit");
    public static final Supplier<SoundEvent> SEAM_TENSION = DFSounds.register("supa_supa.seam.tension");
    public static final Supplier<SoundEvent> SEAM_SPLIT = DFSounds.register("supa_supa.seam.split");

    /** Touch-loads this class from SupaSupa's register(). */
    static void init() {
    }

    /**
     * The constructor is private and nothing else creates an instance, so the class is used only
     * through its static fields and init.
     */
    private SupaSounds() {
    }
}
