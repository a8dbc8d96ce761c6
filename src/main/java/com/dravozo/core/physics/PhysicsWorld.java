package com.dravozo.core.physics;

import com.dravozo.DravoZo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * The single seam between the engine and a physics/contraption mod. World-space
 * queries that may involve a physics structure route through here.
 *
 * <p>No {@code com.dravozo.compat} type is {@code import}ed in this file;
 * the Sable bridge is only referenced by its fully-qualified name string inside
 * the bind attempt in {@link #init()}.
 *
 * <p>Every entry point falls back to flat-space behaviour when nothing is bound,
 * so a call site can be written as if it were in flat space:
 * <pre>{@code Vec3 from = PhysicsWorld.worldCenter(level, pos);}</pre>
 */
public final class PhysicsWorld {
    public static final String SABLE = "sable";

    /**
     * This is never null: it starts as NONE, and a failed bind resets it to NONE.
     */
    private static PhysicsWorldBridge bridge = PhysicsWorldBridge.NONE;

    /** Binds the bridge when Sable is loaded; otherwise leaves the no-op binding. */
    public static void init() {
        if (!ModList.get().isLoaded(SABLE)) {
            DravoZo.LOGGER.info("Physics structures: Sable not installed, structure synergy off");
            return;
        }
        try {
            // The class is loaded by name, so it is only resolved once Sable is known to be
            // present. Throwable also catches linkage errors from an incompatible Sable.
            bridge = (PhysicsWorldBridge) Class.forName("com.dravozo.compat.sable.SableBridge")
                    .getDeclaredConstructor().newInstance();
            DravoZo.LOGGER.info("Physics structures: bound to {}", bridge.name());
        } catch (Throwable t) {
            // Don't kill the mod because an addon is broken — degrade to flat
            // space and say so loudly.
            bridge = PhysicsWorldBridge.NONE;
            DravoZo.LOGGER.error("Physics structures: Sable is installed but its API could not be bound; structures are ignored", t);
        }
    }

    public static PhysicsWorldBridge bridge() {
        return bridge;
    }

    /** True when a live bridge is bound and the config switch is on. */
    public static boolean active() {
        // Only this check, and carrierVelocity and blocksIn through it, honours
        // PhysicsConfig.ENABLED. The other queries test bridge.active() alone.
        return bridge.active() && PhysicsConfig.ENABLED.get();
    }

    @Nullable
    public static PhysicsStructure structureAt(Level level, BlockPos pos) {
        return bridge.active() ? bridge.structureAt(level, pos) : null;
    }

    @Nullable
    public static PhysicsStructure structureUnder(Entity entity) {
        return bridge.active() ? bridge.structureUnder(entity) : null;
    }

    // ==================== raycast / query ====================

    /**
     * Drop-in for {@link Level#clip} that also reports hits on structure blocks,
     * with the location transformed into world space. With no structure involved
     * the result is the vanilla {@code BlockHitResult} untouched.
     */
    public static BlockHitResult clip(Level level, ClipContext ctx) {
        BlockHitResult hit = level.clip(ctx);
        // This tests bridge.active(), not active(), so hits are transformed even when the config
        // switch is off.
        if (!bridge.active() || hit.getType() != HitResult.Type.BLOCK) {
            return hit;
        }
        PhysicsStructure structure = bridge.structureAt(level, hit.getBlockPos());
        if (structure == null) {
            return hit;
        }
        // Only the location moves to world space; the block position and direction stay as
        // clipped. Use worldNormal for a world-space normal.
        return new BlockHitResult(structure.toWorld(hit.getLocation()),
                hit.getDirection(), hit.getBlockPos(), hit.isInside());
    }

    /** Hit location in true world space, whether or not a structure is involved. */
    public static Vec3 worldLocation(Level level, BlockHitResult hit) {
        PhysicsStructure s = bridge.active() && hit.getType() == HitResult.Type.BLOCK
                ? bridge.structureAt(level, hit.getBlockPos()) : null;
        return s == null ? hit.getLocation() : s.toWorld(hit.getLocation());
    }

    /** Hit normal in true world space, whether or not a structure is involved. */
    public static Vec3 worldNormal(Level level, BlockHitResult hit) {
        Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        PhysicsStructure s = bridge.active() && hit.getType() == HitResult.Type.BLOCK
                ? bridge.structureAt(level, hit.getBlockPos()) : null;
        return s == null ? n : s.dirToWorld(n);
    }

    // ==================== containment ====================

    /**
     * Does a world-space box overlap actual collidable blocks belonging to any
     * structure? Each candidate block's center is tested against the box
     * inflated by half a block.
     */
    public static boolean collidesWithStructure(Level level, AABB box) {
        if (!bridge.active()) {
            return false;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The box is inflated once, outside the loop. A block center counts within half a block of
        // the box, so a box ending at x=10 accepts centers up to x=10.5.
        AABB near = box.inflate(0.5);
        for (PhysicsStructure s : bridge.structuresIn(level, box)) {
            AABB lb = s.localBounds();
            // World AABB -> local AABB of the enclosing extent, cheap and
            // conservative; the per-block test below narrows it down.
            AABB local = localBox(s, box);
            if (lb == null || !local.intersects(lb)) {
                continue;
            }
            local = local.intersect(lb);
            for (int x = Mth.floor(local.minX); x < Mth.ceil(local.maxX); x++) {
                for (int y = Mth.floor(local.minY); y < Mth.ceil(local.maxY); y++) {
                    for (int z = Mth.floor(local.minZ); z < Mth.ceil(local.maxZ); z++) {
                        // Local coordinates are read straight from this level, so structure blocks
                        // sit at real positions in it.
                        BlockState state = level.getBlockState(m.set(x, y, z));
                        if (state.isAir() || state.getCollisionShape(level, m).isEmpty()) {
                            continue;
                        }
                        Vec3 worldCenter = s.toWorld(new Vec3(x + 0.5, y + 0.5, z + 0.5));
                        if (near.contains(worldCenter)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The structure block {@code depth} below an entity's feet, or {@code null}
     * if the entity is not on a structure.
     */
    @Nullable
    public static BlockState blockUnder(Entity entity, double depth) {
        PhysicsStructure s = structureUnder(entity);
        if (s == null) {
            return null;
        }
        Vec3 feet = entity.position().add(0, -depth, 0);
        // Depth is subtracted in world space before converting, so "below" follows the world
        // vertical, not the structure's tilt.
        return entity.level().getBlockState(BlockPos.containing(s.toLocal(feet)));
    }

    // ==================== block geometry ====================

    /**
     * Center of the block at {@code pos} in true world space: the block center
     * projected out through the bridge, or the block center itself in flat space.
     */
    public static Vec3 worldCenter(Level level, BlockPos pos) {
        Vec3 c = Vec3.atCenterOf(pos);
        return bridge.active() ? bridge.projectOut(level, c) : c;
    }

    /**
     * The velocity of the structure under an entity at the entity's position,
     * scaled by 0.05. Zero in flat space, when no structure is under the entity,
     * or when {@link PhysicsConfig#INHERIT_VELOCITY} is off.
     */
    public static Vec3 carrierVelocity(Entity entity) {
        if (!active() || !PhysicsConfig.INHERIT_VELOCITY.get()) {
            return Vec3.ZERO;
        }
        PhysicsStructure s = bridge.structureUnder(entity);
        return s == null ? Vec3.ZERO : s.velocityAt(entity.position()).scale(0.05);
    }

    // ==================== block queries ====================

    /**
     * Non-air structure blocks with positive power under {@code shape}, in world
     * space and ordered by power descending, at most {@code limit} of them.
     *
     * <p>{@code filter} selects which structures qualify — {@code null} for any.
     * Terrain is never returned here.
     */
    public static List<StructureBlock> blocksIn(Level level, ImpactShape shape,
                                                @Nullable Predicate<PhysicsStructure> filter, int limit) {
        if (!active() || limit <= 0) {
            return List.of();
        }
        List<StructureBlock> out = new ArrayList<>();
        int maxScan = PhysicsConfig.MAX_SCAN_VOLUME.get();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (PhysicsStructure s : bridge.structuresIn(level, shape.bounds())) {
            if (!s.isValid() || (filter != null && !filter.test(s))) {
                continue;
            }
            AABB lb = s.localBounds();
            if (lb == null) {
                continue;
            }
            AABB local = localBox(s, shape.bounds());
            if (!local.intersects(lb)) {
                continue;
            }
            local = local.intersect(lb);
            int x0 = Mth.floor(local.minX);
            int y0 = Mth.floor(local.minY);
            int z0 = Mth.floor(local.minZ);
            // These upper bounds are inclusive, matching the exclusive ceil in
            // collidesWithStructure. A maxX of 5.0 gives 4, and 5.2 gives 5.
            int x1 = Mth.ceil(local.maxX) - 1;
            int y1 = Mth.ceil(local.maxY) - 1;
            int z1 = Mth.ceil(local.maxZ) - 1;
            // When the scanned volume exceeds the configured budget, sample with
            // a stride so that roughly maxScan positions are probed.
            long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
            // The stride is the cube root of how far the volume exceeds the budget, rounded up.
            // Example: 40x40x40 is 64000 blocks; with maxScan 1000 the step is 4, so 10x10x10 =
            // 1000 positions are read. The volume is a long because the product of three spans can
            // overflow an int.
            int step = volume > maxScan ? (int) Math.ceil(Math.cbrt((double) volume / maxScan)) : 1;
            for (int x = x0; x <= x1; x += step) {
                for (int y = y0; y <= y1; y += step) {
                    for (int z = z0; z <= z1; z += step) {
                        BlockState state = level.getBlockState(m.set(x, y, z));
                        if (state.isAir()) {
                            continue;
                        }
                        Vec3 world = s.toWorld(new Vec3(x + 0.5, y + 0.5, z + 0.5));
                        double power = shape.power(world);
                        if (power > 0) {
                            // m is reused for every position, so the stored copy must be
                            // immutable.
                            out.add(new StructureBlock(s, m.immutable(), state, world, power));
                        }
                    }
                }
            }
        }
        if (out.size() > 1) {
            // Results are sorted by power, highest first, across all structures before the limit
            // is applied. That way the cap keeps the strongest blocks, not the first scanned.
            out.sort((a, b) -> Double.compare(b.power(), a.power()));
        }
        // The early return gives List.of(), while this gives a fresh list, so the result is not
        // uniformly modifiable.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    /** Transforms a world box into a conservative local AABB (8 corners). */
    public static AABB localBox(PhysicsStructure s, AABB world) {
        // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE. Double.MIN_VALUE is the
        // smallest positive double and would clamp negative maxima near zero.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, which covers all 8 corners. Under
        // rotation the enclosing local box can be larger than the world box.
        for (int i = 0; i < 8; i++) {
            Vec3 c = s.toLocal(new Vec3(
                    (i & 1) == 0 ? world.minX : world.maxX,
                    (i & 2) == 0 ? world.minY : world.maxY,
                    (i & 4) == 0 ? world.minZ : world.maxZ));
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private PhysicsWorld() {
    }
}
