// Stand-in for Minecraft's StructureType: the registered kind of a structure, giving its codec.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
