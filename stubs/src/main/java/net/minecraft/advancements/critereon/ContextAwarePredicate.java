// Stand-in for Minecraft's ContextAwarePredicate: entity conditions of a criterion.
package net.minecraft.advancements.critereon;

import net.minecraft.world.entity.Entity;

public record ContextAwarePredicate(EntityPredicate entity) {
    public boolean matches(Entity e) {
        return entity.matches(e);
    }
}
