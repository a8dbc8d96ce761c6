/*
 * Builds the client config spec in a static initializer, with five rendering options under the
 * "rendering" section and the direct-key toggle under "controls". Each field keeps the value
 * handle the builder returns, and SPEC is built only after both sections are popped, so it holds
 * every definition.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client config of the Seiryu fruit: rendering and controls.
 */
public final class SeiryuClientConfig {
    public static final ModConfigSpec SPEC;

    /** Level of detail for the serpentine Azure Dragon body. */
    public enum Detail { AUTO, LOW, MEDIUM, HIGH }

    public static final ModConfigSpec.BooleanValue HUMAN_OVERLAY;
    public static final ModConfigSpec.BooleanValue HUMAN_EYE_GLOW;
    public static final ModConfigSpec.EnumValue<Detail> DRAGON_DETAIL;
    public static final ModConfigSpec.BooleanValue FORM_SPARKS;
    /** Hybrid techniques cast straight from the direct slot keys. */
    public static final ModConfigSpec.BooleanValue HYBRID_DIRECT_KEYS;
    /** The Hybrid's "HIT n" damage counter. */
    public static final ModConfigSpec.BooleanValue HIT_COUNTER;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Rendering of the Uo Uo no Mi, Model: Seiryu.").push("rendering");
        HUMAN_OVERLAY = b
                .comment("Human form: draw the horn bumps, rope belt and spiked wristbands over the player skin.")
                .define("humanOverlay", true);
        HUMAN_EYE_GLOW = b.comment("Human form: faint glow in the eyes.").define("humanEyeGlow", true);
        DRAGON_DETAIL = b
                .comment("Azure Dragon body detail: AUTO follows vfxQuality (LOW 32 / MEDIUM 48 / HIGH 64 segments per 60 blocks of body).")
                .defineEnum("dragonDetail", Detail.AUTO);
        FORM_SPARKS = b.comment("Blue / gold sparks drifting around the Hybrid and the Dragon.").define("formSparks", true);
        // Defaults to off, unlike the other boolean rendering options, which default to on.
        HIT_COUNTER = b.comment("Hybrid techniques: a \"HIT n\" counter with the damage dealt at the"
                + " left of the screen while blows land.").define("hitCounter", false);
        // Each push needs its pop before the next section, or "controls" would be nested inside
        // "rendering".
        b.pop();
        b.comment("Controls of the Seiryu forms.").push("controls");
        // The two strings become a two-line comment; turning this on takes those keys away from
        // their usual actions in Hybrid form.
        HYBRID_DIRECT_KEYS = b.comment(
                        "Hybrid form: cast its eight techniques straight from the direct slot keys (default C X Z B T R E F, rebindable in",
                        "Controls) instead of selecting them on the bar. Those keys then do nothing else in the Hybrid form (E inventory, T chat, F swap hands ...).")
                .define("hybridDirectKeys", false);
        b.pop();
        SPEC = b.build();
    }

    private SeiryuClientConfig() {
    }
}
