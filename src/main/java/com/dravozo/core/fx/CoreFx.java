package com.dravozo.core.fx;

import com.dravozo.DravoZo;

import net.minecraft.resources.ResourceLocation;

/**
 * FX ids shared across the whole platform: generic gameplay events that belong to no single fruit.
 */
public final class CoreFx {

    /**
     * This class holds constants only and is never instantiated.
     */
    private CoreFx() {
    }

    /**
     * Each id is built by DravoZo.id and sent inside FxPayload, so renaming one changes what
     * goes over the wire.
     */
    public static final ResourceLocation AWAKEN = DravoZo.id("awaken");
    public static final ResourceLocation LEVEL_UP = DravoZo.id("level_up");
    public static final ResourceLocation REINCARNATE = DravoZo.id("reincarnate");

    public static final ResourceLocation BLOCK_BURST = DravoZo.id("block_burst");
    public static final ResourceLocation SUPPRESSED = DravoZo.id("suppressed");
    public static final ResourceLocation STUN = DravoZo.id("stun");
    public static final ResourceLocation SHAKE = DravoZo.id("shake");

    public static final ResourceLocation FORM_CHANGE = DravoZo.id("form_change");

    public static final ResourceLocation STRUCTURE_IMPACT = DravoZo.id("structure_impact");
    public static final ResourceLocation STRUCTURE_DECAL = DravoZo.id("structure_decal");
    /**
     * One id covers every bomb tier; the profile and block state travel in the payload's extra
     * int, not as separate ids.
     */
    public static final ResourceLocation EXPLOSION =
            DravoZo.id("explosion");
}
