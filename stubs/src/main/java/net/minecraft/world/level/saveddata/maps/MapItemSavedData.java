// Stand-in for Minecraft's MapItemSavedData: the area a map shows and the markers on it.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;

public class MapItemSavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    private final Map<String, Decoration> decorations = new LinkedHashMap<>();
    private boolean biomePreview;

    public MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
    }

    public record Decoration(Holder<MapDecorationType> type, BlockPos pos) {
    }

    public Map<String, Decoration> decorations() { return decorations; }

    public boolean biomePreview() { return biomePreview; }

    public void setBiomePreview() { biomePreview = true; }

    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
        MapItemSavedData data = map.get(MapItem.MAP_DATA);
        if (data != null) data.decorations.put(id, new Decoration(type, target.immutable()));
    }
}
