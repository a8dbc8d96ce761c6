package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.SunaTags;
import com.dravozo.fruits.suna_suna.SunaTriggers;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Desert Spada</b> – a sand blade that runs along the ground.
 *
 * <p>Where block damage is allowed, the blade tears out the blocks in its path and flings them off
 * to either side, then cuts out the ground under the rows it has passed. Blocks tagged as resisting
 * it are left alone, and anything solid at the level of its edge stops it. Entities it passes are
 * hurt once and knocked out to their side of the blade.</p>
 */
public class DesertSpadaAbility extends SandTechnique {

    public static final double STEP = 0.5;

    /** How many rows trail behind the blade before the ground under the oldest one is cut out. */
    private static final int TRAIL = 2;

    public DesertSpadaAbility() {
        super("desert_spada", CastType.INSTANT, AbilityStats.builder()
                .energy(22).cooldown(80).mastery(2)
                .damage(11).range(42).knockback(0.9).blockDamage(true)
                .extra("speed", 2.2, 0.3, 6.0, "Speed of the blade along the ground, blocks per tick.")
                .extra("cutWidth", 2.0, 0.3, 6.0, "Half-width of what the blade cuts.")
                .extra("cutHeight", 3.0, 1.0, 8.0, "Height the blade cuts through above the ground, in blocks.")
                .extra("maxBlocks", 420, 0, 4096, "Most blocks a single blade tears out.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL).force(0.4).blockDamage(1.0).manual()
                .build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        ServerFx.animate(player, ctx.animation(SunaSuna.id("desert_spada")));
        SunaTriggers.USED_SPADA.get().trigger(player);
        sandArm(player, 14);

        // The blade travels along the ground, so only the horizontal part of the look counts.
        Vec3 dir = ctx.horizontalLook();
        double speed = ctx.extra("speed");
        double width = ctx.extra("cutWidth");
        // The value is truncated, so a height of 3.5 cuts three rows.
        int height = (int) ctx.extra("cutHeight");
        boolean cuts = ctx.blockDamageAllowed();

        Vec3 ahead = player.position().add(dir.scale(1.2));
        double start = SunaGround.surface(level, ahead.x, player.getY(), ahead.z, 1, 3);
        // With no surface nearby, the blade starts at the player's feet.
        Vec3 origin = new Vec3(ahead.x, Double.isNaN(start) ? player.getY() : start, ahead.z);
        // Ticks to cover the range: 42 / 2.2 = 19.1, rounded up to 20.
        int lifetime = Mth.ceil(ctx.range() / speed);
        long seed = ctx.seed();
        Vec3 velocity = dir.scale(speed);

        // A negative width tells clients that the blade does not cut blocks.
        ServerFx.sendNear(level, SunaFx.SPADA, player.getId(), origin, velocity,
                (float) (cuts ? width : -width), seed, lifetime, 128);

        // Sideways is perpendicular to the travel, measured on the ground.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        int steps = steps(velocity);
        Vec3 step = velocity.scale(1.0 / steps);

        Vec3[] at = {origin};
        ArrayDeque<Vec3> trail = new ArrayDeque<>();
        // Ids of entities already hurt, so each entity is hurt at most once per blade. An id is
        // recorded even when the hurt fails.
        IntSet struck = new IntOpenHashSet();
        // Block positions already handled. Every cut of this blade shares the set, so overlapping
        // rows are processed only once.
        LongSet cut = new LongOpenHashSet();
        // One budget covers the whole blade and is shared by the row cuts and the block damage
        // below.
        CastBudget budget = new CastBudget((int) ctx.extra("maxBlocks"),
                CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get());
        SandFlight flight = SandFlight.track(level, player, origin.add(0, height * 0.5, 0),
                Math.max(width, height) * 0.5, seed, (float) width, 3);

        ServerScheduler.schedule(level, 1, age -> {
            if (player.isRemoved() || player.level() != level || flight.broken()) {
                flight.end();
                return true;
            }
            Vec3 from = at[0];
            boolean stopped = false;

            // On the first tick the starting row is cut before the blade moves.
            if (age == 0 && cuts) {
                cut(level, player, from, dir, side, width, 0, height, cut, budget);
                trail.add(from);
                stopped = blocked(level, from, height);
            }

            Vec3 pos = from;
            for (int i = 0; i < steps && !stopped; i++) {
                Vec3 next = pos.add(step);
                double ground = next(level, pos, next, cuts);
                // With no ground to follow, the blade stops at the last step it reached.
                if (Double.isNaN(ground)) { stopped = true; break; }
                next = new Vec3(next.x, ground, next.z);

                if (cuts) {
                    // Cut the row the blade moves into, from the ground up to its height ...
                    cut(level, player, next, dir, side, width, 0, height, cut, budget);
                    // Anything still standing here, such as a resisting block or one beyond the
                    // budget, stops the blade before it enters this row. The row is not added to
                    // the trail.
                    if (blocked(level, next, height)) { stopped = true; break; }

                    // ... and once the trail is long enough, the ground under its oldest row.
                    trail.add(next);
                    if (trail.size() > TRAIL) {
                        // Only the block just below the row is cut, two rows behind the blade, so
                        // the track is cut out behind the blade rather than under its current row.
                        cut(level, player, trail.poll(), dir, side, width, -1, 0, cut, budget);
                    }
                }
                pos = next;
            }

            if (cuts) {
                ImpactShape blade = ImpactShape.blade(from, pos, width, 1, height);
                BlockImpactService.damage(ctx, blade, dir, 1, true, budget);
                BlockImpactService.push(ctx, blade, dir, 0.15);
            }
            for (Entity entity : Targeting.inCapsule(level, player,
                    from.add(0, 1.2, 0), pos.add(0, 1.2, 0), width)) {
                if (struck.add(entity.getId()) && ctx.hurt(entity, ctx.damage())) {
                    // Knocked out to whichever side of the blade the target stands on.
                    double split = entity.position().subtract(pos).dot(side) >= 0 ? 1 : -1;
                    Targeting.launch(entity, side.scale(split * ctx.knockback())
                            .add(dir.scale(0.2)).add(0, 0.45, 0));
                }
            }

            at[0] = pos;
            flight.moveTo(pos.add(0, height * 0.5, 0));
            if (stopped || age + 1 >= lifetime) {
                flight.end();
                // Cut out the ground under the rows still left in the trail.
                while (!trail.isEmpty()) {
                    cut(level, player, trail.poll(), dir, side, width, -1, 0, cut, budget);
                }
                end(level, player, pos, seed);
                return true;
            }
            return false;
        });
    }

    /**
     * The ground height under the next step of the blade.
     *
     * <p>A surface near the next step is followed up or down. Without one, a cutting blade still
     * inside the ground keeps its current height; otherwise the blade stops.</p>
     *
     * @return the ground height, or {@code NaN} when the blade cannot go on
     */
    public static double next(Level level, Vec3 from, Vec3 to, boolean cutting) {
        double ground = SunaGround.surface(level, to.x, from.y, to.z, 1, 3);
        if (!Double.isNaN(ground)) return ground;
        // A blade that is not cutting, or that has come out of the ground, stops here.
        return cutting && SunaGround.inside(level, to.x, from.y + 0.1, to.z) ? from.y : Double.NaN;
    }

    /** How many steps the blade is moved in so every square under it is cut, whatever the speed. */
    public static int steps(Vec3 velocity) {
        // The small subtraction keeps an exact multiple from gaining a step: speed 1.0 gives 2
        // steps, and 2.2 gives 5 steps of 0.44 blocks. Any speed gives at least one step.
        return Math.max(1, Mth.ceil(velocity.length() / STEP - 1.0E-4));
    }

    /** The block row a surface height starts at. */
    public static int base(double ground) {
        // The tolerance keeps a height just above a whole number in that row: 64.0 and 64.0005
        // both give 64, while a slab top at 64.5 gives 65.
        return Mth.ceil(ground - 0.001);
    }

    /** Whether either of the two blocks from the ground up resists the blade. */
    public static boolean resisted(Level level, double x, double ground, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(x), base(ground), Mth.floor(z));
        for (int dy = 0; dy < 2; dy++) {
            if (level.getBlockState(pos).is(SunaTags.SPADA_RESISTS)) return true;
            pos.move(0, 1, 0);
        }
        return false;
    }

    /**
     * Tears out the blocks of one cross-section of the blade and flings them off to its sides.
     *
     * <p>Blocks already cut, air and blocks that resist the blade are skipped; above the ground
     * only blocks with a collision shape are cut.</p>
     *
     * @param fromDy first height above the ground to cut ({@code -1} cuts the blade's own track)
     * @param toDy   one past the last height above the ground to cut
     */
    private static void cut(ServerLevel level, ServerPlayer player, Vec3 row, Vec3 dir, Vec3 side,
                            double width, int fromDy, int toDy, LongSet cut, CastBudget budget) {
        int base = base(row.y);
        // Lanes half a block apart across the blade's width.
        int lanes = (int) Math.floor(Math.max(0, width - 0.75) / STEP);
        var pos = new BlockPos.MutableBlockPos();
        for (int k = -lanes; k <= lanes; k++) {
            double s = k * STEP;
            int bx = Mth.floor(row.x + side.x * s);
            int bz = Mth.floor(row.z + side.z * s);
            for (int dy = fromDy; dy < toDy; dy++) {
                pos.set(bx, base + dy, bz);
                // The position is marked before the checks below, so air or a resisting block seen
                // once is never looked at again by this blade.
                if (!cut.add(pos.asLong())) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.is(SunaTags.SPADA_RESISTS)) continue;
                // Below the ground (dy -1), blocks are taken even when they have no collision
                // shape.
                if (dy >= 0 && state.getCollisionShape(level, pos).isEmpty()) continue;

                // Flung outward to its own side of the blade, further the further out it lies.
                double out = (s >= 0 ? 1 : -1) * (0.15 + 0.08 * Math.abs(s));
                // The upward push rises with height: dy -1 gives 0.34 and dy 2 gives 0.46.
                Vec3 fling = side.scale(out).add(dir.scale(0.1)).add(0, 0.38 + 0.04 * dy, 0);
                TerrainDestruction.tearOut(level, player, pos.immutable(), fling, budget,
                        Math.abs(k) * 3 + dy + 2, true);
            }
        }
    }

    /** Whether anything solid stands in the blade's way at the level of its edge. */
    private static boolean blocked(Level level, Vec3 p, int height) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(p.x), base(p.y), Mth.floor(p.z));
        // Only the two lowest rows can block the blade, or just one when the height is 1.
        for (int dy = 0; dy < Math.min(2, height); dy++) {
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return true;
            pos.move(0, 1, 0);
        }
        return false;
    }

    private static void end(ServerLevel level, ServerPlayer player, Vec3 at, long seed) {
        ServerFx.sendNear(level, SunaFx.SPADA_END, player.getId(), at, Vec3.ZERO, 1, seed, 0, 128);
    }
}
