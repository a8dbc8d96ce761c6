// Stand-in for Sable's assembly: moves blocks into a new plot and makes them a sub-level that stays where they were in the world.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3dc;

public final class SubLevelAssemblyHelper {
    /** {@code bounds} is the caller's padded extent; the plot keeps the tight box of the moved blocks. */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, List<BlockPos> blocks,
                                                BoundingBox3i bounds) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel parent = Sable.HELPER.getContaining(level, anchor);
        SubLevelPlot plot = container.newPlot();
        int dx = plot.centerX() - anchor.getX();
        int dz = plot.centerZ() - anchor.getZ();
        Pose3d pose = parent != null ? new Pose3d(parent.logicalPose()) : new Pose3d();
        pose.rotationPoint().add(dx, 0, dz);
        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos p : blocks) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) {
                continue;
            }
            BlockPos q = new BlockPos(p.getX() + dx, p.getY(), p.getZ() + dz);
            level.setBlock(q, state, 2);
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            moved.add(q);
        }
        BoundingBox3i box = BoundingBox3i.from(moved);
        plot.setBoundingBox(box == null ? BoundingBox3i.EMPTY : box);
        ServerSubLevel subLevel = new ServerSubLevel(level, plot, pose);
        Vector3dc com = subLevel.getSelfMassTracker().getCenterOfMass();
        if (com != null) {
            subLevel.recenter(com);
        }
        container.addSubLevel(subLevel);
        return subLevel;
    }

    private SubLevelAssemblyHelper() {
    }
}
