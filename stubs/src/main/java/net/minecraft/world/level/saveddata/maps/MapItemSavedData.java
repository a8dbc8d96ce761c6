// Stand-in for Minecraft's MapItemSavedData: the markers put on a map (kept on the map item).
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class MapItemSavedData {
    /** Marks the target on the map item (its map decorations). */
    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
        Map<String, MapDecorations.Entry> marks = new LinkedHashMap<>(map.has(DataComponents.MAP_DECORATIONS) ? map.<MapDecorations>get(DataComponents.MAP_DECORATIONS).decorations() : Map.of());
        marks.put(id, new MapDecorations.Entry(type, target.getX(), target.getZ(), 180.0F));
        map.set(DataComponents.MAP_DECORATIONS, new MapDecorations(marks));
    }
}
