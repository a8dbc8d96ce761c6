package com.dravozo.client.model.geo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Registry of extra draw calls rendered for a geo-animated entity. Each registered
 * overlay is called in registration order with the entity, the renderer, the current
 * pose, the buffers, and the light and overlay values.
 */
public final class GeoOverlays {
    @FunctionalInterface
    public interface Overlay {
        void render(LivingEntity entity, GeoRenderer geo, GeoPose pose, MultiBufferSource buffers,
                    int packedLight, int packedOverlay);
    }

    /**
     * Overlays are never removed; registering one twice renders it twice.
     */
    private static final List<Overlay> OVERLAYS = new ArrayList<>();

    public static void register(Overlay overlay) {
        OVERLAYS.add(overlay);
    }

    public static void render(LivingEntity entity, GeoRenderer geo, GeoPose pose, MultiBufferSource buffers,
                              int packedLight, int packedOverlay) {
        // The size is re-read each pass, so an overlay registered during render is also called in
        // that pass.
        for (int i = 0; i < OVERLAYS.size(); i++) {
            OVERLAYS.get(i).render(entity, geo, pose, buffers, packedLight, packedOverlay);
        }
    }

    private GeoOverlays() {}
}
