// Stand-in for Minecraft's LootDataType: loot tables read from data/<ns>/loot_table/<path>.json on the classpath.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class LootDataType {
    private LootDataType() {}

    /**
     * The table with this id, after LootTableLoadEvent, or LootTable.EMPTY when there is none.
     * A minecraft: table the classpath lacks starts with no pools (so events and modifiers still act on it).
     */
    public static LootTable load(ResourceLocation id) {
        LootTable table = read(id);
        if (table == null && id.getNamespace().equals("minecraft")) table = new LootTable(List.of());
        if (table == null) return LootTable.EMPTY;
        table.setLootTableId(id);
        NeoForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
        return table;
    }

    private static LootTable read(ResourceLocation id) {
        URL url = LootDataType.class.getClassLoader().getResource("data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json");
        if (url == null) return null;
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return LootTable.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(r)).getOrThrow();
        } catch (Exception e) {
            LogUtils.getLogger().error("Couldn't parse loot table {}: {}", id, e.getMessage());
            return null;
        }
    }
}
