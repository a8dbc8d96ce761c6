// Stand-in for Minecraft's MapDecorations: the markers a map item carries, by id, each with its kind and place.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public record MapDecorations(Map<String, Entry> decorations) {
    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
