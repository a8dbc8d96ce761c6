// Stand-in for Minecraft's MapDecorationTypes: the vanilla map markers the mod uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType(ResourceLocation.withDefaultNamespace("red_x"), false, -1));

    private MapDecorationTypes() {}
}
