package com.dravozo.fruits.suna_suna.client.vfx;

import net.minecraft.util.Mth;

/**
 * Smooth 3D value noise for the sand shapes. Values are interpolated between lattice points with
 * a quintic fade, so both functions stay within [-1, 1] and are continuous with their slope; the
 * same input always gives the same value.
 */
public final class SandNoise {

    /** One octave: random values on the integer lattice, blended smoothly between them. */
    public static float noise(float x, float y, float z) {
        int ix = Mth.floor(x), iy = Mth.floor(y), iz = Mth.floor(z);
        float fx = fade(x - ix), fy = fade(y - iy), fz = fade(z - iz);
        float x00 = Mth.lerp(fx, lattice(ix, iy, iz), lattice(ix + 1, iy, iz));
        float x10 = Mth.lerp(fx, lattice(ix, iy + 1, iz), lattice(ix + 1, iy + 1, iz));
        float x01 = Mth.lerp(fx, lattice(ix, iy, iz + 1), lattice(ix + 1, iy, iz + 1));
        float x11 = Mth.lerp(fx, lattice(ix, iy + 1, iz + 1), lattice(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(fz, Mth.lerp(fy, x00, x10), Mth.lerp(fy, x01, x11));
    }

    /**
     * Three octaves, each twice as fine and half as strong, for lumpy sand; divided by the total
     * weight so it stays within [-1, 1].
     */
    public static float lumpy(float x, float y, float z) {
        return (noise(x, y, z)
                + 0.5f * noise(x * 2.03f + 17.1f, y * 2.03f, z * 2.03f)
                + 0.25f * noise(x * 4.11f, y * 4.11f + 31.7f, z * 4.11f)) / 1.75f;
    }

    private static float fade(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /** A hashed value in [-1, 1] for a lattice point. */
    private static float lattice(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 40) * (2f / 0x1000000) - 1f;
    }

    private SandNoise() {
    }
}
