// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: mods set where and when their mobs may spawn naturally.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

public class RegisterSpawnPlacementsEvent extends Event {
    public enum Operation {
        AND, OR, REPLACE
    }

    public record Placement<T extends net.minecraft.world.entity.Entity>(SpawnPlacementType type, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {}

    private final Map<EntityType<?>, Placement<?>> placements;

    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, Placement<?>> placements) {
        this.placements = placements;
    }

    public <T extends net.minecraft.world.entity.Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Any later call for a type overwrites the earlier one; NeoForge merges predicates for AND
        // and OR.
        placements.put(type, new Placement<>(placementType, heightmap, predicate, operation));
    }
}
