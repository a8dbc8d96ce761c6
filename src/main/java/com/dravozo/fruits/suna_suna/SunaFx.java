/*
 * Gathers the ids that server code passes to ServerFx to play Suna Suna effects near a point, each
 * built by SunaSuna.id from a fixed path, along with the gravity of the sables pesado projectile.
 * Most attacks have a pair: a start id and an _END or _IMPACT id. The sand storm sends SABLES_END
 * from its final burst, and the sand cloud sends CLOUD_END when its mode ends.
 */
package com.dravozo.fruits.suna_suna;

import net.minecraft.resources.ResourceLocation;

/**
 * Ids of the Suna Suna's server-driven FX sends (see {@code ServerFx}).
 */
public final class SunaFx {

    public static final ResourceLocation AWAKEN = SunaSuna.id("awaken");

    public static final ResourceLocation LEVEL_UP = SunaSuna.id("level_up");

    public static final ResourceLocation REINCARNATE = SunaSuna.id("reincarnate");

    public static final ResourceLocation DESICCATE = SunaSuna.id("desiccate");

    /**
     * The path, not the field name, is the id that gets sent: PESADO maps to sables_pesado and
     * SECCO below maps to ground_secco, so renaming a field leaves what is sent unchanged.
     */
    public static final ResourceLocation PESADO = SunaSuna.id("sables_pesado");
    public static final ResourceLocation PESADO_IMPACT = SunaSuna.id("sables_pesado_impact");

    /** Gravity used for the sables pesado projectile, blocks/tick². */
    public static final double PESADO_GRAVITY = 0.003;

    public static final ResourceLocation GIRASOLE = SunaSuna.id("desert_girasole");
    public static final ResourceLocation GIRASOLE_END = SunaSuna.id("desert_girasole_end");

    public static final ResourceLocation SPADA = SunaSuna.id("desert_spada");
    public static final ResourceLocation SPADA_END = SunaSuna.id("desert_spada_end");

    public static final ResourceLocation BARJAN = SunaSuna.id("barjan");
    public static final ResourceLocation BARJAN_END = SunaSuna.id("barjan_end");

    public static final ResourceLocation SECCO = SunaSuna.id("ground_secco");
    public static final ResourceLocation SECCO_END = SunaSuna.id("ground_secco_end");

    public static final ResourceLocation LA_SPADA = SunaSuna.id("desert_la_spada");
    public static final ResourceLocation LA_SPADA_IMPACT = SunaSuna.id("desert_la_spada_impact");

    public static final ResourceLocation ENCIERRO = SunaSuna.id("desert_encierro");
    public static final ResourceLocation ENCIERRO_END = SunaSuna.id("desert_encierro_end");

    public static final ResourceLocation TSUNAMI = SunaSuna.id("sand_tsunami");
    public static final ResourceLocation TSUNAMI_END = SunaSuna.id("sand_tsunami_end");

    /** The sand storm and its end burst (see {@link SandStorm}). */
    public static final ResourceLocation SABLES = SunaSuna.id("sables");
    /**
     * Sent once per storm from its end burst, carrying the storm centre, radius and seed.
     */
    public static final ResourceLocation SABLES_END = SunaSuna.id("sables_end");

    public static final ResourceLocation SAND_BURST = SunaSuna.id("sand_burst");

    public static final ResourceLocation CRUMBLE = SunaSuna.id("crumble");

    /** The sand cloud and its end (see {@link SandTravel#CLOUD}). */
    public static final ResourceLocation CLOUD = SunaSuna.id("sand_cloud");
    public static final ResourceLocation CLOUD_END = SunaSuna.id("sand_cloud_end");

    /**
     * Private and empty: the class only holds constants.
     */
    private SunaFx() {
    }
}
