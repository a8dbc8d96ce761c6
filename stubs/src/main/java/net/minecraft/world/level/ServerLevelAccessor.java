// Stand-in for Minecraft's ServerLevelAccessor: a changeable level backed by a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    default ServerLevel getLevel() { return (ServerLevel) this; }

    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity p : entity.getPassengers()) addFreshEntityWithPassengers(p);
    }
}
