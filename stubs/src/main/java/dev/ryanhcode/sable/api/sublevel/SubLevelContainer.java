// Stand-in for Sable's per-level container of sub-levels and its physics system.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final List<SubLevel> subLevels = new ArrayList<>();
    private final PhysicsSystem physics = new PhysicsSystem();
    private int plots;

    private SubLevelContainer(Level level) {
        this.level = level;
    }

    public static SubLevelContainer getContainer(Level level) {
        return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
    }

    public synchronized List<SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels);
    }

    public synchronized SubLevelPlot newPlot() {
        return new SubLevelPlot(level, plots++);
    }

    public synchronized void addSubLevel(SubLevel subLevel) {
        subLevels.add(subLevel);
    }

    public synchronized void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        subLevels.remove(subLevel);
        subLevel.setRemoved();
    }

    public PhysicsSystem physicsSystem() {
        return physics;
    }

    public static final class PhysicsSystem {
        private final PhysicsPipeline pipeline = new PhysicsPipeline();

        public PhysicsPipeline getPipeline() {
            return pipeline;
        }
    }

    public static final class PhysicsPipeline {
        public void wakeUp(ServerSubLevel subLevel) {
            subLevel.wakeUp();
        }
    }
}
