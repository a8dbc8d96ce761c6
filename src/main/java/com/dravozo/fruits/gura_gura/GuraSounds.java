/*
 * Registers thirteen sound events through DFSounds.register, each named with a dotted path under
 * gura_gura. Ability sounds sit under gura_gura.ability.<technique>, and some techniques have a
 * further part such as charge, release, loop or tremor. The layer sounds form their own
 * gura_gura.layer group. GuraGura.register calls init only to force this class to initialise, so
 * every supplier is registered before game registration completes.
 */
package com.dravozo.fruits.gura_gura;

import com.dravozo.registry.DFSounds;

import net.minecraft.sounds.SoundEvent;

public final class GuraSounds {
    private GuraSounds() {}

    /**
     * Kaishin has two separate events, so its charge-up and its release can be played and tuned on
     * their own.
     */
    public static final java.util.function.Supplier<SoundEvent> KAISHIN_CHARGE = DFSounds.register("gura_gura.ability.kaishin.charge");
    public static final java.util.function.Supplier<SoundEvent> KAISHIN_RELEASE = DFSounds.register("gura_gura.ability.kaishin.release");
    public static final java.util.function.Supplier<SoundEvent> GEKISHIN = DFSounds.register("gura_gura.ability.gekishin");
    public static final java.util.function.Supplier<SoundEvent> KABUTOWARI = DFSounds.register("gura_gura.ability.kabutowari");
    public static final java.util.function.Supplier<SoundEvent> SHIMA_YURASHI = DFSounds.register("gura_gura.ability.shima_yurashi");
    public static final java.util.function.Supplier<SoundEvent> SHIMA_YURASHI_TREMOR = DFSounds.register("gura_gura.ability.shima_yurashi.tremor");
    public static final java.util.function.Supplier<SoundEvent> KAISHO = DFSounds.register("gura_gura.ability.kaisho");
    public static final java.util.function.Supplier<SoundEvent> AURA_LOOP = DFSounds.register("gura_gura.ability.aura.loop");
    public static final java.util.function.Supplier<SoundEvent> AURA_DEFLECT = DFSounds.register("gura_gura.ability.aura.deflect");
    public static final java.util.function.Supplier<SoundEvent> WEAPON_SLASH = DFSounds.register("gura_gura.ability.weapon_slash");
    /**
     * LAYER_SHATTER and LAYER_SHATTER_HIGH are distinct events sharing the layer.shatter prefix.
     */
    public static final java.util.function.Supplier<SoundEvent> LAYER_SHATTER = DFSounds.register("gura_gura.layer.shatter");
    public static final java.util.function.Supplier<SoundEvent> LAYER_SHATTER_HIGH = DFSounds.register("gura_gura.layer.shatter_high");
    public static final java.util.function.Supplier<SoundEvent> LAYER_CRACK = DFSounds.register("gura_gura.layer.crack");

    static void init() {}
}
