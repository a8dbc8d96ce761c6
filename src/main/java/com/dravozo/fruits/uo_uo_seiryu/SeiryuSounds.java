/*
 * Registers every sound event of this fruit through DFSounds.register, one dotted key per
 * constant, and exposes the returned supplier. Keys follow a family pattern: an ability's bare key
 * usually names its cast or main sound, and dotted suffixes such as .charge, .loop or .impact name
 * its phases. Field names do not always match their keys, so when editing a sound definition, look
 * up the key string, not the field name. Calling the empty init loads the class, and loading it
 * runs all the register calls in field order.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.registry.DFSounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/**
 * Uo Uo no Mi's sound events.
 */
public final class SeiryuSounds {

	// ---- Transformation ----
    public static final Supplier<SoundEvent> AWAKEN = DFSounds.register("uo_uo_seiryu.awaken");

    /**
     * FORM_WINDUP, FORM_HYBRID, FORM_DRAGON and FORM_REVERT share the form segment, which sits
     * outside the ability keys.
     */
    public static final Supplier<SoundEvent> FORM_WINDUP = DFSounds.register("uo_uo_seiryu.form.windup");

    public static final Supplier<SoundEvent> FORM_HYBRID = DFSounds.register("uo_uo_seiryu.form.hybrid");

    public static final Supplier<SoundEvent> FORM_DRAGON = DFSounds.register("uo_uo_seiryu.form.dragon");

    public static final Supplier<SoundEvent> FORM_REVERT = DFSounds.register("uo_uo_seiryu.form.revert");

	// ---- Core abilities ----
    public static final Supplier<SoundEvent> THUNDER_BAGUA = DFSounds.register("uo_uo_seiryu.ability.thunder_bagua");

    /**
     * A sub-sound of the bagua key: the same base with a .swing suffix.
     */
    public static final Supplier<SoundEvent> THUNDER_BAGUA_SWING = DFSounds.register(
        "uo_uo_seiryu.ability.thunder_bagua.swing"
    );

    public static final Supplier<SoundEvent> CHAIN_ARC = DFSounds.register("uo_uo_seiryu.ability.chain_arc");

    public static final Supplier<SoundEvent> BREATH_CHARGE = DFSounds.register("uo_uo_seiryu.ability.blast_breath.charge");

    public static final Supplier<SoundEvent> BREATH_RELEASE = DFSounds.register("uo_uo_seiryu.ability.blast_breath.release");

    /**
     * One of several .loop keys; VEIL_HUM, FLIGHT_LOOP, TWISTER_LOOP, THUNDERFALL_LOOP and
     * HELLFIRE_LOOP use the same suffix under their own abilities.
     */
    public static final Supplier<SoundEvent> BREATH_LOOP = DFSounds.register("uo_uo_seiryu.ability.blast_breath.loop");

    public static final Supplier<SoundEvent> FLAME_CLOUD = DFSounds.register("uo_uo_seiryu.ability.flame_cloud");

    public static final Supplier<SoundEvent> DRAGON_DASH = DFSounds.register("uo_uo_seiryu.ability.dragon_dash");

    public static final Supplier<SoundEvent> BOLO_BREATH = DFSounds.register("uo_uo_seiryu.ability.bolo_breath");

    /**
     * Named for a meteor, but keyed under bolo_breath as its .fall phase, beside BOLO_BREATH.
     */
    public static final Supplier<SoundEvent> METEOR_FALL = DFSounds.register("uo_uo_seiryu.ability.bolo_breath.fall");

    /**
     * Belongs to the blast_breath family like BREATH_CHARGE, BREATH_RELEASE and BREATH_LOOP,
     * although it is declared after the bolo breath sounds.
     */
    public static final Supplier<SoundEvent> BREATH_BURST = DFSounds.register("uo_uo_seiryu.ability.blast_breath.burst");

    public static final Supplier<SoundEvent> FIREBALL_IMPACT = DFSounds.register("uo_uo_seiryu.ability.fireball.impact");

    /**
     * RAGNARAKU_LEAP and RAGNARAKU_SLAM share the ragnaraku base key, with .leap and .slam
     * suffixes.
     */
    public static final Supplier<SoundEvent> RAGNARAKU_LEAP = DFSounds.register("uo_uo_seiryu.ability.ragnaraku.leap");

    public static final Supplier<SoundEvent> RAGNARAKU_SLAM = DFSounds.register("uo_uo_seiryu.ability.ragnaraku.slam");

    /**
     * The key uses serpentine_flight, a base name that appears nowhere else in this class.
     */
    public static final Supplier<SoundEvent> FLIGHT_LOOP = DFSounds.register("uo_uo_seiryu.ability.serpentine_flight.loop");

    public static final Supplier<SoundEvent> TWISTER_LOOP = DFSounds.register("uo_uo_seiryu.ability.dragon_twister.loop");

    public static final Supplier<SoundEvent> STORM = DFSounds.register("uo_uo_seiryu.ability.thunder_storm");

    public static final Supplier<SoundEvent> STORM_STRIKE = DFSounds.register("uo_uo_seiryu.ability.thunder_storm.strike");

    public static final Supplier<SoundEvent> TAIL_WHIP = DFSounds.register("uo_uo_seiryu.ability.tail_whip");

    public static final Supplier<SoundEvent> COIL_CRUSH = DFSounds.register("uo_uo_seiryu.ability.coil_crush");

    public static final Supplier<SoundEvent> ROAR = DFSounds.register("uo_uo_seiryu.ability.roar");

	// ---- Thunderclad Veil ----
    public static final Supplier<SoundEvent> VEIL_CAST = DFSounds.register("uo_uo_seiryu.ability.thunderclad_veil");

    public static final Supplier<SoundEvent> VEIL_BURST = DFSounds.register("uo_uo_seiryu.ability.thunderclad_veil.burst");

    /**
     * The field says hum, but the key is the veil's .loop phase.
     */
    public static final Supplier<SoundEvent> VEIL_HUM = DFSounds.register("uo_uo_seiryu.ability.thunderclad_veil.loop");

	// ---- Thunderclaw Rush ----
    public static final Supplier<SoundEvent> RUSH_DASH = DFSounds.register("uo_uo_seiryu.ability.thunderclaw_rush");

	/**
	 * RUSH_CLAW and RUSH_SMASH hang off the bare thunderclaw_rush key that RUSH_DASH registers, so
	 * the dash owns the base name.
	 */
	public static final Supplier<SoundEvent> RUSH_CLAW = DFSounds.register("uo_uo_seiryu.ability.thunderclaw_rush.claw");

	public static final Supplier<SoundEvent> RUSH_SMASH = DFSounds.register("uo_uo_seiryu.ability.thunderclaw_rush.smash");

    public static final Supplier<SoundEvent> RUSH_FINISHER = DFSounds.register(
        "uo_uo_seiryu.ability.thunderclaw_rush.finisher"
    );

	// ---- Draconic Thunderfall ----
    public static final Supplier<SoundEvent> THUNDERFALL = DFSounds.register("uo_uo_seiryu.ability.draconic_thunderfall");

    public static final Supplier<SoundEvent> THUNDERFALL_STRIKE = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_thunderfall.strike"
    );

    public static final Supplier<SoundEvent> THUNDERFALL_LOOP = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_thunderfall.loop"
    );

    /**
     * Registered as the thunderfall .burst phase, not as an .end key.
     */
    public static final Supplier<SoundEvent> THUNDERFALL_END = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_thunderfall.burst"
    );

	// ---- Hellfire Ray ----
	public static final Supplier<SoundEvent> HELLFIRE = DFSounds.register("uo_uo_seiryu.ability.hellfire_ray");

	public static final Supplier<SoundEvent> HELLFIRE_LOOP = DFSounds.register("uo_uo_seiryu.ability.hellfire_ray.loop");

    /**
     * Registered as the hellfire ray's .explosion phase. HELLFIRE_SWELL, HELLFIRE_RELEASE,
     * HELLFIRE_IMPACT, HELLFIRE_THOOM and HELLFIRE_TAIL add further phases under the same base
     * key.
     */
    public static final Supplier<SoundEvent> HELLFIRE_END = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.explosion"
    );

    public static final Supplier<SoundEvent> HELLFIRE_SWELL = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.swell"
    );

    public static final Supplier<SoundEvent> HELLFIRE_RELEASE = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.release"
    );

    public static final Supplier<SoundEvent> HELLFIRE_IMPACT = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.impact"
    );

    public static final Supplier<SoundEvent> HELLFIRE_THOOM = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.thoom"
    );

    public static final Supplier<SoundEvent> HELLFIRE_TAIL = DFSounds.register(
        "uo_uo_seiryu.ability.hellfire_ray.tail"
    );

	// ---- Draconic Ascension ----
    public static final Supplier<SoundEvent> ASCENSION_CHARGE = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_ascension.charge"
    );

    /**
     * The launch takes the bare draconic_ascension key, while the charge and impact sounds carry
     * suffixes.
     */
    public static final Supplier<SoundEvent> ASCENSION_LAUNCH = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_ascension"
    );

    public static final Supplier<SoundEvent> ASCENSION_IMPACT = DFSounds.register(
        "uo_uo_seiryu.ability.draconic_ascension.impact"
    );

	// ---- Draconic Tail Slam ----
	public static final Supplier<SoundEvent> TAIL_SLAM = DFSounds.register("uo_uo_seiryu.ability.draconic_tail_slam");

	// ---- Layers ----
    public static final Supplier<SoundEvent> LAYER_GROWL = DFSounds.register("uo_uo_seiryu.layer.growl");

    /**
     * LAYER_FLAME and the other layer constants sit under uo_uo_seiryu.layer rather than ability,
     * so no single ability's key family owns them.
     */
    public static final Supplier<SoundEvent> LAYER_FLAME = DFSounds.register("uo_uo_seiryu.layer.flame");

    public static final Supplier<SoundEvent> LAYER_CRACKLE = DFSounds.register("uo_uo_seiryu.layer.crackle");

    public static final Supplier<SoundEvent> LAYER_BLAST = DFSounds.register("uo_uo_seiryu.layer.blast");

    /**
     * Has no body; a call only makes the JVM initialise the class, which registers every sound
     * above.
     */
    static void init() {}

    /**
     * Private, so the class is never instantiated.
     */
    private SeiryuSounds() {}
}
