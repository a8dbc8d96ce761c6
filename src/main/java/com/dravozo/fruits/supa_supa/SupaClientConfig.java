/*
 * Builds the Supa Supa client config spec with one boolean, cinematicPause, under a "rendering"
 * section, defaulting to true. The static block defines the value before building, so SPEC
 * contains it.
 */
package com.dravozo.fruits.supa_supa;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Supa-Supa-specific CLIENT toggles. */
public final class SupaClientConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue CINEMATIC_PAUSE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("rendering");
        CINEMATIC_PAUSE = b
                .comment("Super Slash through a ship: during the pause before it falls apart, viewers "
                        + "within 48 blocks get a slight zoom, a little desaturation, more bloom and ducked "
                        + "ambience (gentler with reduceFlashing).")
                .define("cinematicPause", true);
        // The section is closed before build, so cinematicPause ends up under "rendering".
        b.pop();
        SPEC = b.build();
    }

    private SupaClientConfig() {}
}
