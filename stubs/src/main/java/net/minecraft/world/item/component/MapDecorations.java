// Stand-in for Minecraft's MapDecorations: the markers a map item carries, by id, each with its kind and place.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public record MapDecorations(Map<String, Entry> decorations) {
    public static final Codec<MapDecorations> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(MapDecorations::new, MapDecorations::decorations);

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
        /**
         * Builds a fresh unregistered type from any id; Minecraft resolves the id in its registry
         * and rejects unknown ones.
         */
        private static final Codec<Holder<MapDecorationType>> TYPE_CODEC = ResourceLocation.CODEC.xmap(
                id -> Holder.direct(new MapDecorationType(id, false, -1)), h -> h.value().assetId());
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                TYPE_CODEC.fieldOf("type").forGetter(Entry::type),
                Codec.DOUBLE.fieldOf("x").forGetter(Entry::x),
                Codec.DOUBLE.fieldOf("z").forGetter(Entry::z),
                Codec.FLOAT.fieldOf("rotation").forGetter(Entry::rotation)).apply(i, Entry::new));
    }
}
