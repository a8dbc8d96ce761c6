package com.dravozo.fruits.supa_supa.slash;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.SupaTriggers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The slash cutting physics structures: surveying a blade against one,
 * gliding it through, splitting the body in two after a delay, and pushing
 * the halves apart.
 */
final class SlashStructures {
    /** Extra distance added to the glide past the blocks beside the cut. */
    private static final double GLIDE_OVERRUN = 0.5;

    /** Largest bounding volume, in blocks, that a scan will walk. */
    private static final long MAX_SCAN = 64 * 64 * 64;

    /** Roughly how many blocks beside the cut the protection check samples. */
    private static final int PROTECTION_SAMPLES = 24;

    /** Scale of the spin added with each separation push. */
    private static final double TIP = 0.7;

    /** Give up on the separation after this many ticks. */
    private static final int SEPARATE_TICKS = 12;

    /** And after this many pushes. */
    private static final int MAX_KICKS = 4;

    private final SuperSlash slash;
    /**
     * Ids of structures this slash has already met, refused or not, so each is considered once.
     */
    private final Set<UUID> met = new HashSet<>();
    @Nullable
    private Glide glide;
    /**
     * Post-incremented into each glide's index, which pack() keeps to the low 8 bits.
     */
    private int glides;
    private boolean exiting;
    private int exitTick;
    private double exitFrom;
    private double exitLeft;

    /**
     * age is a one-element array so the immutable record can still count ticks.
     */
    private record Glide(PhysicsStructure s, SlashPlane plane, Vec3 start, double speed, int ticks,
                         int index, int[] age) {
    }

    /** A survey of one structure against one blade: what stands where, and
     * whether the thing may be cut at all. */
    record Survey(PhysicsStructure s, SlashPlane plane, Vec3 start, SlashPlane.Refusal refusal,
                  int blocks, int minus, int plus, List<BlockPos> against) {
    }

    boolean gliding() {
        return glide != null;
    }

    boolean exiting() {
        return exiting;
    }

    /**
     * While exiting, the ordinary speed is the ceiling the ramp eases towards.
     */
    double speed(double ordinary) {
        return exiting ? SlashPlane.exitSpeed(exitTick, exitFrom, ordinary) : ordinary;
    }

    /**
     * True once the remaining exit distance is used up, within a small tolerance.
     */
    boolean exitStep(double distance) {
        exitLeft -= distance;
        return exitLeft <= 1.0e-6;
    }

    void exitTicked() {
        exitTick++;
    }

    SlashStructures(SuperSlash slash) {
        this.slash = slash;
    }

    /** Starts a glide if the blade at {@code base} touches a structure not met before and it may be cut. */
    boolean enter(Vec3 base) {
        if (!PhysicsWorld.active()) return false;

        int h = slash.height();
        Vec3 up = slash.up();
        // The capsule is inset 0.3 at each end of the blade's height, with a 0.6 radius.
        ImpactShape blade = ImpactShape.capsule(base.add(up.scale(0.3)), base.add(up.scale(h - 0.3)), 0.6);
        List<StructureBlock> touched = PhysicsWorld.blocksIn(slash.level(), blade,
                candidate -> !met.contains(candidate.id()), 1);
        if (touched.isEmpty()) return false;

        var structure = touched.get(0).structure();
        // Recorded before surveying, so a refused structure is not surveyed again on later ticks.
        met.add(structure.id());

        AbilityContext ctx = slash.context();
        Survey survey = survey(slash.owner(), ctx, structure, base, slash.dir(), up);
        if (survey.refusal() != SlashPlane.Refusal.NONE) {
            DravoZo.LOGGER.debug("Super Slash flies through structure {}: {}",
                    structure.id(), survey.refusal());
            // Only TOO_BIG and PROTECTED tell the owner. DISABLED and ONE_SIDED pass silently.
            if (survey.refusal() == SlashPlane.Refusal.TOO_BIG) {
                slash.owner().displayClientMessage(Component.translatable("message.dravozo.supa_supa.slash_too_big",
                        (int) ctx.extra("maxSplitBlocks")), true);
            } else if (survey.refusal() == SlashPlane.Refusal.PROTECTED) {
                slash.owner().displayClientMessage(Component.translatable("message.dravozo.supa_supa.slash_protected"), true);
            }
            return false;
        }

        // Measured in the body frame along the travel axis.
        double local = survey.plane().glideLength(survey.start().get(survey.plane().along()),
                survey.against()) + GLIDE_OVERRUN;
        double speed = SlashPlane.glideSpeed(local, ctx.extra("structureGlideSpeed"),
                (int) ctx.extra("maxGlideTicks"), ctx.extra("cutAnimationSpeed"));
        // The first glide gets index 0.
        glide = new Glide(structure, survey.plane(), survey.start(), speed,
                SlashPlane.glideTicks(local, speed), glides++, new int[] {0});
        // A new glide cancels any exit ramp in progress.
        exiting = false;

        ServerFx.sendAround(slash.level(), base, 160, SupaFx.SLASH_GLIDE, slash.owner().getId(), survey.start(), survey.plane().travel().scale(speed), glide.ticks(), slash.seed(), survey.plane().pack(glide.index()));
        return true;
    }

    /** Surveys one structure against a blade placed in the world. This
     * touches no state of the slash itself. */
    static Survey survey(ServerPlayer owner, AbilityContext ctx, PhysicsStructure s,
                         Vec3 worldBase, Vec3 worldDir, Vec3 worldUp) {
        // The plane passes through the point on the blade's path nearest the body's centre.
        Vec3 local = s.toLocal(worldBase);
        // Falls back to the bounds centre when there is no centre of mass.
        Vec3 centre = s.centerOfMassWorld() != null ? s.centerOfMassWorld() : s.worldBounds().getCenter();
        // Projects the centre onto the path, clamped at 0 so the plane is never behind the base.
        // With dir +X from x=0, a centre at x=5 aims at 5 and a centre at x=-3 aims at 0.
        Vec3 aimed = worldBase.add(worldDir.scale(Math.max(0, centre.subtract(worldBase).dot(worldDir))));
        SlashPlane plane = SlashPlane.of(s.dirToLocal(worldDir), s.dirToLocal(worldUp),
                s.toLocal(aimed));
        // The base's body-frame position, moved onto the plane.
        Vec3 start = plane.onPlane(local);

        boolean enabled = ctx.flag("splitStructures") && PhysicsConfig.enabledFor(SupaSupa.ID)
                && PhysicsConfig.BLOCK_DAMAGE.get() && ctx.blockDamageAllowed();
        if (!enabled) return new Survey(s, plane, start, SlashPlane.Refusal.DISABLED, 0, 0, 0, List.of());

        int max = (int) ctx.extra("maxSplitBlocks");
        Scan scan = scan(ctx.level(), s, plane, max, false);
        // Null only when the bounds exceed MAX_SCAN.
        if (scan == null) return new Survey(s, plane, start, SlashPlane.Refusal.TOO_BIG, 0, 0, 0, List.of());

        // The protection check only runs when nothing else would refuse the cut.
        boolean allowed = scan.blocks() > max || !scan.solidMinus() || !scan.solidPlus()
                || allowed(ctx.level(), owner, s, scan.against());
        SlashPlane.Refusal refusal = SlashPlane.check(true, allowed, scan.blocks(),
                max, scan.solidMinus(), scan.solidPlus());
        return new Survey(s, plane, start, refusal, scan.blocks(), scan.minus(), scan.plus(), scan.against());
    }

    /** Whether the owner may alter the structure, sampling the blocks beside the cut. */
    private static boolean allowed(ServerLevel level, ServerPlayer owner, PhysicsStructure s, List<BlockPos> against) {
        if (!BlockImpactService.allowed(owner, s)) return false;
        // Roughly PROTECTION_SAMPLES checks: 100 blocks give step 4 and 25 checks, and under 48
        // blocks every one is checked.
        int step = Math.max(1, against.size() / PROTECTION_SAMPLES);
        for (int i = 0; i < against.size(); i += step) {
            if (!BlockImpactService.mayAlter(level, owner, s, against.get(i))) return false;
        }
        return true;
    }

    /** What the body holds: how many blocks, how many on each side of the
     * plane, whether each side has a solid block, and the blocks beside the cut. */
    private record Scan(int blocks, int minus, int plus, boolean solidMinus, boolean solidPlus,
                        List<BlockPos> against, @Nullable List<BlockPos> all) {
    }

    /** Walks the body's blocks against the plane. Returns null when the bounds
     * are too large, and stops early once more than {@code max} blocks are
     * found; {@code collect} also gathers every block. */
    private static @Nullable Scan scan(ServerLevel level, PhysicsStructure s, SlashPlane plane,
                                       int max, boolean collect) {
        AABB b = s.localBounds();
        // Without bounds the scan is empty, which the check turns into ONE_SIDED.
        if (b == null) return new Scan(0, 0, 0, false, false, List.of(), collect ? List.of() : null);
        int x0 = Mth.floor(b.minX), y0 = Mth.floor(b.minY), z0 = Mth.floor(b.minZ);
        int x1 = Mth.floor(b.maxX), y1 = Mth.floor(b.maxY), z1 = Mth.floor(b.maxZ);
        // The long cast keeps the product from overflowing int. The upper bounds are exclusive in
        // the walk below.
        if ((long) (x1 - x0) * (y1 - y0) * (z1 - z0) > MAX_SCAN) return null;

        int blocks = 0, minus = 0, plus = 0;
        boolean solidMinus = false, solidPlus = false;
        List<BlockPos> against = new ArrayList<>();
        List<BlockPos> all = collect ? new ArrayList<>() : null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            BlockState state = level.getBlockState(m.set(x, y, z));
            if (state.isAir()) continue;
            // Stops at max + 1 with partial counts. Callers only need blocks > max to refuse, and
            // the Split never partitions such a scan.
            if (++blocks > max) return new Scan(blocks, minus, plus, solidMinus, solidPlus, against, all);
            // Non-air blocks without collision count towards the total but cannot make a side
            // solid.
            boolean solid = !state.getCollisionShape(level, m).isEmpty();
            if (plane.side(m) < 0) {
                minus++;
                solidMinus |= solid;
            } else {
                plus++;
                solidPlus |= solid;
            }
            // The list beside the cut is capped at 4096 entries.
            if (plane.against(m) && against.size() < 4096) against.add(m.immutable());
            if (all != null) all.add(m.immutable());
        }
        return new Scan(blocks, minus, plus, solidMinus, solidPlus, against, all);
    }

    /** One tick of the glide: advance the cut through the body. */
    void glideTick() {
        Glide g = glide;
        PhysicsStructure s = g.s();
        // If the structure is gone, the slash leaves from its own base and direction.
        if (!s.isValid()) {exit(g, slash.base(), slash.dir());return;}

        // Incremented first, so the first tick already moves one step.
        int age = ++g.age()[0];
        // Blade position in the body frame, held at the glide's end
        Vec3 local = g.start().add(g.plane().travel().scale(g.speed() * Math.min(age, g.ticks())));
        Vec3 bottom = s.toWorld(local);
        Vec3 top = s.toWorld(local.add(g.plane().spanDir().scale(slash.height())));

        Vec3 travel = s.dirToWorld(g.plane().travel());
        slash.hitBlade(bottom, top, travel);
        slash.place(bottom);

        if (age >= g.ticks()) {
            // Glide done: leave along the horizontal part of the travel direction
            Vec3 flat = new Vec3(travel.x, 0, travel.z);
            // A vertical travel has no flat part, so the slash's own direction is used instead.
            exit(g, bottom, SuperSlash.aim(travel, flat.lengthSqr() < 1.0e-6 ? slash.dir() : flat.normalize()));
        }
    }

    private void exit(Glide g, Vec3 at, Vec3 dir) {
        // Cleared before redirecting, so gliding() is already false by then.
        glide = null;
        AbilityContext ctx = slash.context();
        slash.redirect(at, dir);
        exiting = true;
        exitTick = 0;
        // The exit ramp starts from the glide speed.
        exitFrom = g.speed();
        exitLeft = ctx.extra("exitDistance");

        // The split waits a delay scaled by the animation tempo.
        int delay = SlashPlane.pauseTicks((int) ctx.extra("splitDelayTicks"), ctx.extra("cutAnimationSpeed"));
        ServerFx.sendNear(slash.level(), SupaFx.SLASH_EXIT, slash.owner().getId(), at, dir.scale(slash.speed()), (float) exitLeft, slash.seed(), delay, 160);
        // Validity is tested here and again when the split runs.
        if (g.s().isValid()) {
            Split split = new Split(slash.level(), slash.owner(), ctx, g.s(), g.plane(), g.start(), slash.seed(), g.index());
            ServerScheduler.later(slash.level(), delay, split::run);
        }
    }

    void flown() {
        glide = null;
    }

    private record Split(ServerLevel level, ServerPlayer owner, AbilityContext ctx, PhysicsStructure s,
                         SlashPlane plane, Vec3 seam, long seed, int index) {

        void run() {
            if (!s.isValid()) return;

            Vec3 at = s.toWorld(seam);
            int max = (int) ctx.extra("maxSplitBlocks");
            // collect is true because the partition needs every block.
            Scan scan = scan(level, s, plane, max, true);

            // Re-checked at split time.
            boolean ok = scan != null && scan.all() != null && !BlockImpactService.holdsUnbreakable(s) &&
                    SlashPlane.check(true, true, scan.blocks(), max, scan.solidMinus(), scan.solidPlus()) == SlashPlane.Refusal.NONE;

            PhysicsStructure piece = null;
            SlashPlane.Partition parts = null;
            if (ok) {
                // ok implies blocks <= max, so all() is complete here.
                parts = plane.partition(scan.all());

                // The smaller half becomes the new structure; null when the split fails.
                piece = PhysicsWorld.bridge().split(level, s, parts.smaller());
            }

            // Sent whether or not the split happened
            ServerFx.sendAround(level, at, 160, SupaFx.SEAM_SPLIT, owner.getId(), seam, plane.normal(), piece != null ? 1f : 0f, seed, index);

            if (piece == null) return;
            SupaTriggers.SHIP_IN_TWO.get().trigger(owner);

            DravoZo.LOGGER.info("Super Slash cut structure {} ({} blocks, mass {}) along {}={}: {} blocks moved into {} (mass {})",
                    s.id(), scan.blocks(), String.format("%.1f", s.mass()), plane.across(),
                    plane.boundary(), parts.smaller().size(), piece.id(), String.format("%.1f", piece.mass()));

            // Push the halves apart over the following ticks
            PhysicsStructure moved = piece;
            // The piece sits on the smaller side, which orients the push normal.
            int side = parts.smallerSide();
            // The array lets the push count persist across scheduled calls.
            int[] kicks = {0};
            ServerScheduler.schedule(level, 1, age -> separate(moved, side, age, kicks));
        }

        /** Pushes the two halves apart along the cut normal; returns true when done. */
        private boolean separate(PhysicsStructure piece, int side, int age, int[] kicks) {
            double speed = ctx.extra("separationSpeed");
            double ma = s.mass(), mb = piece.mass();
            // Stops after SEPARATE_TICKS or MAX_KICKS, on a non-positive speed or mass, or when
            // either half is gone.
            if (age >= SEPARATE_TICKS || kicks[0] >= MAX_KICKS || speed <= 0 || ma <= 0 || mb <= 0
                    || !s.isValid() || !piece.isValid()) return true;

            // Relative speed of the halves along the cut normal, pointing towards the piece.
            Vec3 n = s.dirToWorld(plane.normal()).scale(side).normalize();
            double now = piece.velocityAt(centre(piece)).subtract(s.velocityAt(centre(s))).dot(n);
            double missing = speed - now;
            // Close enough to the target speed: nothing to add this tick
            if (missing < speed * 0.4) return false;

            // Split the change between the halves so momentum is conserved.
            Vec3 dvPiece = n.scale(missing * ma / (ma + mb));
            // With ma 30, mb 10 and missing 2, the piece gains 1.5 and the rest loses 0.5. 10 ×
            // 1.5 = 30 × 0.5, and the relative change is 2.
            Vec3 dvRest = n.scale(-missing * mb / (ma + mb));

            // Scaled down to what both structures allow; nothing is pushed if either allows none.
            double share = Math.min(StructureForces.allowance(piece, dvPiece.length()), StructureForces.allowance(s, dvRest.length()));
            if (share <= 0) return false;

            Vec3 up = s.dirToWorld(new Vec3(0, 1, 0)).normalize();
            // Spin grows with the missing fraction: a full miss at share 1 gives 0.7.
            double tip = TIP * share * missing / speed;
            // Only pushes actually applied count towards MAX_KICKS.
            kicks[0]++;
            StructureForces.kick(piece, dvPiece.scale(share), up.cross(n).scale(tip));
            // Opposite spin axes turn the halves away from each other.
            StructureForces.kick(s, dvRest.scale(share), up.cross(n.scale(-1)).scale(tip));
            DravoZo.LOGGER.debug("Super Slash halves: {} m/s apart, {} m/s added",
                    String.format("%.1f", now), String.format("%.1f", missing * share));
            return false;
        }

        private static Vec3 centre(PhysicsStructure s) {
            Vec3 c = s.centerOfMassWorld();
            return c != null ? c : s.worldBounds().getCenter();
        }
    }
}
