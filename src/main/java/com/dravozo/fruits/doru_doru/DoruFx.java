/*
 * Holds the resource keys that name Doru Doru's effects, each built by DoruDoru.id from a short
 * path. Server code passes one of these keys to ServerFx.sendNear to tell nearby clients which
 * effect to play, as the candle service does with SERVICE and SERVICE_END.
 */
package com.dravozo.fruits.doru_doru;

import net.minecraft.resources.ResourceLocation;

/** Resource keys for Doru Doru's effects. */
public final class DoruFx {
    public static final ResourceLocation AWAKEN = DoruDoru.id("awaken");
    public static final ResourceLocation ABSORB = DoruDoru.id("absorb");
    public static final ResourceLocation HEAT_WARNING = DoruDoru.id("heat_warning");

    public static final ResourceLocation TOOL_FORM = DoruDoru.id("tool_form");
    public static final ResourceLocation WALL_RISE = DoruDoru.id("wall_rise");

    /**
     * The lance keys follow the lance's stages in order: forming it, thrusting, throwing, hitting
     * and embedding.
     */
    public static final ResourceLocation LANCE_FORM = DoruDoru.id("lance_form");
    public static final ResourceLocation LANCE_THRUST = DoruDoru.id("lance_thrust");
    public static final ResourceLocation LANCE_THROW = DoruDoru.id("lance_throw");
    public static final ResourceLocation LANCE_HIT = DoruDoru.id("lance_hit");
    public static final ResourceLocation LANCE_EMBED = DoruDoru.id("lance_embed");

    public static final ResourceLocation ENCASE = DoruDoru.id("encase");
    public static final ResourceLocation BREAK_FREE = DoruDoru.id("break_free");
    public static final ResourceLocation MELT_OFF = DoruDoru.id("melt_off");
    public static final ResourceLocation STRUGGLE = DoruDoru.id("struggle");

    /**
     * SERVICE is sent every ten ticks while the candles burn, with the share of burn time left in
     * params.y. SERVICE_END is sent once, from that same share, so the melt starts where the burn
     * stopped.
     */
    public static final ResourceLocation SERVICE = DoruDoru.id("service");
    public static final ResourceLocation SERVICE_END = DoruDoru.id("service_end");

    public static final ResourceLocation CHAMPION_RISE = DoruDoru.id("champion_rise");
    public static final ResourceLocation CHAMPION_MELT = DoruDoru.id("champion_melt");
    public static final ResourceLocation CHAMPION_PUNCH = DoruDoru.id("champion_punch");
    public static final ResourceLocation CHAMPION_STOMP = DoruDoru.id("champion_stomp");

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private DoruFx() {
    }
}
