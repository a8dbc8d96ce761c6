package com.dravozo.client.camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

/**
 * First-person camera vertical offsets (in blocks), summed together from all
 * registered {@link Source}s.
 */
public final class CameraOffsets {

    /**
     * Copy-on-write lets a source be registered while a sum iterates over a snapshot.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    /** Signed +Y camera offset for an entity. */
    @FunctionalInterface
    public interface Source {
        double offset(Entity entity, float partialTick);
    }

    public static void register(Source source) {
        SOURCES.add(source);
    }

    /** Sum of all sources, clamped to ±0.5 blocks. */
    public static double firstPerson(Entity entity, float partialTick) {
        double dy = 0.0;
        for (Source source : SOURCES) {
            dy += source.offset(entity, partialTick);
        }
        // The clamp applies to the total, e.g. sources of 0.4 and 0.3 give 0.5.
        return Math.max(-0.5, Math.min(0.5, dy));
    }

    private CameraOffsets() {}
}
