// Stand-in for Minecraft's ReloadableServerRegistries: the data-driven registries a server reloads, such as loot tables.
package net.minecraft.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        /** A table exists when data/<ns>/loot_table/<path>.json is on the classpath; its pools are not read here. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.computeIfAbsent(key, k -> {
                ResourceLocation id = k.location();
                String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
                return Holder.class.getClassLoader().getResource(path) != null ? new LootTable(List.of()) : LootTable.EMPTY;
            });
        }
    }
}
