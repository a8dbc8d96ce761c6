package com.dravozo.client.vfx;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Handle to an effect's world position: an entity to follow when present, otherwise the
 * {@code fallback} position.
 */
public record VfxAnchor(int entityId, Vec3 fallback) {

    /** Anchor to an entity when present (live position), else freeze to {@code fallback}. */
    public static VfxAnchor of(@Nullable Entity entity, Vec3 fallback) {
        // An id of -1 marks "no entity". entity() then returns null without a lookup.
        return new VfxAnchor(entity != null ? entity.getId() : -1, fallback);
    }

    @Nullable
    public Entity entity(ClientLevel level) {
        // Also null when the id no longer resolves in this level, so callers must handle null even
        // for an entity anchor.
        return entityId >= 0 ? level.getEntity(entityId) : null;
    }
}
