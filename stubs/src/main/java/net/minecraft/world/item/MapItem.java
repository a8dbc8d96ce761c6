// Stand-in for Minecraft's MapItem: a filled map, whose shown area and markers the stack carries.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public static final DataComponentType<MapItemSavedData> MAP_DATA = DataComponentType.<MapItemSavedData>builder().build();

    public MapItem(Properties properties) { super(properties); }

    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        int size = 128 << scale;
        int cx = Math.floorDiv(x + 64, size) * size + size / 2 - 64;
        int cz = Math.floorDiv(z + 64, size) * size + size / 2 - 64;
        stack.set(MAP_DATA, new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking));
        return stack;
    }

    public static void renderBiomePreviewMap(Level level, ItemStack stack) {
        MapItemSavedData data = stack.get(MAP_DATA);
        if (data != null) data.setBiomePreview();
    }
}
