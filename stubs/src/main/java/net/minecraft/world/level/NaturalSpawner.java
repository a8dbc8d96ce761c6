// Stand-in for Minecraft's NaturalSpawner: as a level ticks, groups of the biome's spawns appear 24 to 128 blocks from each player, up to the category's cap.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.world.BiomeModifiers;
import net.neoforged.neoforge.event.EventHooks;

public final class NaturalSpawner {
    private static final int MIN_DISTANCE = 24;
    private static final int MAX_DISTANCE = 128;

    private NaturalSpawner() {}

    /** One attempt at a monster group per player each tick, none on peaceful. */
    public static void tick(ServerLevel level) {
        // Only monsters spawn here; Minecraft also spawns the creature, ambient and water
        // categories, chunk by chunk around players.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (level.getDifficulty() != Difficulty.PEACEFUL) spawnGroup(level, player, MobCategory.MONSTER, 70);
        }
    }

    private static void spawnGroup(ServerLevel level, ServerPlayer player, MobCategory category, int cap) {
        AABB around = player.getBoundingBox().inflate(MAX_DISTANCE);
        if (level.getEntitiesOfClass(Mob.class, around, m -> m.getType().getCategory() == category).size() >= cap) return;
        RandomSource random = level.getRandom();
        int x = player.getBlockX() + random.nextInt(2 * MAX_DISTANCE + 1) - MAX_DISTANCE;
        int z = player.getBlockZ() + random.nextInt(2 * MAX_DISTANCE + 1) - MAX_DISTANCE;
        List<MobSpawnSettings.SpawnerData> spawns = BiomeModifiers.spawns(level.getBiome(new BlockPos(x, 0, z)), category);
        MobSpawnSettings.SpawnerData data = pick(spawns, random);
        if (data == null) return;
        EntityType<?> type = data.type();
        int count = data.minCount() + random.nextInt(Math.max(1, data.maxCount() - data.minCount() + 1));
        SpawnGroupData group = null;
        for (int i = 0; i < count; i++) {
            x += random.nextInt(6) - random.nextInt(6);
            z += random.nextInt(6) - random.nextInt(6);
            BlockPos pos = new BlockPos(x, level.getHeight(SpawnPlacements.getHeightmapType(type), x, z), z);
            double d = player.distanceToSqr(x + 0.5, pos.getY(), z + 0.5);
            // Only the player distance is checked here, while Minecraft also rejects spots within
            // 24 blocks of the world spawn point.
            if (d < MIN_DISTANCE * MIN_DISTANCE || d > MAX_DISTANCE * MAX_DISTANCE) continue;
            if (!SpawnPlacements.isSpawnPositionOk(type, level, pos) || !SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, random)) continue;
            Entity entity = type.create(level);
            if (!(entity instanceof Mob mob)) return;
            mob.moveTo(x + 0.5, pos.getY(), z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            group = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, group);
            level.addFreshEntityWithPassengers(mob);
        }
    }

    private static MobSpawnSettings.SpawnerData pick(List<MobSpawnSettings.SpawnerData> spawns, RandomSource random) {
        int total = 0;
        for (MobSpawnSettings.SpawnerData s : spawns) total += s.weight();
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (MobSpawnSettings.SpawnerData s : spawns) {
            roll -= s.weight();
            if (roll < 0) return s;
        }
        return null;
    }
}
