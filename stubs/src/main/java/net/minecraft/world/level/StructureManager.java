// Stand-in for Minecraft's StructureManager: access to the structures placed in a level.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    public LevelAccessor level() { return level; }
}
