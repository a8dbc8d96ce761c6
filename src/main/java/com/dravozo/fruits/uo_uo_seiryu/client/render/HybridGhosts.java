package com.dravozo.fruits.uo_uo_seiryu.client.render;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side ghost trails: for a given number of ticks an entity's position
 * and yaw are sampled into a small ring buffer, tinted with a colour, and then
 * faded out by shortening the trail.
 */
public final class HybridGhosts {

    static final int SAMPLES = 5;

    /** Tick-sampled pose history of one entity. */
    static final class Trail {
        final double[] x = new double[SAMPLES];
        final double[] y = new double[SAMPLES];
        final double[] z = new double[SAMPLES];
        final float[] yaw = new float[SAMPLES];
        int count;
        int head;
        int left;
        int tint;
    }

    private static final Int2ObjectMap<Trail> TRAILS = new Int2ObjectOpenHashMap<>();

    /**
     * Starts or extends an entity's trail. While a trail is still running its
     * samples are kept; otherwise sampling starts over.
     */
    public static void start(Entity entity, int ticks, int argb) {
        Trail t = TRAILS.computeIfAbsent(entity.getId(), k -> new Trail());
        // This covers a never-run trail and one that is fading. Head keeps its index; only count
        // restarts.
        if (t.left <= 0) t.count = 0; // fresh trail: drop old samples
        // A shorter request never cuts a running trail short.
        t.left = Math.max(t.left, ticks);
        t.tint = argb;
    }

    public static void tick(ClientLevel level) {
        if (TRAILS.isEmpty()) return;
        TRAILS.int2ObjectEntrySet().removeIf(en -> {
            Trail t = en.getValue();
            var e = level.getEntity(en.getIntKey());
            // Drop trails of entities that are gone, and trails whose fade-out
            // period has elapsed.
            if (e == null || --t.left < -SAMPLES) return true;
            if (t.left >= 0) {
                // Head advances before the write, so t.head always indexes the newest sample.
                // Older samples sit at head-1, head-2, and so on, modulo SAMPLES.
                t.head = (t.head + 1) % SAMPLES;
                t.x[t.head] = e.getX();
                t.y[t.head] = e.getY();
                t.z[t.head] = e.getZ();
                t.yaw[t.head] = e instanceof LivingEntity l ? l.yBodyRot : e.getYRot();
                t.count = Math.min(SAMPLES, t.count + 1);
            } else {
                // Fade tick: shorten the trail instead of sampling.
                t.count = Math.max(0, t.count - 1);
            }
            return false;
        });
    }

    /** The entity's trail, or {@code null} when it has none. */
    static Trail get(Entity entity) {
        return TRAILS.get(entity.getId());
    }

    static void clear() {
        TRAILS.clear();
    }

    private HybridGhosts() {}
}
