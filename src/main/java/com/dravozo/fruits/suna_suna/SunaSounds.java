/*
 * Registers each sound event the sand fruit plays as a static Supplier returned by
 * DFSounds.register, keyed by a dotted path under "suna_suna". The keys fall into three groups:
 * body-state sounds, per-technique sounds under "ability.<technique>", and ambience layers. The
 * fields are filled when the class initializes. SunaSuna.register triggers that through init()
 * before it builds the fruit, so callers reach each sound through its Supplier rather than holding
 * a SoundEvent themselves.
 */
package com.dravozo.fruits.suna_suna;

import com.dravozo.registry.DFSounds;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;

/** Suna Suna's sound events. */
public final class SunaSounds {
    /**
     * Unlike the body and ability sounds, this key sits directly under "suna_suna" with no group
     * segment, as do DESICCATE and TECHNIQUE.
     */
    public static final Supplier<SoundEvent> AWAKEN =
            DFSounds.register("suna_suna.awaken");
    /**
     * DISSOLVE, REFORM, PASS, WET and REFORM_STEP all share the "suna_suna.body" group, and their
     * keys differ only in the last segment.
     */
    public static final Supplier<SoundEvent> DISSOLVE =
            DFSounds.register("suna_suna.body.dissolve");
    public static final Supplier<SoundEvent> REFORM =
            DFSounds.register("suna_suna.body.reform");
    public static final Supplier<SoundEvent> PASS =
            DFSounds.register("suna_suna.body.pass");
    public static final Supplier<SoundEvent> WET =
            DFSounds.register("suna_suna.body.wet");
    public static final Supplier<SoundEvent> REFORM_STEP =
            DFSounds.register("suna_suna.body.reform_step");
    public static final Supplier<SoundEvent> DESICCATE =
            DFSounds.register("suna_suna.desiccate");
    public static final Supplier<SoundEvent> TECHNIQUE =
            DFSounds.register("suna_suna.technique");

    /** Sables Pesado. */
    public static final Supplier<SoundEvent> PESADO_CHARGE =
            DFSounds.register("suna_suna.ability.sables_pesado.charge");
    /**
     * Each technique's keys are "suna_suna.ability." plus the technique's snake_case name, so the
     * charge, release, blast and impact keys here all sit under "sables_pesado".
     */
    public static final Supplier<SoundEvent> PESADO_RELEASE =
            DFSounds.register("suna_suna.ability.sables_pesado.release");
    public static final Supplier<SoundEvent> PESADO_BLAST =
            DFSounds.register("suna_suna.ability.sables_pesado.blast");
    public static final Supplier<SoundEvent> PESADO_IMPACT =
            DFSounds.register("suna_suna.ability.sables_pesado.impact");

    /** Desert Girasole. */
    public static final Supplier<SoundEvent> GIRASOLE_OPEN =
            DFSounds.register("suna_suna.ability.desert_girasole.open");
    public static final Supplier<SoundEvent> GIRASOLE_LOOP =
            DFSounds.register("suna_suna.ability.desert_girasole.loop");
    public static final Supplier<SoundEvent> GIRASOLE_CLOSE =
            DFSounds.register("suna_suna.ability.desert_girasole.close");
    /** Desert Spada. */
    public static final Supplier<SoundEvent> SPADA_CAST =
            DFSounds.register("suna_suna.ability.desert_spada.cast");
    public static final Supplier<SoundEvent> SPADA_CUT =
            DFSounds.register("suna_suna.ability.desert_spada.cut");
    /** Barjan. */
    public static final Supplier<SoundEvent> BARJAN_SWING =
            DFSounds.register("suna_suna.ability.barjan.swing");
    /** Ground Secco. */
    public static final Supplier<SoundEvent> SECCO_LOOP =
            DFSounds.register("suna_suna.ability.ground_secco.loop");
    /** Desert La Spada. */
    public static final Supplier<SoundEvent> LA_SPADA_FORM =
            DFSounds.register("suna_suna.ability.desert_la_spada.form");
    public static final Supplier<SoundEvent> LA_SPADA_THROW =
            DFSounds.register("suna_suna.ability.desert_la_spada.throw");
    public static final Supplier<SoundEvent> LA_SPADA_IMPACT =
            DFSounds.register("suna_suna.ability.desert_la_spada.impact");
    /** Desert Encierro. */
    public static final Supplier<SoundEvent> ENCIERRO_GRIP =
            DFSounds.register("suna_suna.ability.desert_encierro.grip");
    public static final Supplier<SoundEvent> ENCIERRO_DRAIN =
            DFSounds.register("suna_suna.ability.desert_encierro.drain");
    /** Sand Tsunami. */
    public static final Supplier<SoundEvent> TSUNAMI_CHARGE =
            DFSounds.register("suna_suna.ability.sand_tsunami.charge");
    /**
     * The field is named for a loop, but its registered key ends in "roll", so any sound
     * definition for it must use that key rather than the field name.
     */
    public static final Supplier<SoundEvent> TSUNAMI_LOOP =
            DFSounds.register("suna_suna.ability.sand_tsunami.roll");
    public static final Supplier<SoundEvent> TSUNAMI_CRASH =
            DFSounds.register("suna_suna.ability.sand_tsunami.crash");
    /** Sables. */
    public static final Supplier<SoundEvent> SABLES_CAST =
            DFSounds.register("suna_suna.ability.sables.cast");
    public static final Supplier<SoundEvent> SABLES_LOOP =
            DFSounds.register("suna_suna.ability.sables.loop");
    public static final Supplier<SoundEvent> SABLES_END =
            DFSounds.register("suna_suna.ability.sables.end");

    /** Layered ambience. */
    public static final Supplier<SoundEvent> LAYER_SAND =
            DFSounds.register("suna_suna.layer.sand");
    /**
     * The three layer keys sit under "suna_suna.layer" rather than "ability", so they belong to no
     * single technique.
     */
    public static final Supplier<SoundEvent> LAYER_HISS =
            DFSounds.register("suna_suna.layer.hiss");
    public static final Supplier<SoundEvent> LAYER_GUST =
            DFSounds.register("suna_suna.layer.gust");

    /** Forces class loading so the fields above register; called from {@link SunaSuna#register}. */
    static void init() {}

    /**
     * The private constructor keeps the class from being instantiated, since it only holds static
     * registrations.
     */
    private SunaSounds() {}
}
