// Stand-in for Sable's entity collision with sub-levels: their blocks' collision boxes, carried into the world by each pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class SubLevelCollisions {
    /** The world boxes of the sub-levels' blocks in the area, each axis-aligned around its block box as the pose turns it. */
    public static List<AABB> boxes(Level level, AABB area) {
        List<AABB> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The client keeps no copies of sub-levels here: it collides with the integrated server's.
        Level host = level.isClientSide && server != null ? server.getLevel(level.dimension()) : level;
        if (host == null) return out;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BoundingBox3d reach = new BoundingBox3d(area);
        for (SubLevel s : SubLevelContainer.getContainer(host).getAllSubLevels()) {
            if (s.isRemoved() || !s.boundingBox().intersects(reach)) continue;
            Pose3d pose = s.logicalPose();
            AABB local = around(area, pose::transformPositionInverse);
            BoundingBox3ic plot = s.getPlot().getBoundingBox();
            for (int x = Math.max(plot.minX(), Mth.floor(local.minX)); x <= Math.min(plot.maxX(), Mth.floor(local.maxX)); x++) {
                for (int y = Math.max(plot.minY(), Mth.floor(local.minY)); y <= Math.min(plot.maxY(), Mth.floor(local.maxY)); y++) {
                    for (int z = Math.max(plot.minZ(), Mth.floor(local.minZ)); z <= Math.min(plot.maxZ(), Mth.floor(local.maxZ)); z++) {
                        BlockState state = host.getBlockState(m.set(x, y, z));
                        if (state.isAir()) continue;
                        for (AABB b : state.getCollisionShape(host, m).toAabbs()) out.add(around(b.move(x, y, z), pose::transformPosition));
                    }
                }
            }
        }
        return out;
    }

    static AABB around(AABB box, UnaryOperator<Vec3> transform) {
        AABB out = null;
        for (int i = 0; i < 8; i++) {
            Vec3 c = transform.apply(new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ));
            out = out == null ? new AABB(c, c) : out.minmax(new AABB(c, c));
        }
        return out;
    }

    private SubLevelCollisions() {
    }
}
