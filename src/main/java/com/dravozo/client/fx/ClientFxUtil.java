package com.dravozo.client.fx;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Shared predicates for the client effect handlers. */
public final class ClientFxUtil {

    /** Is {@code entity} the local player? */
    public static boolean isLocal(@Nullable Entity entity) {
        // Reference equality with the current player. It is false for null and when no player
        // exists.
        return entity != null && entity == Minecraft.getInstance().player;
    }

    /** True when the local player is the caster and the camera is not detached — i.e. first-person. */
    public static boolean firstPersonCaster(@Nullable Entity caster) {
        // Third-person or other detached views return false even for the local caster.
        return isLocal(caster)
                && !Minecraft.getInstance().gameRenderer.getMainCamera().isDetached();
    }

    private ClientFxUtil() {}
}
