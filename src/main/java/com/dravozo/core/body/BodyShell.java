package com.dravozo.core.body;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * An entity that is part of a player's body.
 */
public interface BodyShell {

    /**
     * The player whose body this is part of, or {@code null} if it currently has none.
     */
    @Nullable
    UUID bodyOwner();

    /** The owner, resolved to an entity, or {@code null} if it cannot be resolved. */
    @Nullable
    Entity bodyOwnerEntity();
}
