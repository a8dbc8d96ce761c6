// Stand-in for Minecraft's ChunkMap entity tracker: each entity is seen by the players within its type's tracking range.
package net.minecraft.server.level;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<Entity, ServerEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    void removePlayer(ServerPlayer player) {
        for (ServerEntity tracked : entityMap.values()) tracked.updatePlayer(player, false);
    }

    /** Starts and stops tracking as entities come, go and move, then sends each tracked entity's changes. */
    void tick() {
        List<ServerPlayer> players = level.players().stream().filter(p -> p.connection != null).toList();
        for (Iterator<Map.Entry<Entity, ServerEntity>> it = entityMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, ServerEntity> e = it.next();
            if (e.getKey().isRemoved() || e.getKey().level() != level || level.getEntity(e.getKey().getId()) != e.getKey()) {
                e.getValue().removeAll();
                it.remove();
            }
        }
        for (Entity entity : level.getAllEntities()) {
            ServerEntity tracked = entityMap.computeIfAbsent(entity, ServerEntity::new);
            double range = entity.getType().clientTrackingRange() * 16.0;
            for (ServerPlayer p : players) {
                tracked.updatePlayer(p, p != entity && !p.isRemoved() && Math.abs(p.getX() - entity.getX()) <= range && Math.abs(p.getZ() - entity.getZ()) <= range);
            }
            tracked.sendChanges();
        }
    }
}
