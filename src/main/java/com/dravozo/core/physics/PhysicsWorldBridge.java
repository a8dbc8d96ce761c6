package com.dravozo.core.physics;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The engine's whole view of a contraption mod. {@link #NONE} is the binding
 * used when no mod is present; {@link PhysicsWorld} loads the Sable binding
 * by its string name.
 */
public interface PhysicsWorldBridge {
    /** Is the backing mod present and reporting? */
    boolean active();

    /** Diagnostic name, e.g. "none". */
    String name();

    /** The structure containing this position, or null. */
    @Nullable
    PhysicsStructure structureAt(Level level, BlockPos worldPos);

    /** Every structure overlapping this WORLD-space box. */
    List<PhysicsStructure> structuresIn(Level level, AABB worldBox);

    /** The structure under this entity's feet, or null. */
    @Nullable
    PhysicsStructure structureUnder(Entity entity);

    /**
     * Returns where a position actually is in the world. Identity when the
     * position is in no structure.
     */
    Vec3 projectOut(Level level, Vec3 worldPos);

    /**
     * The world-space point at this contraption-local point for rendering, or
     * null when none is available.
     */
    @Nullable
    Vec3 renderPosition(Level level, Vec3 localPos, float partialTick);

    /**
     * The render-time world-space direction for a contraption-local direction at
     * a local point, or null when none is available.
     */
    @Nullable
    Vec3 renderDirection(Level level, Vec3 localPos, Vec3 localDir, float partialTick);

    /**
     * Separates the given local blocks into a structure of their own and
     * returns it, or null when splitting is unsupported (the default).
     */
    @Nullable
    default PhysicsStructure split(ServerLevel level, PhysicsStructure structure, List<BlockPos> localBlocks) {
        // Callers must handle null; any bridge that does not override this returns it.
        return null;
    }

    /**
     * Raycast that reports a hit only when the struck block belongs to a
     * structure, with location and normal in true world space. Empty when the
     * bridge is inactive, nothing was hit, or the hit block is not part of a
     * structure.
     */
    default Optional<StructureHit> raycast(Level level, Vec3 from, Vec3 to, @Nullable Entity source) {
        if (!active()) {
            return Optional.empty();
        }
        // With a source entity, the clip uses that entity's collision context; with none, it uses
        // an empty context.
        ClipContext ctx = source != null
                ? new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)
                : new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // The clip stops at the first collider of any kind. Terrain in front of a structure
        // therefore yields empty even when a structure lies behind it.
        BlockHitResult hit = level.clip(ctx);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return Optional.empty();
        }
        PhysicsStructure structure = structureAt(level, hit.getBlockPos());
        if (structure == null) {
            return Optional.empty();
        }
        // The face normal is turned with dirToWorld, as a direction, while the location goes
        // through toWorld as a point.
        Vec3 normal = structure.dirToWorld(Vec3.atLowerCornerOf(hit.getDirection().getNormal()));
        // The block position stays as the clip reported it; only the location and normal are in
        // world space.
        return Optional.of(new StructureHit(structure, hit.getBlockPos(), structure.toWorld(hit.getLocation()), normal));
    }

    /** The absent-mod binding. Every query reports "nothing here". */
    PhysicsWorldBridge NONE = new PhysicsWorldBridge() {
        @Override
        public boolean active() {
            return false;
        }

        @Override
        public String name() {
            return "none";
        }

        @Override
        public PhysicsStructure structureAt(Level level, BlockPos worldPos) {
            return null;
        }

        @Override
        public List<PhysicsStructure> structuresIn(Level level, AABB worldBox) {
            return List.of();
        }

        @Override
        public PhysicsStructure structureUnder(Entity entity) {
            return null;
        }

        @Override
        public Vec3 projectOut(Level level, Vec3 worldPos) {
            // This is the identity, so worldCenter yields the plain block center when nothing is
            // bound.
            return worldPos;
        }

        @Override
        public Vec3 renderPosition(Level level, Vec3 localPos, float partialTick) {
            return null;
        }

        @Override
        public Vec3 renderDirection(Level level, Vec3 localPos, Vec3 localDir, float partialTick) {
            return null;
        }
    };
}
