package com.dravozo.core.logia;

import com.dravozo.core.physics.PhysicsWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Where a reforming Logia user lands, and whether that place is reachable.
 */
public final class LogiaReform {

    /**
     * Every offset within 3 blocks on each axis, 7 x 7 x 7 = 343 cells, ordered nearest first.
     */
    private static final int[][] SEARCH = buildSearch(3);

    /**
     * Stand the player there and reset their fall distance. Falls back to {@code moveTo} if the
     * teleport did not put them exactly in place.
     */
    public static void place(ServerPlayer player, Vec3 at) {
        player.teleportTo(at.x, at.y, at.z);
        // Squared distance 1.0E-4 is a 0.01 block tolerance.
        if (player.position().distanceToSqr(at) > 1.0E-4D) {
            player.moveTo(at.x, at.y, at.z, player.getYRot(), player.getXRot());
        }
        // Cleared so that the jump to the new spot does not count as a fall.
        player.fallDistance = 0f;
    }

    /**
     * Whether the standing player fits at this position: inside the world border and height
     * limits, free of block and structure collisions, and out of fluid unless allowed.
     */
    public static boolean fits(ServerPlayer player, Vec3 at, boolean allowFluid) {
        ServerLevel level = player.serverLevel();
        if (!level.getWorldBorder().isWithinBounds(at.x, at.z)
                || at.y < level.getMinBuildHeight() + 1 || at.y > level.getMaxBuildHeight() + 64) {
            return false;
        }
        // Shrunk slightly so a box that only touches a neighbouring block face does not count as
        // colliding.
        AABB box = player.getDimensions(Pose.STANDING).makeBoundingBox(at).deflate(1.0E-4);
        if (!level.noCollision(player, box) || PhysicsWorld.collidesWithStructure(level, box)) {
            return false;
        }
        return allowFluid || !level.containsAnyLiquid(box);
    }

    /**
     * The nearest position around {@code column} within {@code spread} blocks per axis that the
     * player fits in and can reach from {@code from}.
     */
    public static Optional<Vec3> find(ServerPlayer player, Vec3 from, Vec3 column, int spread, boolean fluidOk) {
        for (int[] o : SEARCH) {
            // SEARCH only reaches 3, so a spread above 3 changes nothing; a spread of 0 tests only
            // the column's own cell.
            if (Math.abs(o[0]) > spread || Math.abs(o[1]) > spread || Math.abs(o[2]) > spread) {
                continue;
            }
            // Centred on the block in x and z, feet on the block's floor; column (10.7, 64.3,
            // -2.2) gives (10.5, 64, -2.5) before the offset.
            Vec3 at = new Vec3(Math.floor(column.x) + 0.5 + o[0],
                    Math.floor(column.y) + o[1],
                    Math.floor(column.z) + 0.5 + o[2]);
            // The first cell that both fits and has a clear line wins, so a nearer cell behind a
            // wall loses to a farther clear one.
            if (fits(player, at, fluidOk) && reachable(player, from, at)) {
                return Optional.of(at);
            }
        }
        return Optional.empty();
    }

    /**
     * Whether a straight line from {@code from} to {@code to} is free of blocks.
     */
    public static boolean reachable(ServerPlayer player, Vec3 from, Vec3 to) {
        // Trace at half the body's height rather than at the feet.
        double centre = player.getBbHeight() * 0.5;
        // Only colliding blocks stop the trace; fluids never do.
        BlockHitResult hit = player.level().clip(new ClipContext(
                from.add(0, centre, 0), to.add(0, centre, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Leave the player where they are if they fit there, otherwise move them to the nearest
     * position that fits, or failing that to the surface.
     */
    public static void settleSafely(ServerPlayer player) {
        Vec3 here = player.position();
        // Unlike find, fluid is accepted here, so a player in water stays put.
        if (fits(player, here, true)) {
            return;
        }
        // No spread limit and no line-of-sight check: all 343 cells are tried.
        for (int[] o : SEARCH) {
            Vec3 at = new Vec3(Math.floor(here.x) + 0.5 + o[0],
                    Math.floor(here.y) + o[1],
                    Math.floor(here.z) + 0.5 + o[2]);
            if (fits(player, at, true)) {
                place(player, at);
                return;
            }
        }
        // Nothing nearby fits: fall back to the surface.
        BlockPos top = player.serverLevel().getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.blockPosition());
        // This spot is not checked with fits; it is the last resort.
        place(player, new Vec3(top.getX() + 0.5, top.getY(), top.getZ() + 0.5));
    }

    private static int[][] buildSearch(int radius) {
        List<int[]> cells = new ArrayList<>();
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cells.add(new int[] { dx, dy, dz });
                }
            }
        }
        // List.sort is stable, so cells of equal distance and height keep their build order, dx
        // then dz ascending.
        cells.sort((a, b) -> {
            int da = a[0] * a[0] + a[1] * a[1] + a[2] * a[2];
            int db = b[0] * b[0] + b[1] * b[1] + b[2] * b[2];
            // Nearest first; among equally close cells, the higher one first.
            return da != db ? Integer.compare(da, db) : Integer.compare(-a[1], -b[1]);
        });
        return cells.toArray(new int[0][]);
    }

    private LogiaReform() {
    }
}
