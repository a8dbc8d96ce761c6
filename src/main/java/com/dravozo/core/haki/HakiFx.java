package com.dravozo.core.haki;

import com.dravozo.DravoZo;

import net.minecraft.resources.ResourceLocation;

/** Particle effect ids for Haki. */
public final class HakiFx {

    /** Armament coat-on. */
    public static final ResourceLocation COAT       = DravoZo.id("haki/coat");
    /** Armament coat-off. */
    public static final ResourceLocation UNCOAT     = DravoZo.id("haki/uncoat");
    /** Armament flicker. */
    public static final ResourceLocation FLICKER    = DravoZo.id("haki/flicker");
    /** Armament impact where a coated blow lands. */
    public static final ResourceLocation IMPACT     = DravoZo.id("haki/impact");
    /** Armament clash. */
    public static final ResourceLocation CLASH      = DravoZo.id("haki/clash");

    /** Ryuo charge and strike. */
    public static final ResourceLocation RYUO_CHARGE= DravoZo.id("haki/ryuo_charge");
    /**
     * The strike effect itself. The comment above covers it together with RYUO_CHARGE.
     */
    public static final ResourceLocation RYUO       = DravoZo.id("haki/ryuo");

    /** Haki level-up. */
    public static final ResourceLocation LEVEL_UP   = DravoZo.id("haki/level_up");
    /** Haki first unlock. */
    public static final ResourceLocation UNLOCK     = DravoZo.id("haki/unlock");

    /**
     * Holds only constants and is never instantiated.
     */
    private HakiFx() {
    }
}
