/*
 * Client-only settings for Haki visuals: the effect quality, and a camera-shake multiplier that
 * HakiClient applies to blows, clashes and Ryuo.
 */
package com.dravozo.client.haki;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HakiClientConfig {

    public enum Quality { LOW, MEDIUM, HIGH }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Quality> QUALITY;
    public static final ModConfigSpec.DoubleValue SHAKE;

    static {
        // Quality defaults to HIGH; shake defaults to 1.0 and is allowed from 0 to 2.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        QUALITY = b.comment("LOW: the black coat with a thin outline, no sheen. MEDIUM: + the moving"
                        + " sheen. HIGH: + embers, full outlines everywhere.")
                .defineEnum("quality", Quality.HIGH);
        SHAKE = b.comment("Camera shake of Haki blows, clashes and Ryuo (0 turns it off).")
                .defineInRange("shake", 1.0D, 0.0D, 2.0D);
        SPEC = b.build();
    }

    private HakiClientConfig() {}
}
