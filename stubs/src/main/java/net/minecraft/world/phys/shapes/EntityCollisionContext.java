// Stand-in for Minecraft's EntityCollisionContext: a CollisionContext for an entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isDescending() {
        return entity != null && entity.isDescending();
    }

    /**
     * Reads the entity's height at each call; Minecraft's context records it when built.
     */
    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        return entity != null && !shape.isEmpty() && entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5;
    }
}
