package com.dravozo.client.fx;

import com.dravozo.client.ClientFruitState;
import com.dravozo.core.network.ChargePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Client-side charge effects, mirroring {@link CoreClientFx}: a {@link ChargePayload} drives the
 * charge gauge (local player only) and an optional per-ability {@link ChargeVisual}.
 */
public final class ChargeVisuals {

    /** Per-ability charge renderer. */
    public interface ChargeVisual {
        void start(ClientLevel level, Entity caster, ChargePayload data);
        void stop(ClientLevel level, Entity caster, boolean released);
    }

    private static final Map<ResourceLocation, ChargeVisual> VISUALS =
            new HashMap<>();

    /** Exclusive: a second visual for one ability id throws. */
    public static void register(ResourceLocation ability, ChargeVisual visual) {
        // Only one visual per ability id. A duplicate throws and the map keeps the first.
        if (VISUALS.putIfAbsent(ability, visual) != null)
            throw new IllegalStateException("Duplicate charge visual for " + ability);
    }

    public static void handle(ClientLevel level, ChargePayload payload) {
        Entity caster = level.getEntity(payload.entityId());
        // An entity not loaded on this client drops the whole payload: no gauge change and no
        // visual.
        if (caster == null) return;

        if (ClientFxUtil.isLocal(caster)) {
            // The gauge starts at this client's game time, using the duration the payload carries.
            if (payload.start()) ClientFruitState.startCharge(payload.ability(), level.getGameTime(), payload.duration());
            else ClientFruitState.stopCharge();
        }

        // Visuals run for any caster, local or remote, unlike the gauge.
        ChargeVisual visual = VISUALS.get(payload.ability());
        if (visual != null) {
            if (payload.start()) visual.start(level, caster, payload);
            else visual.stop(level, caster, payload.released());
        }
    }

    private ChargeVisuals() {}
}
