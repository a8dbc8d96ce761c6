package com.dravozo.registry;

import com.dravozo.DravoZo;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Devil Fruit sound events.
 *
 * <p>Each is registered with {@link SoundEvent#createVariableRangeEvent} so
 * Minecraft attenuates it with distance.
 */
public final class DFSounds {

    /**
     * Reading this field from DFRegistries loads the class. That runs every register call below
     * before the register is attached to the bus. The field must stay declared above those calls,
     * because static fields initialise in textual order and an earlier call would find it null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "dravozo");

    /** Eating a fruit. */
    public static final Supplier<SoundEvent> FRUIT_EAT = register("fruit.eat");
    /** Devil Fruit awakened. */
    public static final Supplier<SoundEvent> FRUIT_AWAKEN = register("fruit.awaken");
    /** Reincarnation. */
    public static final Supplier<SoundEvent> FRUIT_REINCARNATE = register("fruit.reincarnate");
    /** Mastery levelled up. */
    public static final Supplier<SoundEvent> MASTERY_LEVEL_UP = register("mastery.level_up");
    /** Power suppressed. */
    public static final Supplier<SoundEvent> POWER_SUPPRESSED = register("power.suppressed");
    /** Form change. */
    public static final Supplier<SoundEvent> FORM_CHANGE = register("form.change");
    /** Logia dissolve. */
    public static final Supplier<SoundEvent> LOGIA_DISSOLVE = register("logia.dissolve");
    /** Logia reform. */
    public static final Supplier<SoundEvent> LOGIA_REFORM = register("logia.reform");
    /** Logia pass-through. */
    public static final Supplier<SoundEvent> LOGIA_PASS = register("logia.pass");
    /** Logia suppression. */
    public static final Supplier<SoundEvent> LOGIA_SUPPRESS = register("logia.suppress");
    /** Logia dash. */
    public static final Supplier<SoundEvent> LOGIA_DASH = register("logia.dash");
    /** Layered boom. */
    public static final Supplier<SoundEvent> LAYER_BOOM = register("layer.boom");
    /** Sonic whoosh. */
    public static final Supplier<SoundEvent> LAYER_SONIC = register("layer.sonic");
    /** Layered thunder crack. */
    public static final Supplier<SoundEvent> LAYER_THUNDER = register("layer.thunder");
    /** Sharp layered impact. */
    public static final Supplier<SoundEvent> LAYER_IMPACT = register("layer.impact");
    /** Layered anvil strike. */
    public static final Supplier<SoundEvent> LAYER_ANVIL = register("layer.anvil");
    /** Layered roar. */
    public static final Supplier<SoundEvent> LAYER_ROAR = register("layer.roar");
    /** Layered wind howl. */
    public static final Supplier<SoundEvent> LAYER_WIND = register("layer.wind");
    /** Thick splash. */
    public static final Supplier<SoundEvent> LAYER_SPLASH = register("layer.splash");
    /** Low rumble. */
    public static final Supplier<SoundEvent> LAYER_RUMBLE = register("layer.rumble");
    /** Explosion crack. */
    public static final Supplier<SoundEvent> EXPLOSION_CRACK = register("explosion.crack");
    /** Explosion boom. */
    public static final Supplier<SoundEvent> EXPLOSION_BOOM = register("explosion.boom");
    /** Explosion deep tone. */
    public static final Supplier<SoundEvent> EXPLOSION_DEEP = register("explosion.deep");
    /** Distant explosion rumble. */
    public static final Supplier<SoundEvent> EXPLOSION_DISTANT = register("explosion.distant");
    /** Falling explosion debris. */
    public static final Supplier<SoundEvent> EXPLOSION_DEBRIS = register("explosion.debris");
    /** Trailing explosion crackle. */
    public static final Supplier<SoundEvent> EXPLOSION_CRACKLE = register("explosion.crackle");
    /** Structure creaking. */
    public static final Supplier<SoundEvent> STRUCTURE_CREAK = register("structure.creak");
    /** Hollow structure thud. */
    public static final Supplier<SoundEvent> STRUCTURE_THOOM = register("structure.thoom");

    // ---- Haki ----
    /** Haki coats. */
    public static final Supplier<SoundEvent> HAKI_COAT = register("haki.coat");
    /** Haki coating fades. */
    public static final Supplier<SoundEvent> HAKI_UNCOAT = register("haki.uncoat");
    /** Haki flicker. */
    public static final Supplier<SoundEvent> HAKI_FLICKER = register("haki.flicker");
    /** Haki hit. */
    public static final Supplier<SoundEvent> HAKI_HIT = register("haki.hit");
    /** Haki clash. */
    public static final Supplier<SoundEvent> HAKI_CLASH = register("haki.clash");
    /** Ryuo charged. */
    public static final Supplier<SoundEvent> HAKI_RYUO_CHARGE = register("haki.ryuo_charge");
    /** Ryuo unleashed. */
    public static final Supplier<SoundEvent> HAKI_RYUO = register("haki.ryuo");
    /** Haki level-up. */
    public static final Supplier<SoundEvent> HAKI_LEVEL_UP = register("haki.level_up");
    /** Haki unlocked. */
    public static final Supplier<SoundEvent> HAKI_UNLOCK = register("haki.unlock");

    // ---- Haki layered impacts ----
    /** Haki layered anvil strike. */
    public static final Supplier<SoundEvent> HAKI_LAYER_ANVIL = register("haki.layer.anvil");
    /** Haki layered thunder crack. */
    public static final Supplier<SoundEvent> HAKI_LAYER_THUNDER = register("haki.layer.thunder");
    /** Haki layered smash. */
    public static final Supplier<SoundEvent> HAKI_LAYER_SMASH = register("haki.layer.smash");

    /**
     * The same name is both the registry path under "dravozo" and the argument to
     * DravoZo.id, which gives the event its location. For example, "fruit.eat" must match the
     * "fruit.eat" key in the sounds.json file. Reusing a name is rejected as a duplicate
     * registration. Calls are accepted only before the sound event registry is populated, so later
     * calls from elsewhere fail.
     */
    public static Supplier<SoundEvent> register(String name) {
        // The SoundEvent is built lazily when registration runs, not when this class loads.
        // Variable range means the audible distance grows with playback volume instead of staying
        // fixed.
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(DravoZo.id(name)));
    }

    private DFSounds() {}
}
