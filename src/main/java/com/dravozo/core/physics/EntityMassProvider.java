package com.dravozo.core.physics;

import net.minecraft.world.entity.Entity;

/**
 * Extension point for entity weight.
 */
public interface EntityMassProvider {
    /** Mass of {@code entity} in kilograms. */
    double massKg(Entity entity);

    /**
     * True when the entity should be treated as immovable. Defaults to {@code false}.
     */
    default boolean immovable(Entity entity) {
        return false;
    }
}
