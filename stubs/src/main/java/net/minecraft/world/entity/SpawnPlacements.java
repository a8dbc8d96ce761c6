// Stand-in for Minecraft's SpawnPlacements: the spawn rules of entity types.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class SpawnPlacements {
    /** Filled by RegisterSpawnPlacementsEvent at load. */
    public static final Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> DATA = new HashMap<>();

    private SpawnPlacements() {}

    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        RegisterSpawnPlacementsEvent.Placement<?> p = DATA.get(type);
        return p == null ? SpawnPlacementTypes.NO_RESTRICTIONS : p.type();
    }

    public static Heightmap.Types getHeightmapType(EntityType<?> type) {
        RegisterSpawnPlacementsEvent.Placement<?> p = DATA.get(type);
        return p == null ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : p.heightmap();
    }

    /** The registered rule of the type; a type without one may spawn anywhere. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        RegisterSpawnPlacementsEvent.Placement<T> p = (RegisterSpawnPlacementsEvent.Placement<T>) DATA.get(type);
        return p == null || p.predicate().test(type, level, reason, pos, random);
    }

    /** Room for the mob: ON_GROUND needs a spawnable block below and no collision at the feet and head. */
    public static boolean isSpawnPositionOk(EntityType<?> type, ServerLevelAccessor level, BlockPos pos) {
        if (getPlacementType(type) != SpawnPlacementTypes.ON_GROUND) return true;
        BlockPos below = pos.below();
        return level.getBlockState(below).blocksMotion() && level.getBlockState(below).isValidSpawn(level, below, type)
                && !level.getBlockState(pos).blocksMotion() && !level.getBlockState(pos.above()).blocksMotion();
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }
}
