package com.dravozo.client.particle;

import com.dravozo.core.config.CoreClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Shared client particle-spawning helpers, quality-scaled and level-safe. All client-side. */
public final class Fx {
    /**
     * A single random source shared by every helper here.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private Fx() {}

    public static RandomSource random() {
        return RANDOM;
    }

    /** Applies the particle quality preference to a nominal count. */
    public static int count(int nominal) {
        return count((float) nominal);
    }

    /** Same, but with a fractional expectation (stochastic rounding) — for sub-1 values in loops. */
    public static int count(float nominal) {
        final Minecraft mc = Minecraft.getInstance();
        // The configured scale is multiplied by the vanilla particle setting. Any setting other
        // than DECREASED or MINIMAL leaves it unchanged.
        float scale = CoreClientConfig.VFX_QUALITY.get().particleScale;
        ParticleStatus setting = mc.options.particles().get();
        if (setting == ParticleStatus.DECREASED) scale *= 0.5f;
        else if (setting == ParticleStatus.MINIMAL) scale *= 0.15f;
        float exact = nominal * scale;
        int whole = (int) exact;
        // Example: nominal 3 at scale 0.5 gives exact 1.5, so the result is 1 or 2 with equal odds
        // and averages 1.5. Nominal 1 under MINIMAL at config scale 1 gives 0.15, so usually no
        // particle.
        return whole + (RANDOM.nextFloat() < exact - whole ? 1 : 0);
    }

    /** Spawns a particle in the live level, if any. */
    public static void spawn(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        final Level level = Minecraft.getInstance().level;
        // When there is no level, nothing is spawned and nothing is reported.
        if (level != null) level.addParticle(type, x, y, z, dx, dy, dz);
    }

    /** Spawns an always-visible particle (no distance culling) — for big world-shaping effects. */
    public static void spawnFar(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        final Level level = Minecraft.getInstance().level;
        if (level != null) level.addAlwaysVisibleParticle(type, true, x, y, z, dx, dy, dz);
    }

    /** A random offset in [-amount, amount] for scatter effects. */
    public static double spread(double amount) {
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * amount;
    }

    /**
     * Walks down the column from three blocks above the given position, checking nine blocks, and
     * returns the first solid-rendering block's state with {@code out} set to its position, or null.
     */
    public static BlockState groundAt(Level level, double x, double y, double z, BlockPos.MutableBlockPos out) {
        // Checks from y + 3 down to y - 5 inclusive.
        out.set(Mth.floor(x), Mth.floor(y) + 3, Mth.floor(z));
        for (int i = 0; i < 9; i++) {
            BlockState state = level.getBlockState(out);
            // On a hit, out is left at the returned block. On null, it ends one below the last
            // block checked.
            if (!state.isAir() && state.isSolidRender(level, out)) return state;
            out.move(0, -1, 0);
        }
        return null;
    }
}
