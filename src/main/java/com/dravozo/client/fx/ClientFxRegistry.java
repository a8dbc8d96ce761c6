package com.dravozo.client.fx;

import com.dravozo.DravoZo;
import com.dravozo.core.network.FxPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Central dispatch for cosmetic effects. Clients look up the handler registered for
 * {@link FxPayload#fx()} and render there. Effect ids are plain namespaced
 * {@link ResourceLocation}s, so addons can register their own ids and handlers.
 */
public final class ClientFxRegistry {

    @FunctionalInterface
    public interface FxHandler {
        void handle(ClientLevel level, @Nullable Entity entity, FxPayload payload);
    }

    private static final Map<ResourceLocation, FxHandler> HANDLERS =
            new HashMap<>();

    /** Warn about each unknown id once. */
    private static final Set<ResourceLocation> WARNED = new HashSet<>();

    /** Exclusive: a second handler for one id throws. */
    public static void register(ResourceLocation fx, FxHandler handler) {
        // The first handler is kept and a duplicate throws.
        if (HANDLERS.putIfAbsent(fx, handler) != null)
            throw new IllegalStateException("Duplicate client effect handler " + fx);
    }

    public static void dispatch(ClientLevel level, FxPayload payload) {
        FxHandler handler = HANDLERS.get(payload.fx());
        if (handler == null) {
            // The set is never cleared, so each unknown id is logged at most once for the lifetime
            // of the client.
            if (WARNED.add(payload.fx())) DravoZo.LOGGER.warn("No client handler for effect {}", payload.fx());
            return;
        }
        // A negative id means no entity. An id not loaded on this client also gives null, so every
        // handler must accept a null entity.
        Entity entity = payload.entityId() >= 0 ? level.getEntity(payload.entityId()) : null;
        handler.handle(level, entity, payload);
    }

    private ClientFxRegistry() {}
}
