// Stand-in for Minecraft's ReloadableServerRegistries: the data-driven registries a server reloads, such as loot tables.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.computeIfAbsent(key, k -> LootDataType.load(k.location()));
        }
    }
}
