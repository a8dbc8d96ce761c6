// Stand-in for NeoForge's EntityMountEvent: an entity starts or stops riding another; cancellable.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity entityMounting;
    private final Level level;
    private final boolean mounting;

    /**
     * The mounted entity is dropped here; NeoForge keeps it and returns it from
     * getEntityBeingMounted.
     */
    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean mounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.level = level;
        this.mounting = mounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isMounting() {
        return mounting;
    }
}
