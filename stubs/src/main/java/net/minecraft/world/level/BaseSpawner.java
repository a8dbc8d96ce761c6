// Stand-in for Minecraft's BaseSpawner: the timer and rules of a mob spawner, which spawns its entity around itself while a player is near.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;

public class BaseSpawner {
    private static final int MIN_DELAY = 200;
    private static final int MAX_DELAY = 800;
    private static final int SPAWN_COUNT = 4;
    private static final int MAX_NEARBY = 6;
    private static final int PLAYER_RANGE = 16;
    private static final int SPAWN_RANGE = 4;

    @Nullable
    private EntityType<?> entity;
    private int spawnDelay = 20;

    /**
     * Only the type is kept here; the level, random and position are ignored.
     */
    public void setEntityId(EntityType<?> type, @Nullable Level level, RandomSource random, BlockPos pos) {
        entity = type;
    }

    /** Counts down while a player is within 16 blocks, then tries four spawns within 4 blocks, unless six of the kind are already there. */
    public void serverTick(ServerLevel level, BlockPos pos) {
        if (entity == null || level.players().stream().noneMatch(p -> !p.isSpectator()
                && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < PLAYER_RANGE * PLAYER_RANGE)) return;
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        RandomSource random = level.getRandom();
        boolean spawned = false;
        for (int i = 0; i < SPAWN_COUNT; i++) {
            double x = pos.getX() + (random.nextDouble() - random.nextDouble()) * SPAWN_RANGE + 0.5;
            double y = pos.getY() + random.nextInt(3) - 1;
            double z = pos.getZ() + (random.nextDouble() - random.nextDouble()) * SPAWN_RANGE + 0.5;
            BlockPos at = BlockPos.containing(x, y, z);
            if (!level.noCollision(null, entity.getDimensions().makeBoundingBox(x, y, z))
                    || !SpawnPlacements.checkSpawnRules(entity, level, MobSpawnType.SPAWNER, at, random)) continue;
            Entity e = entity.create(level);
            // Returns without a new delay, so it retries next tick; the game resets the delay when
            // the entity cannot be made.
            if (e == null) return;
            AABB around = new AABB(pos).inflate(SPAWN_RANGE);
            if (level.getEntitiesOfClass(e.getClass(), around, other -> other.getType() == entity).size() >= MAX_NEARBY) {
                spawned = true;
                break;
            }
            e.moveTo(x, y, z, random.nextFloat() * 360.0F, 0.0F);
            if (e instanceof Mob mob) EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.SPAWNER, null);
            level.addFreshEntityWithPassengers(e);
            spawned = true;
        }
        if (spawned) spawnDelay = MIN_DELAY + random.nextInt(MAX_DELAY - MIN_DELAY);
    }
}
