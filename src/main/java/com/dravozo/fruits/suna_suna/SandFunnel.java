package com.dravozo.fruits.suna_suna;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.BlockRestoreData;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One {@link SandFunnel.Shape girasole}, alive from cast to collapse.
 *
 * <p>The funnel grows outward from its centre, drying the ground it reaches,
 * pulls and swirls what is caught inside it, and once it is wide enough turns
 * the sand below its throat into quicksand. Blocks with block entities are
 * left alone. {@link #close()} lifts whoever is stuck in the quicksand back
 * out and hands the throat blocks over to be restored.
 */
public final class SandFunnel {

    /** Size of a funnel: full radius, throat radius, throat depth, pull strength and ticks to open. */
    public record Shape(double radius, double throat, int depth, double pull, int growTicks) {
    }

    private final ServerLevel level;
    private final ServerPlayer caster;
    private final Vec3 centre;
    private final Shape shape;
    private final long seed;
    private final CastBudget budget;
    private final int holdTicks;

    /** A throat block turned to quicksand, and what it goes back to. */
    private record Sunk(BlockPos pos, BlockState back) {
    }

    /**
     * Every throat block turned to quicksand, kept so close() can lift entities above them and
     * hand them back for restoring.
     */
    private final List<Sunk> sunk = new ArrayList<>();
    private int age;
    /**
     * Radius already dried, passed as the inner edge on the next dry.
     */
    private double dried;
    private boolean throatOpen;
    private boolean closed;

    private SandFunnel(ServerLevel level, ServerPlayer caster, Vec3 centre, Shape shape,
            CastBudget budget, long seed, int holdTicks) {
        this.level = level;
        this.caster = caster;
        this.centre = centre;
        this.shape = shape;
        this.budget = budget;
        this.seed = seed;
        this.holdTicks = holdTicks;
    }

    public static SandFunnel open(ServerLevel level, ServerPlayer caster, Vec3 centre, Shape shape,
            CastBudget budget, long seed, int holdTicks) {
        SandFunnel funnel = new SandFunnel(level, caster, centre, shape, budget, seed, holdTicks);
        // Broadcast to everyone nearby as soon as the funnel opens.
        funnel.send(null);
        return funnel;
    }

    /**
     * Sends the funnel effect to one player, or to everyone nearby when
     * {@code only} is null. A single recipient gets the remaining hold time
     * so a late viewer lines up with the others.
     */
    public void send(@Nullable ServerPlayer only) {
        int grow = Math.max(0, shape.growTicks - age);
        // The remaining grow ticks times ten are added to the depth: depth 3 with 5 grow ticks
        // left sends 53.
        Vec3 params = new Vec3(shape.pull, shape.throat, shape.depth + grow * 10);
        if (only != null) {
            // holdTicks - age is the hold time left at this tick.
            ServerFx.sendTo(only, SunaFx.GIRASOLE, caster, centre, params,
                    (float) shape.radius, seed, holdTicks - age);
        } else {
            ServerFx.sendNear(level, SunaFx.GIRASOLE, caster.getId(), centre,
                    params, (float) shape.radius, seed, holdTicks, 128 + shape.radius);
        }
    }

    public Vec3 centre() {
        return centre;
    }

    public Shape shape() {
        return shape;
    }

    public int age() {
        return age;
    }

    /** The mouth's <em>current</em> size: it opens, it never appears. */
    public double radius() {
        return currentRadius(shape, age);
    }

    /** The opening the shape has reached at {@code age}, ease-out cubic. */
    public static double currentRadius(Shape shape, float age) {
        // The floor of 1 avoids dividing by zero, and the clamp holds the full radius after
        // growTicks. With growTicks 20 at age 10, t = 0.5 and the radius is 0.875 of full.
        float t = Mth.clamp(age / Math.max(1f, shape.growTicks), 0f, 1f);
        return shape.radius * (1 - Math.pow(1 - t, 3));
    }

    /** Sideways share of the pull at its strongest: the swirl of the funnel wall. */
    public static final double SWIRL = 0.7;

    /**
     * Horizontal pull toward {@code centre} for something at {@code at}, with
     * a sideways swirl. Zero outside {@code radius} (plus half a block), right
     * at the centre, or when the funnel has no radius yet. The pull is weaker
     * toward the rim and fades again inside the throat.
     */
    public static Vec3 pull(Vec3 centre, Vec3 at, double radius, double throat, double strength) {
        double dx = centre.x - at.x;
        double dz = centre.z - at.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The d < 1e-3 check keeps the division into ix and iz away from zero.
        if (d > radius + 0.5 || d < 1.0E-3 || radius <= 0) {
            return Vec3.ZERO;
        }
        // Strength rises from 40% at the rim to 100% at the centre; halfway in it is 70%.
        double s = strength * (0.4 + 0.6 * Mth.clamp(1 - d / radius, 0, 1));
        if (d < throat) {
            // Inside the throat it scales down again, to 35% at the very centre. With a throat of
            // 0 this branch never runs.
            s *= 0.35 + 0.65 * (d / throat);
        }
        double ix = dx / d;
        double iz = dz / d;
        // Swirl fades to 15% near the throat.
        double swirl = SWIRL * Mth.clamp((d - throat) / Math.max(0.5, throat), 0.15, 1);
        // (-iz, ix) is the inward direction turned a quarter, so the swirl always turns the same
        // way.
        return new Vec3(ix * s - iz * s * swirl, 0.0, iz * s + ix * s * swirl);
    }

    /** Inside the radius (plus half a block), from below the throat to a little above the mouth. */
    public static boolean caught(Vec3 centre, Vec3 at, double radius, int depth) {
        double dy = at.y - centre.y;
        // With depth 3 the band is -4.5 < dy < 2.5.
        return dy > -depth - 1.5 && dy < 2.5
                && Mth.square(at.x - centre.x) + Mth.square(at.z - centre.z) <= Mth.square(radius + 0.5);
    }

    /**
     * One tick: the funnel grows, dries the ground it has reached, opens its
     * throat once wide enough, and pulls, hurts and dehydrates what is caught.
     *
     * @param damage      damage dealt once a second to living things in the
     *                    throat whose eyes are below the mouth.
     * @param dehydration dehydration seconds applied every two seconds to
     *                    living things in the throat; 0 turns it off.
     */
    public void tick(float damage, int dehydration) {
        if (closed) {
            return;
        }
        // Age advances before anything else, so the first tick runs at age 1.
        age++;
        // Dry the new band the funnel has reached.
        double r = radius();
        // Dries only once the mouth has grown more than half a block past the dried edge, plus one
        // last pass when it reaches full radius. Passing dried as the inner radius dries just the
        // new band. dried advances even if the budget cut the pass short, so that band is not
        // visited again.
        if (r > dried + 0.5 || r >= shape.radius && dried < shape.radius) {
            Desiccation.dry(level, caster, centre, r, dried, Desiccation.Options.SURFACE, budget);
            dried = r;
        }
        // Opens once, on the first tick the mouth reaches the throat. The flag is set even if
        // openThroat changes no blocks.
        if (!throatOpen && r >= shape.throat) {
            throatOpen = true;
            openThroat();
        }
        // One block wider than the mouth and spanning the caught band, so every entity that
        // caught() can accept is found.
        AABB box = new AABB(
                centre.x - r - 1, centre.y - shape.depth - 2, centre.z - r - 1,
                centre.x + r + 1, centre.y + 3, centre.z + r + 1);
        // At 20 ticks per second, pulse comes once a second and dry every two seconds.
        boolean pulse = age % 20 == 0;
        boolean dry = age % 40 == 0 && dehydration > 0;
        // Passing the caster leaves it out of the search.
        for (Entity e : level.getEntities(caster, box, e -> e.isAlive() && !e.isSpectator())) {
            if (caught(centre, e.position(), r, shape.depth)) {
                // Entities that walk on quicksand are neither pulled, hurt nor dehydrated.
                if (QuicksandBlock.walksOn(e)) {
                    continue;
                }
                // Players are not pushed.
                if (!(e instanceof Player) && Targeting.canPush(caster, e)) {
                    Vec3 v = pull(centre, e.position(), r, shape.throat, shape.pull);
                    e.push(v.x, 0, v.z);
                }
                boolean inThroat = Mth.square(e.getX() - centre.x) + Mth.square(e.getZ() - centre.z)
                        <= Mth.square(shape.throat + 0.3)
                        && e.getY() < centre.y + 0.2;
                if (inThroat
                        && e instanceof LivingEntity living && (pulse || dry)
                        && Targeting.canHurt(caster, e)) {
                    // Hurt only once the eyes are below the mouth's height.
                    if (pulse && damage > 0 && e.getEyeY() < centre.y) {
                        Targeting.hurt(caster, e, damage, SunaSuna.SAND_DAMAGE);
                    }
                    if (dry) {
                        SunaEffects.dehydrate(living, dehydration, 1, 2, caster);
                    }
                }
            }
        }
    }

    /**
     * Turns the sand under the throat into quicksand, column by column, down
     * to the shape's depth. Each column starts at the first block below the
     * mouth that has a collision shape (or is already quicksand), looking at
     * most five blocks down.
     */
    private void openThroat() {
        if (!Desiccation.changesBlocks(level)) {
            return;
        }
        QuicksandBlock sump = SunaBlocks.QUICKSAND.get();
        int t = Mth.ceil(shape.throat);
        int x0 = Mth.floor(centre.x);
        int z0 = Mth.floor(centre.z);
        int top = Mth.floor(centre.y);
        for (int dx = -t; dx <= t; dx++) {
            for (int dz = -t; dz <= t; dz++) {
                // Measured from the block's middle, so the throat is judged on block centres.
                double ox = x0 + dx + 0.5 - centre.x;
                double oz = z0 + dz + 0.5 - centre.z;
                double d2 = ox * ox + oz * oz;
                if (d2 > shape.throat * shape.throat) {
                    continue;
                }
                BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x0 + dx, top + 1, z0 + dz);
                BlockState drink = level.getBlockState(at);
                // Steps down at most five blocks past air or blocks without collision, and also
                // stops on quicksand.
                for (int i = 0; i < 5 && (drink.isAir()
                        || drink.getCollisionShape(level, at).isEmpty() && !drink.is(sump)); i++) {
                    at.move(0, -1, 0);
                    drink = level.getBlockState(at);
                }
                // Sinks at most depth blocks and stops at the first block that is not sand or does
                // not dry to sand.
                for (int i = 0; i < shape.depth && sinks(drink); i++, at.move(0, -1, 0),
                        drink = level.getBlockState(at)) {
                    // Sand comes back as itself; anything that only dries to sand comes back as plain sand.
                    BlockState back =
                            drink.is(BlockTags.SAND) ? drink : Blocks.SAND.defaultBlockState();
                    // The restore time is 200 ticks past the hold. Only blocks that actually
                    // changed are recorded for close().
                    if (TerrainDestruction.transform(level, caster, at, sump.of(drink),
                            budget, holdTicks + 200, back, Desiccation.QUIET)) {
                        sunk.add(new Sunk(at.immutable(), back));
                    }
                }
            }
        }
    }

    /** Sand, or anything that dries to sand, without a block entity. */
    private static boolean sinks(BlockState state) {
        return !state.hasBlockEntity()
                && (state.is(BlockTags.SAND) || state.is(SunaTags.DRIES_TO_SAND));
    }

    /**
     * Collapses the funnel: living things stuck in the quicksand are lifted
     * onto the surface above their column and bounced up a little, and the
     * throat blocks are handed to the restore data to settle back. Idempotent.
     */
    public void close() {
        if (closed) {
            return;
        }
        // Set first so a second call returns at once.
        closed = true;
        if (!sunk.isEmpty()) {
            QuicksandBlock sump = SunaBlocks.QUICKSAND.get();
            double t = shape.throat + 1;
            AABB box = new AABB(
                    centre.x - t, centre.y - shape.depth - 2, centre.z - t,
                    centre.x + t, centre.y + 1, centre.z + t);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !e.isSpectator())) {
                // Only those actually inside quicksand are moved.
                if (level.getBlockStates(e.getBoundingBox()).noneMatch(s -> s.is(sump))) {
                    continue;
                }
                // surfaceAbove reads sunk, so this must run before sunk is cleared.
                double up = surfaceAbove(e);
                e.teleportTo(e.getX(), up, e.getZ());
                Targeting.launch(e, new Vec3(0, 0.45, 0));
            }
            BlockRestoreData restore = BlockRestoreData.get(level);
            for (Sunk s : sunk) {
                restore.settle(level, s.pos, sump, s.back, 3);
            }
            // Cleared so throatBlocks() reports 0 after closing.
            sunk.clear();
        }
        // The end effect goes out even when no throat blocks were sunk, sized to the current
        // mouth.
        ServerFx.sendNear(level, SunaFx.GIRASOLE_END, caster.getId(), centre,
                Vec3.ZERO, (float) radius(), seed, 0, 128 + shape.radius);
    }

    /**
     * The height just above the highest sunk block in the entity's column,
     * or just above the funnel centre if that is higher.
     */
    private double surfaceAbove(Entity e) {
        int x = Mth.floor(e.getX());
        int z = Mth.floor(e.getZ());
        double top = centre.y;
        for (Sunk s : sunk) {
            if (s.pos.getX() == x && s.pos.getZ() == z) {
                // One above the sunk block is its top face, and the +0.05 below lifts the entity
                // just clear of it.
                top = Math.max(top, s.pos.getY() + 1.0);
            }
        }
        return top + 0.05;
    }

    public boolean closed() {
        return closed;
    }

    /** Throat blocks currently turned to quicksand. */
    public int throatBlocks() {
        return sunk.size();
    }
}
