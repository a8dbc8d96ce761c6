package com.dravozo.mobs.pirate;

import net.minecraft.resources.ResourceLocation;

/** Ids of the pirates' visual effects. */
public final class PirateFx {
    /** The Captain's ground slam. */
    public static final ResourceLocation SLAM = Pirates.id("slam");
    /** The Captain's rally. */
    public static final ResourceLocation RALLY = Pirates.id("rally");
    /** The Captain's enrage. */
    public static final ResourceLocation ENRAGE = Pirates.id("enrage");

    /**
     * Only a holder of effect ids, so it is never instantiated.
     */
    private PirateFx() {
    }
}
