package com.dravozo.client.vfx;

import com.dravozo.core.network.FxPayload;

import net.minecraft.world.phys.Vec3;

/**
 * Decoded parameter block for one {@link FxPayload}.
 */
public record VfxParams(Vec3 pos, Vec3 dir, float power, long seed, int extra) {

    /** Placeholder for effects that take no params. */
    public static final VfxParams NONE = new VfxParams(Vec3.ZERO, Vec3.ZERO, 0f, 0L, 0);

    /**
     * Copies the payload fields one-to-one, with no clamping or normalising.
     */
    public static VfxParams of(FxPayload p) {
        return new VfxParams(p.pos(), p.dir(), p.power(), p.seed(), p.extra());
    }
}
