/*
 * Adapts Sable sub-levels to the PhysicsWorldBridge interface, and every lookup by block, box or
 * entity drops sub-levels already marked removed before wrapping the rest in SableStructure.
 * Splitting tells Sable's split listeners which blocks leave, assembles them into a new server
 * sub-level, and tears that piece down again if it ends up without mass. Render queries use a
 * client render pose when the sub-level exposes one and fall back to the logical pose otherwise.
 * The only shared state is the listener collection, which is read reflectively once and then
 * cached.
 */
package com.dravozo.compat.sable;

import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorldBridge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** {@link PhysicsWorldBridge} implementation backed by Sable's sub-levels. */
public final class SableBridge implements PhysicsWorldBridge {

    @Override
    public boolean active() {
        return true;
    }

    @Override
    public String name() {
        return "Sable";
    }

    /**
     * Returns null both when nothing contains the position and when the container is removed, so
     * callers only have to handle one empty case.
     */
    @Nullable
    private static SubLevel containing(Level level, Vec3i pos) {
        SubLevel s = Sable.HELPER.getContaining(level, pos);
        return s == null || s.isRemoved() ? null : s;
    }

    @Nullable
    private static PhysicsStructure wrap(@Nullable SubLevel s) {
        // The removal check is repeated here so that wrap can safely take any nullable sub-level,
        // not only the output of containing.
        return s == null || s.isRemoved() ? null : new SableStructure(s);
    }

    @Nullable
    @Override
    public PhysicsStructure structureAt(Level level, BlockPos pos) {
        return wrap(containing(level, pos));
    }

    @Override
    public List<PhysicsStructure> structuresIn(Level level, net.minecraft.world.phys.AABB worldBox) {
        List<PhysicsStructure> out = new ArrayList<>();
        // Removed sub-levels returned by the intersection query are skipped, so the list holds
        // only live structures and is empty when none intersect.
        for (SubLevel s : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(worldBox))) {
            if (!s.isRemoved()) {
                out.add(new SableStructure(s));
            }
        }
        return out;
    }

    /**
     * Standing-on detection is two-tier: first the entity's own tracking or vehicle sub-level,
     * then a geometric probe of sub-level blocks just beneath the feet.
     */
    @Nullable
    @Override
    public PhysicsStructure structureUnder(Entity entity) {
        // A sub-level that tracks the entity or that it rides wins at once, before any geometric
        // test.
        SubLevel tracked = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        if (tracked != null && !tracked.isRemoved()) {
            return new SableStructure(tracked);
        }
        Vec3 feet = entity.position();
        // The half-width is never below 0.3: a width of 0.6 gives 0.3, and a width of 2.0 gives
        // 1.0.
        double w = Math.max(0.3, entity.getBbWidth() * 0.5);
        // The box reaches from 0.6 below the feet to 0.1 above them, and it only picks candidate
        // sub-levels by their world bounds.
        net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(
                feet.x - w, feet.y - 0.6, feet.z - w, feet.x + w, feet.y + 0.1, feet.z + w);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(entity.level(), new BoundingBox3d(probe))) {
            if (s.isRemoved()) {
                continue;
            }
            Pose3d pose = s.logicalPose();
            // Each sample, first 0.15 and then 0.5 below the feet, is mapped into the sub-level's
            // local frame through the inverse logical pose. The first sample that lands on a block
            // with a non-empty collision shape decides the result.
            for (double dy : new double[] {-0.15, -0.5}) {
                Vec3 sample = feet.add(0, dy, 0);
                Vec3 local = pose.transformPositionInverse(sample);
                BlockPos p = BlockPos.containing(local);
                // The block state is read from the entity's level at the local block coordinates,
                // not at the world sample.
                if (!entity.level().getBlockState(p).getCollisionShape(entity.level(), p).isEmpty()) {
                    return new SableStructure(s);
                }
            }
        }
        // Reached only when no tracked sub-level exists and neither sample hit a solid block in
        // any candidate.
        return null;
    }

    @Nullable
    @Override
    public PhysicsStructure split(ServerLevel level, PhysicsStructure s, List<BlockPos> localBlocks) {
        // Only structures created by this bridge can be split, and any other PhysicsStructure
        // yields null.
        if (!(s instanceof SableStructure structure)) {
            return null;
        }
        SubLevel subLevel = structure.subLevel();
        if (subLevel.isRemoved() || localBlocks.isEmpty()) {
            return null;
        }
        // The listeners and the assembly both receive this copy rather than the caller's list.
        List<BlockPos> blocks = new ArrayList<>(localBlocks);
        var fromBlocks = BoundingBox3i.from(blocks);
        // A null from BoundingBox3i.from is treated as nothing to split.
        if (fromBlocks == null) {
            return null;
        }
        // Pad the blocks' bounds by one block on every side.
        BoundingBox3i bounds = fromBlocks.expand(1, 1, 1);

        // Tell Sable's split listeners which blocks are being split off.
        for (var listener : splitListeners()) {
            listener.addBlocks(level, bounds, blocks);
        }
        // The list is known to be non-empty here, so taking the first block is safe, and that
        // block is passed together with the full list and the padded bounds.
        ServerSubLevel piece = SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, bounds);
        MassTracker mass = piece.getSelfMassTracker();
        // A piece with no center of mass or a non-positive mass has its blocks destroyed and is
        // removed from the level's container, so the split reports null and leaves no empty
        // sub-level behind.
        if (mass.getCenterOfMass() == null || mass.getMass() <= 0) {
            piece.getPlot().destroyAllBlocks();
            SubLevelContainer.getContainer(level).removeSubLevel(piece, SubLevelRemovalReason.REMOVED);
            return null;
        }
        return new SableStructure(piece);
    }

    /**
     * Sable's static split listeners, read reflectively on first use; empty if the field can't be
     * read.
     */
    @Nullable
    private static Collection<SubLevelHeatMapManager.SplitListener> listeners;

    @SuppressWarnings("unchecked")
    private static Collection<SubLevelHeatMapManager.SplitListener> splitListeners() {
        // The field is read only once. If the read fails, the empty list is cached, so the
        // reflective lookup is never retried.
        if (listeners == null) {
            try {
                Field f =
                        SubLevelHeatMapManager.class.getDeclaredField("LISTENERS");
                f.setAccessible(true);
                // LISTENERS is read as a static field, which is why the instance argument is null.
                listeners = (Collection<SubLevelHeatMapManager.SplitListener>) f.get(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                listeners = List.of();
            }
        }
        return listeners;
    }

    @Override
    public Vec3 projectOut(Level level, Vec3 pos) {
        return Sable.HELPER.projectOutOfSubLevel(level, pos);
    }

    /**
     * The local position transformed by its sub-level's render pose, or null when it lies in no
     * live sub-level.
     */
    @Nullable
    @Override
    public Vec3 renderPosition(Level level, Vec3 localPos, float partialTick) {
        Pose3dc pose = renderPose(level, localPos, partialTick);
        return pose == null ? null : pose.transformPosition(localPos);
    }

    @Nullable
    @Override
    public Vec3 renderDirection(Level level, Vec3 localPos, Vec3 localDir, float partialTick) {
        // The sub-level is chosen from localPos, and the pose found there is then applied to the
        // direction, not to the position.
        Pose3dc pose = renderPose(level, localPos, partialTick);
        return pose == null ? null : pose.transformNormal(localDir);
    }

    @Nullable
    private static Pose3dc renderPose(Level level, Vec3 localPos, float partialTick) {
        // The lookup uses the local position itself. Sub-levels that implement
        // ClientSubLevelAccess supply their render pose for the partial tick, and all others fall
        // back to the logical pose.
        SubLevel s = Sable.HELPER.getContaining(level, localPos);
        if (s == null || s.isRemoved()) {
            return null;
        }
        return s instanceof ClientSubLevelAccess client
                ? client.renderPose(partialTick)
                : s.logicalPose();
    }
}
