/*
 * Registers every Doru Doru sound event through DFSounds, each under a dotted doru_doru key, and
 * exposes them as suppliers. Callers read them with get() at play time, after registration has
 * run. Grouped by use: wax states, sculpting, tools and walls, the lance, the candle service,
 * coating and encasing, and the champion form.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.registry.DFSounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

public final class DoruSounds {
    public static final Supplier<SoundEvent> POUR = DFSounds.register("doru_doru.pour");
    public static final Supplier<SoundEvent> SET = DFSounds.register("doru_doru.set");
    public static final Supplier<SoundEvent> DRIP = DFSounds.register("doru_doru.drip");
    /**
     * MELT is played at the plate when a candle service ends, at volume 1.2 and pitch 0.8.
     */
    public static final Supplier<SoundEvent> MELT = DFSounds.register("doru_doru.melt");
    public static final Supplier<SoundEvent> IGNITE = DFSounds.register("doru_doru.ignite");
    /**
     * FLAME plays every 40 ticks, one and a half blocks above the plate, while a service's candles
     * burn.
     */
    public static final Supplier<SoundEvent> FLAME = DFSounds.register("doru_doru.flame");
    public static final Supplier<SoundEvent> ABSORB = DFSounds.register("doru_doru.absorb");
    public static final Supplier<SoundEvent> DISSOLVE = DFSounds.register("doru_doru.dissolve");
    public static final Supplier<SoundEvent> CREAK = DFSounds.register("doru_doru.creak");

    public static final Supplier<SoundEvent> SCULPT_CLICK = DFSounds.register("doru_doru.sculpt_click");
    public static final Supplier<SoundEvent> SCULPT_DENY = DFSounds.register("doru_doru.sculpt_deny");

    public static final Supplier<SoundEvent> TOOL_FORM = DFSounds.register("doru_doru.tool_form");
    public static final Supplier<SoundEvent> TOOL_MELT = DFSounds.register("doru_doru.tool_melt");
    public static final Supplier<SoundEvent> WALL_RISE = DFSounds.register("doru_doru.wall_rise");

    public static final Supplier<SoundEvent> SLAM = DFSounds.register("doru_doru.slam");

    public static final Supplier<SoundEvent> LANCE_FORM = DFSounds.register("doru_doru.lance_form");
    public static final Supplier<SoundEvent> LANCE_THRUST = DFSounds.register("doru_doru.lance_thrust");
    public static final Supplier<SoundEvent> LANCE_THROW = DFSounds.register("doru_doru.lance_throw");
    public static final Supplier<SoundEvent> LANCE_HIT = DFSounds.register("doru_doru.lance_hit");
    public static final Supplier<SoundEvent> LANCE_EMBED = DFSounds.register("doru_doru.lance_embed");

    /**
     * CANDLE_RISE plays at the stand's base when the service is cast. FLAKES plays every 60 ticks,
     * offset by 30, three blocks above the plate, so the two burn sounds do not start on the same
     * tick.
     */
    public static final Supplier<SoundEvent> CANDLE_RISE = DFSounds.register("doru_doru.candle_rise");
    public static final Supplier<SoundEvent> FLAKES = DFSounds.register("doru_doru.flakes");

    public static final Supplier<SoundEvent> COAT = DFSounds.register("doru_doru.coat");
    public static final Supplier<SoundEvent> ENCASE = DFSounds.register("doru_doru.encase");
    public static final Supplier<SoundEvent> BREAK_FREE = DFSounds.register("doru_doru.break_free");

    public static final Supplier<SoundEvent> TRANSFORM = DFSounds.register("doru_doru.transform");
    public static final Supplier<SoundEvent> REVERT = DFSounds.register("doru_doru.revert");
    public static final Supplier<SoundEvent> STOMP = DFSounds.register("doru_doru.stomp");
    public static final Supplier<SoundEvent> PUNCH = DFSounds.register("doru_doru.punch");
    public static final Supplier<SoundEvent> STEP = DFSounds.register("doru_doru.step");
    public static final Supplier<SoundEvent> AWAKEN = DFSounds.register("doru_doru.awaken");

    /** Forces the class (and so its registrations) to load. */
    static void init() {
    }

    /**
     * The class only holds constants and init, so it is never instantiated.
     */
    private DoruSounds() {
    }
}
