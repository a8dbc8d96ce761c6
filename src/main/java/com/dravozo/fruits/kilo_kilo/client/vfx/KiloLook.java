package com.dravozo.fruits.kilo_kilo.client.vfx;

import com.dravozo.client.vfx.fx.VfxWorld;

import net.minecraft.world.level.Level;

/**
 * Shared colours for Kilo Kilo's ground effects.
 */
public final class KiloLook {

    /** Stone-dust grey that ground colours are mixed toward. */
    private static final int STONE_DUST = 0x8A8073;

    /**
     * The colour of the ground under a point, mixed 45/55 with stone-dust grey
     * and shaded by the light just above it.
     */
    public static int earth(Level level, double x, double groundY, double z) {
        // The colour is sampled half a block below the surface, inside the ground block. Light is
        // read half a block above it.
        int colour = VfxWorld.groundColour(level, x, groundY - 0.5, z);
        // 138, 128 and 115 are the channels of STONE_DUST. A channel of 200 becomes (200*45 +
        // 138*55)/100 = 165.
        int dark = ((colour >> 16 & 0xFF) * 45 + 138 * 55) / 100 << 16
                | ((colour >> 8 & 0xFF) * 45 + 128 * 55) / 100 << 8
                | ((colour & 0xFF) * 45 + 115 * 55) / 100;
        return VfxWorld.shade(dark, VfxWorld.light(level, x, groundY + 0.5, z));
    }

    private KiloLook() {
    }
}
