package com.dravozo.fruits.uo_uo_seiryu.client.render;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;

/**
 * Client-side, render-only anchor points of a hybrid form that effects can
 * grow from.
 *
 * Renderers record the offset of each anchor from the entity's position
 * ({@link #record}). While a recording is fresh, {@link #get} rebases it onto
 * the entity's interpolated position; otherwise it falls back to an estimate
 * derived from the entity's bounding-box height and body yaw.
 */
public final class HybridAnchors {

    public static final int RIGHT_WRIST = 0;
    public static final int LEFT_WRIST  = 1;
    public static final int TAIL_TIP    = 2;
    /** Above the head. */
    public static final int CROWN       = 3;
    /** Chest of the carrier. */
    public static final int CHEST       = 4;

    /**
     * Anchor ids must stay in 0..COUNT-1. Each one owns three slots in Entry.offset, so a larger
     * id overflows that array in record and get.
     */
    static final int COUNT = 5;

    /** Offsets older than this (in entity ticks) are estimated instead. */
    private static final int FRESH_TICKS = 3;

    private static final class Entry {
        /**
         * {@link #COUNT} offsets (dx, dy, dz) from the entity's render
         * position, recorded at {@code tick}.
         */
        final double[] offset = new double[COUNT * 3];
        int tick = Integer.MIN_VALUE;
    }

    private static final Int2ObjectMap<Entry> ENTRIES = new Int2ObjectOpenHashMap<>();

    /** Stores an anchor's offset from the entity's position for the current tick. */
    static void record(Entity entity, int anchor, double dx, double dy, double dz) {
        // Recording any single anchor refreshes the tick for all five. An anchor never recorded
        // for this entity then reads as a zero offset, which is the entity position itself, not
        // the estimate.
        Entry e = ENTRIES.computeIfAbsent(entity.getId(), k -> new Entry());
        e.offset[anchor * 3]     = dx;
        e.offset[anchor * 3 + 1] = dy;
        e.offset[anchor * 3 + 2] = dz;
        e.tick = entity.tickCount;
    }

    /**
     * The anchor's world position at {@code partialTick}: the recorded offset
     * applied to the interpolated entity position when fresh, otherwise the
     * estimate. Writes into {@code out}.
     */
    public static Vector3d get(Entity entity, int anchor, float partialTick, Vector3d out) {
        // The entity position is interpolated but the stored offset is not, so a fresh anchor
        // moves with the body between ticks.
        double x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double z = Mth.lerp(partialTick, entity.zOld, entity.getZ());

        Entry e = ENTRIES.get(entity.getId());
        // The window works in both directions, so a recording up to 3 ticks behind or ahead of
        // entity.tickCount counts as fresh.
        if (e != null && Math.abs(entity.tickCount - e.tick) <= FRESH_TICKS) {
            return out.set(x + e.offset[anchor * 3],
                    y + e.offset[anchor * 3 + 1],
                    z + e.offset[anchor * 3 + 2]);
        }
        return estimate(entity, anchor, x, y, z, out);
    }

    /** True when anchors were recorded for this entity recently. */
    public static boolean fresh(Entity entity) {
        Entry e = ENTRIES.get(entity.getId());
        return e != null && Math.abs(entity.tickCount - e.tick) <= FRESH_TICKS;
    }

    /** Fallback position derived from bounding-box height and body yaw. */
    private static Vector3d estimate(Entity entity, int anchor,
                                     double x, double y, double z, Vector3d out) {
        float h = entity.getBbHeight();
        float yaw = (entity instanceof LivingEntity l ? l.yBodyRot : entity.getYRot())
                * Mth.DEG_TO_RAD;
        // Minecraft forward = (-sin, cos); right = (-cos, -sin).
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);

        // {side, up, forward} as fractions of height.
        double side, up, fwd;
        switch (anchor) {
            case RIGHT_WRIST -> { side =  0.27; up = 0.4;  fwd = 0.02;  }
            case LEFT_WRIST  -> { side = -0.27; up = 0.4;  fwd = 0.02;  }
            case TAIL_TIP    -> { side =  0.0;  up = 0.3;  fwd = -0.75; }
            case CROWN       -> { side =  0.0;  up = 1.00; fwd = 0.05;  }
            // This branch covers CHEST and any id without its own case.
            default          -> { side =  0.0;  up = 0.66; fwd = 0.08;  }
        }
        // Example at yaw 0 and h = 1.8: right is (-1, 0) and forward is (0, 1). RIGHT_WRIST then
        // lands at x - 0.486, y + 0.72, z + 0.036.
        return out.set(x + (rx * side + fx * fwd) * h,
                y + up * h,
                z + (rz * side + fz * fwd) * h);
    }

    static void prune(ClientLevel level) {
        // Entries persist until pruned or cleared, so this is what drops entities that have left
        // the level.
        ENTRIES.int2ObjectEntrySet().removeIf(en -> level.getEntity(en.getIntKey()) == null);
    }

    static void clear() {
        ENTRIES.clear();
    }

    private HybridAnchors() {}
}
