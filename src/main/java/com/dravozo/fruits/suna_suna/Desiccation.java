package com.dravozo.fruits.suna_suna;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Dries the ground around a cast: water and dry-away blocks vanish, plants
 * wither, waterlogged blocks drain and soil turns to sand. Every change goes
 * through {@link TerrainDestruction#transform} with a restore time, so the
 * ground is put back once that time has passed.
 */
public final class Desiccation {

    /** Block update flags every drying change is placed with (2 | 16). */
    public static final int QUIET = 2 | 16;

    private Desiccation() {
    }

    /** How deep to dry, and whether the canopy should fall too. */
    public record Options(int soilDepth, int waterDepth, boolean leaves) {

        /** Just the ground and water, the leaves left standing. */
        public static final Options SURFACE = new Options(1, 3, false);

        public Options withLeaves() {
            return new Options(soilDepth, waterDepth, true);
        }
    }

    /** Blocks change only when both the fruit config and the world's destruction rules allow it. */
    public static boolean changesBlocks(ServerLevel level) {
        return SunaSuna.fruit().config().flag("desiccationChangesBlocks")
                && TerrainDestruction.destructionAllowed(level);
    }

    public static CastBudget budget() {
        // The setting is truncated to a whole block count.
        return new CastBudget((int) SunaSuna.fruit().config().setting("desiccationBlocksPerCast"), 0);
    }

    /** Seconds turned into ticks. */
    public static int restoreTicks() {
        // 20 ticks per second, truncated: 7.5 seconds gives 150 ticks.
        return (int) (SunaSuna.fruit().config().setting("desiccationRestoreSeconds") * 20d);
    }

    /**
     * Dries a roughly circular patch around {@code centre}. Returns how many
     * blocks actually changed; stops spending when {@code budget} runs out.
     */
    public static int dry(ServerLevel level, ServerPlayer caster, Vec3 centre, double radius,
            Options options, CastBudget budget) {
        // inner = 0: the whole disc, working outward from the centre.
        int count = dry(level, caster, centre, radius, 0.0, options, budget);
        ServerFx.send(caster, SunaFx.DESICCATE, centre, net.minecraft.world.phys.Vec3.ZERO,
                (float) radius, level.getRandom().nextLong(), count);
        return count;
    }

    /**
     * Dries the {@code radius}-disc around {@code centre}, leaving an
     * {@code inner} core alone, so a growing area only has to dry its new
     * outer band. Returns how many blocks changed.
     */
    public static int dry(ServerLevel level, ServerPlayer caster, Vec3 centre, double radius,
            double inner, Options options, CastBudget budget) {
        if (!changesBlocks(level)) {
            return 0;
        }
        int done = 0;
        int restore = restoreTicks();
        // Rounded up so a fractional radius still reaches its last partial ring; a radius of 2.5
        // scans rings 0 to 3.
        int r = Mth.ceil(radius);
        int x0 = Mth.floor(centre.x);
        int z0 = Mth.floor(centre.z);
        int y = Mth.floor(centre.y);
        // Ring by ring out from the centre, so when the budget runs out the
        // blocks nearest the centre have been dried first.
        for (int ring = 0; ring <= r && budget.hasBlocks(); ring++) {
            for (int dx = -ring; dx <= ring && budget.hasBlocks(); dx++) {
                for (int dz = -ring; dz <= ring && budget.hasBlocks(); dz++) {
                    // Only the outline of each square ring is visited, because its interior
                    // belongs to earlier rings. Ring 0 is the single centre column.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    
                    double d2 = (double) dx * dx + (double) dz * dz;
                    // The inner > 0 guard keeps the centre column when inner is 0, since d2 = 0
                    // would otherwise pass d2 <= 0. A column exactly on the inner edge counts as
                    // already dried, and one exactly on the rim is dried.
                    if (d2 > radius * radius || inner > 0 && d2 <= inner * inner) {
                        continue;
                    }
                    done += dryColumn(level, caster, x0 + dx, y, z0 + dz, options, budget,
                            restore + jitter(dx, dz));
                }
            }
        }
        return done;
    }

    /**
     * Extra restore ticks growing with distance from the centre, so the dried
     * patch comes back from the middle outward.
     */
    private static int jitter(int dx, int dz) {
        // The cast truncates the distance before multiplying: (3, 4) gives 5 * 6 = 30 ticks, and
        // (1, 1) gives 1 * 6 = 6.
        return (int) Math.sqrt(dx * dx + dz * dz) * 6;
    }

    private static int dryColumn(ServerLevel level, ServerPlayer caster, int x, int y, int z,
            Options options, CastBudget budget, int restoreAt) {
        int done = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, y + 4, z);
        int soil = options.soilDepth;
        int water = options.waterDepth;
        boolean touchedGround = false;
        // Scans downward from four blocks above the centre for 9 + waterDepth blocks; with
        // waterDepth 3 that is y + 4 down to y - 7.
        for (int i = 0; i < 9 + options.waterDepth && budget.hasBlocks(); i++, at.move(0, -1, 0)) {
            BlockState state = level.getBlockState(at);
            if (state.isAir()) {
                // Air above the ground is skipped. Air met after the ground means a gap under it,
                // so the column ends there.
                if (touchedGround) {
                    break;
                }
                continue;
            }
            BlockState next = null;
            // Water and fluid-bearing dry-away blocks use up the water allowance. Once it is spent
            // they are left in place, but the scan goes on.
            if (state.is(Blocks.WATER) || state.is(SunaTags.DRIES_AWAY) && !state.getFluidState().isEmpty()) {
                if (water-- > 0) {
                    next = Blocks.AIR.defaultBlockState();
                }
            } else if (state.is(SunaTags.DRIES_AWAY)) {
                next = Blocks.AIR.defaultBlockState();
            } else if (state.is(SunaTags.WITHERS)) {
                next = withered(level, at);
            } else if (options.leaves && state.is(BlockTags.LEAVES)) {
                next = Blocks.AIR.defaultBlockState();
            } else if (state.hasProperty(BlockStateProperties.WATERLOGGED)
                    && state.getValue(BlockStateProperties.WATERLOGGED)) {
                next = state.setValue(BlockStateProperties.WATERLOGGED, false);
            } else if (state.isSolidRender(level, at)
                    || state.is(SunaTags.DRIES_TO_SAND) || state.is(SunaBlocks.QUICKSAND.get())) {
                touchedGround = true;
                // Every ground block uses one unit of soil depth, whether or not it changes. With
                // soilDepth 1 the first ground block is handled and the second ends the column.
                if (soil-- <= 0) {
                    break;
                }
                if (state.is(SunaTags.DRIES_TO_SAND)) {
                    next = Blocks.SAND.defaultBlockState();
                }
            }
            // Counted only when the transform goes through.
            if (next != null && TerrainDestruction.transform(level, caster, at, next, budget, restoreAt, null, QUIET)) {
                done++;
            }
        }
        return done;
    }

    /**
     * What a withering plant turns into: air when it stands on another
     * withering plant, a dead bush on soil that can hold one, air otherwise.
     */
    @Nullable
    private static BlockState withered(ServerLevel level, BlockPos at) {
        BlockState below = level.getBlockState(at.below());
        if (below.is(SunaTags.WITHERS)) {
            return Blocks.AIR.defaultBlockState();
        }
        boolean soil = below.is(SunaTags.DRIES_TO_SAND) || below.is(BlockTags.DEAD_BUSH_MAY_PLACE_ON);
        return soil ? Blocks.DEAD_BUSH.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
}
