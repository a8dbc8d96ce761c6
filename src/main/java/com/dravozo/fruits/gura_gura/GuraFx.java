/*
 * Holds the ResourceLocation ids for Gura Gura's visual and sound effects, and each one is built
 * through GuraGura.id, which only prefixes the module folder. GuraGura.register passes AWAKEN,
 * LEVEL_UP and REINCARNATE to FruitFx.DEFAULT, replacing the fruit-agnostic defaults. The
 * remaining ids name per-technique moments such as casts, hits and aura toggles. GuraGura.id is
 * plain string building, so these static fields can initialise before the fruit itself is
 * registered.
 */
package com.dravozo.fruits.gura_gura;

import net.minecraft.resources.ResourceLocation;

/** Per-fruit visual/audio branding for the fruit-agnostic FX helper. */
public final class GuraFx {
    private GuraFx() {}

    /**
     * Each id sits under the module folder, so AWAKEN is dravozo:gura_gura/awaken.
     */
    public static final ResourceLocation AWAKEN = GuraGura.id("awaken");
    public static final ResourceLocation LEVEL_UP = GuraGura.id("level_up");
    public static final ResourceLocation REINCARNATE = GuraGura.id("reincarnate");
    public static final ResourceLocation KAISHIN = GuraGura.id("kaishin");
    /**
     * The path is kept exactly as given, underscores included, so GEKISHIN_HIT becomes
     * dravozo:gura_gura/gekishin_hit.
     */
    public static final ResourceLocation GEKISHIN_HIT = GuraGura.id("gekishin_hit");
    public static final ResourceLocation LAUNCH_TRAIL = GuraGura.id("launch_trail");
    public static final ResourceLocation IMPACT_RING = GuraGura.id("impact_ring");
    public static final ResourceLocation KABUTOWARI_LEAP = GuraGura.id("kabutowari_leap");
    public static final ResourceLocation KABUTOWARI_SLAM = GuraGura.id("kabutowari_slam");
    public static final ResourceLocation SHIMA_GRAB = GuraGura.id("shima_grab");
    public static final ResourceLocation SHIMA_TREMOR = GuraGura.id("shima_tremor");
    public static final ResourceLocation KAISHO_CAST = GuraGura.id("kaisho_cast");
    public static final ResourceLocation AURA_ON = GuraGura.id("aura_on");
    public static final ResourceLocation AURA_OFF = GuraGura.id("aura_off");
    public static final ResourceLocation AURA_DEFLECT = GuraGura.id("aura_deflect");
    public static final ResourceLocation AURA_HIT = GuraGura.id("aura_hit");
    public static final ResourceLocation SLASH_CAST = GuraGura.id("slash_cast");
    public static final ResourceLocation SLASH_IMPACT = GuraGura.id("slash_impact");
}
