// Stand-in for Minecraft's StructureManager: access to the structures placed in a level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    private final List<StructureStart> starts = new ArrayList<>();

    public StructureManager(LevelAccessor level) { this.level = level; }

    public LevelAccessor level() { return level; }

    public void addStart(StructureStart start) { starts.add(start); }

    public List<StructureStart> starts() { return starts; }
}
