// Stand-in for NeoForge's PartEntity: one piece of a multipart entity, with its own box, owned by a parent.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    protected PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
