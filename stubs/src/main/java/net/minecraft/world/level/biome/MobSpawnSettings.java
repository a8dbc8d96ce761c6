// Stand-in for Minecraft's MobSpawnSettings: what mobs a biome spawns naturally.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

public final class MobSpawnSettings {
    private MobSpawnSettings() {}

    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }
}
