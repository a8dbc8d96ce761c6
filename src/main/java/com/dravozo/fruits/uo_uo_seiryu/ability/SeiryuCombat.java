/*
 * Static helpers shared by the Seiryu abilities: a mouth point for breath and roar attacks, a ray
 * end stopped by blocks, capsule entity queries that delegate to Targeting, and three terrain
 * effects. crater, blast and scorch return early unless the context allows block damage; scorch
 * emits heat before that check. Past the check, each applies a broad BlockImpactService effect
 * over a sphere and then works column by column on surfaces found by
 * TerrainDestruction.findSurface. The only static state is a concurrent cache of disc offsets;
 * blast's per-column floor heights live in a map the caller owns and passes in.
 */
package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.TechniqueHeat;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.uo_uo_seiryu.DragonHead;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the Seiryu abilities: mouth position, rays, capsule queries
 * and terrain craters, blasts and scorching. Block breaking, replacing and
 * regrowing belong to {@link TerrainDestruction}.
 */
public final class SeiryuCombat {

    /** Multiplier applied when the player holds a club, otherwise 1. */
    public static float clubFactor(ServerPlayer player, double factor) {
        return player.getMainHandItem().is(UoUoSeiryu.CLUBS) ? (float) factor : 1.0F;
    }

    /**
     * Where breath launches from: the head tip when the form is out, otherwise just ahead of where the player is looking.
     */
    public static Vec3 mouth(ServerPlayer player) {
        if (UoUoSeiryu.isIn(player, "dragon")) return DragonHead.mouth(player, 1.0F);
        // Both offsets scale with the player, so at scale 1 the mouth sits 0.45 ahead of the eye
        // and 0.12 below it.
        double ahead = 0.45 * player.getScale();
        return player.getEyePosition()
                .add(AimHelper.look(player).scale(ahead))
                .add(0, -0.12 * player.getScale(), 0);
    }

    /**
     * Far end of a ray, stopped by the first block it hits.
     */
    public static Vec3 rayEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 dir, double length) {
        Vec3 reach = start.add(dir.scale(length));
        BlockHitResult wall = PhysicsWorld.clip(level,
                new ClipContext(start, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        // With no block hit, the full-length end point is returned.
        return wall.getType() == HitResult.Type.MISS ? reach : wall.getLocation();
    }

    /**
     * Returns a new list; the overloads below fill a buffer the caller supplies.
     */
    public static List<Entity> inCapsule(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 end, double radius) {
        return Targeting.inCapsule(level, caster, start, end, radius);
    }

    /**
     * Entities in a capsule, filled into a caller-owned buffer.
     */
    public static void inCapsule(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 end, double radius,
                                 List<Entity> out) {
        // The candidate box spans start to end and is widened one block past the radius; Targeting
        // then applies the exact capsule test.
        Targeting.capsuleHits(
                level.getEntities((Entity) null, new AABB(start, end).inflate(radius + 1)),
                caster, start, end, radius, out);
    }

    /**
     * Capsule filter over caller-supplied candidates, into a caller-owned buffer.
     */
    public static void capsuleHits(List<Entity> candidates, ServerPlayer caster, Vec3 start, Vec3 end, double radius,
                                   List<Entity> out) {
        Targeting.capsuleHits(candidates, caster, start, end, radius, out);
    }

    /**
     * Tears out up to {@code remove} surface blocks in a disc around {@code center}, nearest first, flung out and up.
     */
    public static int crater(AbilityContext ctx, Vec3 center, double radius, int remove, double force) {
        // With remove at 0 or less, nothing is touched and 0 is returned.
        if (!ctx.blockDamageAllowed() || remove <= 0) return 0;
        // Effect strength is remove/4 capped at 1, so remove 2 gives 0.5 and any remove of 4 or
        // more gives 1.
        BlockImpactService.damage(ctx, ImpactShape.sphere(center, radius + 0.5), new Vec3(0.0, 1.0, 0.0),
                Math.min(1.0, remove / 4.0));

        ServerLevel level = ctx.level();
        BlockPos c = BlockPos.containing(center);
        int r = (int) Math.ceil(radius);
        List<BlockPos> columns = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Only columns inside the disc of the unrounded radius are kept; the loop bound r
                // is the ceiling.
                if (dx * dx + dz * dz > radius * radius || !seen.add(BlockPos.asLong(dx, 0, dz))) continue;
                // Here 2 and 3 fill the same up and down window slots that blast passes as up and
                // down.
                BlockPos top = TerrainDestruction.findSurface(level, c.getX() + dx, c.getY(), c.getZ() + dz, 2, 3);
                if (top != null) columns.add(top);
            }
        }
        // Nearest columns first, so a small remove takes the middle of the crater.
        columns.sort((a, b) -> Double.compare(a.distSqr(c), b.distSqr(c)));

        int removed = 0;
        for (BlockPos top : columns) {
            if (removed >= remove) break;
            Vec3 out = Vec3.atCenterOf(top).subtract(center);
            Vec3 flip = new Vec3(out.x, 0.0, out.z);
            // A column directly under the centre gets no sideways push. Otherwise, with force 1.0,
            // it flies 0.5 outward and 1.0 up.
            Vec3 velocity = flip.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flip.normalize().scale(force * 0.5);
            if (TerrainDestruction.tearOut(level, ctx.player(), top, velocity.add(0, force, 0),
                    ctx.budget(), removed * 3, true)) {
                // Only successful tear-outs count toward remove, so failed columns let farther
                // ones be tried.
                removed++;
            }
        }
        return removed;
    }

    /**
     * Tears out surface blocks in a disc, nearest columns first. Each column's depth is capped relative to the
     * surface height first recorded for it in {@code floorOf}, deepest at the centre.
     */
    public static int blast(AbilityContext ctx, Vec3 center, double radius, double depth, int budget,
                            double force, Long2IntOpenHashMap floorOf, int windowRange) {
        // A non-positive budget or radius does nothing and returns 0.
        if (!ctx.blockDamageAllowed() || budget <= 0 || radius <= 0.0) return 0;
        // Strength is budget over three times the squared radius, capped at 1: budget 30 with
        // radius 5 gives 30/75 = 0.4.
        BlockImpactService.damage(ctx, ImpactShape.sphere(center, radius), new Vec3(0.0, 1.0, 0.0),
                Math.min(1.0, budget / Math.max(1.0, radius * radius * 3.0)));

        ServerLevel level = ctx.level();
        int cx = Mth.floor(center.x), cy = Mth.floor(center.y), cz = Mth.floor(center.z);
        int reach = (int) Math.ceil(radius);
        // The search window reaches depth+6 above and depth+8 below the centre height, so surfaces
        // already dug down can still be found.
        int up = (int) Math.ceil(depth) + 6;
        int down = (int) Math.ceil(depth) + 8;
        int blocked = 0;

        for (int[] off : offsets(reach)) {
            double col = off[0] * off[0] + off[1] * off[1];
            // Offsets are sorted nearest first, so the first one outside the disc ends the loop;
            // the cache holds a slightly larger disc than radius.
            if (col > radius * radius) break;
            int ix = cx + off[0], iz = cz + off[1];
            long key = BlockPos.asLong(ix, 0, iz);
            BlockPos top = TerrainDestruction.findSurface(level, ix, cy, iz, up, down);
            if (top == null) continue;
            // The first call to see a column records its surface height in floorOf. Later calls
            // with the same map measure how far it has since been dug.
            int surfaceY = floorOf.computeIfAbsent(key, k -> top.getY());
            double cap = depth * (1.0 - col / (radius * radius));
            // surfaceY - top.getY() + 1 is the layer this block sits at, 1 for the original
            // surface. With depth 4 at the centre, layers 1 to 4 pass (4 ≤ 4.5) and the fifth is
            // skipped; at the rim the cap is 0, so even layer 1 is skipped.
            if (surfaceY - top.getY() + 1 > cap + 0.5) continue;

            Vec3 outward = new Vec3(off[0], 0.0, off[1]);
            Vec3 velocity = outward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : outward.normalize().scale(force * 0.5);
            if (TerrainDestruction.tearOut(level, ctx.player(), top, velocity.add(0, force, 0),
                    ctx.budget(), level.random.nextInt(Math.max(1, windowRange)), true, false)) {
                // At most one block per column is torn out per call, and the loop stops once
                // budget tear-outs have succeeded.
                if (++blocked >= budget) break;
            }
        }
        return blocked;
    }

    /**
     * Emits heat, then tries to set fire on random surface spots inside the disc.
     */
    public static void scorch(AbilityContext ctx, Vec3 center, double radius, int budget,
                              double burnChance, int windowRange) {
        // Heat is emitted even when block damage is disallowed or nothing can burn.
        TechniqueHeat.emit(ctx.level(), center, radius, ctx.player());
        if (!ctx.blockDamageAllowed() || burnChance <= 0.0 || budget <= 0) return;
        // Chance scales with budget over the disc area: radius 4 (area ≈ 50.3) with budget 25
        // gives about 0.5 times burnChance.
        BlockImpactService.ignite(ctx, ImpactShape.sphere(center, radius),
                burnChance * Math.min(1.0, budget / Math.max(1.0, Math.PI * radius * radius)));

        ServerLevel level = ctx.level();
        RandomSource random = level.random;
        int cy = Mth.floor(center.y);
        // budget counts attempts, not fires; each attempt proceeds only with probability
        // burnChance.
        for (int attempt = 0; attempt < budget; attempt++) {
            if (random.nextDouble() >= burnChance) continue;
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double rr = Math.sqrt(random.nextDouble()) * radius;
            int ix = Mth.floor(center.x + Math.cos(a) * rr), iz = Mth.floor(center.z + Math.sin(a) * rr);
            BlockPos top = TerrainDestruction.findSurface(level, ix, cy, iz, 6, 10);
            // Fire goes in the block above the surface block.
            if (top != null) TerrainDestruction.ignite(level, ctx.player(), top.above(), random.nextInt(Math.max(1, windowRange)));
        }
    }

    private SeiryuCombat() {
    }

    /**
     * Keyed by reach; ConcurrentHashMap lets callers on different threads share one cache.
     */
    private static final Map<Integer, int[][]> OFFSETS = new ConcurrentHashMap<>();

    /** Cached disc offsets for a reach, sorted nearest first. */
    private static int[][] offsets(int reach) {
        return OFFSETS.computeIfAbsent(reach, r -> {
            List<int[]> list = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    if (dx * dx + dz * dz <= (r + 0.5) * (r + 0.5)) list.add(new int[]{dx, dz});
            // Sorted by squared distance; List.sort is stable, so ties keep their generation
            // order.
            list.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
            return list.toArray(new int[0][]);
        });
    }
}
