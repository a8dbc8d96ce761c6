package com.dravozo.fruits.supa_supa;

import net.minecraft.resources.ResourceLocation;

/**
 * Named FX presets for the Supa Supa moves.
 */
public final class SupaFx {

    /** Blade swiped out of the fist. */
    public static final ResourceLocation CLAW = SupaSupa.id("claw");
    /** Blade struck into a target. */
    public static final ResourceLocation CUT_HIT = SupaSupa.id("cut_hit");
    /** The Atomic Spar strike. */
    public static final ResourceLocation ATOMIC_SPAR = SupaSupa.id("atomic_spar");
    /** Steel meeting steel. */
    public static final ResourceLocation CLANG = SupaSupa.id("clang");
    /** The lunge. */
    public static final ResourceLocation LUNGE = SupaSupa.id("lunge");
    /** The Spiral Hollow. */
    public static final ResourceLocation SPIRAL = SupaSupa.id("spiral");
    /** The spiral's contact burst. */
    public static final ResourceLocation SPIRAL_BITE = SupaSupa.id("spiral_bite");

    /** The Super Slash launching. */
    public static final ResourceLocation SLASH = SupaSupa.id("slash");
    /** The slash's end. */
    public static final ResourceLocation SLASH_END = SupaSupa.id("slash_end");
    /** The slash riding a surface. */
    public static final ResourceLocation SLASH_GLIDE = SupaSupa.id("slash_glide");
    /** The slash leaving a surface. */
    public static final ResourceLocation SLASH_EXIT = SupaSupa.id("slash_exit");
    /** The Seam Split. */
    public static final ResourceLocation SEAM_SPLIT = SupaSupa.id("seam_split");

    /**
     * Constants only. Every preset id is built by SupaSupa.id, so each sits under the supa_supa/
     * path. LUNGE has the same id as the lunge payload type in SupaNetwork.
     */
    private SupaFx() {
    }
}
