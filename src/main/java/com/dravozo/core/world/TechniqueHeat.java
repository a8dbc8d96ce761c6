package com.dravozo.core.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One bus for heat footprints. Abilities PUSH their heat footprint; systems that react to
 * heat register listeners instead of scanning the world for fire blocks.
 */
public final class TechniqueHeat {
    private TechniqueHeat() {}

    @FunctionalInterface
    public interface Listener {
        void heat(ServerLevel level, Vec3 at, double radius, @Nullable Entity source);
    }

    /**
     * Copy-on-write lets listeners register during emit without breaking the loop. There is no
     * unregister, and a listener added twice is called twice.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Broadcast a heat footprint to every registered listener. */
    public static void emit(ServerLevel level, Vec3 at, double radius, @Nullable Entity source) {
        // Listeners run synchronously on the caller's thread. An exception from one stops the
        // rest.
        for (Listener l : LISTENERS) l.heat(level, at, radius, source);
    }
}
