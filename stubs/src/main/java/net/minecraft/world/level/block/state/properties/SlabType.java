// Stand-in for Minecraft's SlabType: the placement of a slab.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP, BOTTOM, DOUBLE;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
