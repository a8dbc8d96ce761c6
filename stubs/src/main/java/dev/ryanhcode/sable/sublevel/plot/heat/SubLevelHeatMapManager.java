// Stand-in for Sable's heat map manager: holds the listeners told of blocks split off a sub-level.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SubLevelHeatMapManager {
    private static final List<SplitListener> LISTENERS = new ArrayList<>();

    public interface SplitListener {
        void addBlocks(ServerLevel level, BoundingBox3i bounds, List<BlockPos> blocks);
    }

    private SubLevelHeatMapManager() {
    }
}
