// Stand-in for Minecraft's WorldPreset: a named world type such as flat.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(String name) {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(name); }
}
