package com.dravozo.core.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Per-level registry of live ability projectiles, so another entity's
 * strike or burst can break them.
 *
 * A {@link Flight} is a bare body &mdash; position plus a hit radius.
 * The ability keeps it moving however it likes and reports the new
 * position through {@link Flight#moveTo}; the registry only remembers
 * where every live body is and calls back when something breaks it.
 *
 * Flights live in a per-level weak table and are dropped from the
 * list once they have either {@link Flight#end ended} or been
 * shattered.
 */
public final class AbilityProjectiles {

    /** One live body; read-only bookkeeping plus what the registry
     *  needs to break it. */
    public abstract static class Flight {
        private final int ownerId;
        private Vec3 position;
        private final double radius;
        private boolean broken;
        private boolean done;

        protected Flight(@Nullable Entity owner, Vec3 position, double radius) {
            // An ownerless body is stored with id -1, so the self-harm check below never matches
            // it against a real striker.
            this.ownerId = owner != null ? owner.getId() : -1;
            this.position = position;
            this.radius = radius;
        }

        public Vec3 position() { return position; }
        public double radius() { return radius; }
        /** Report the body's new position so strikes and bursts can
         *  find it. */
        public void moveTo(Vec3 at) { this.position = at; }

        /** Gracefully retire the body &mdash; no shatter callback
         *  fires. */
        public void end() { this.done = true; }

        public boolean broken() { return broken; }

        /** Called once when the body is shattered. {@code by} is
         *  whoever broke it. */
        protected abstract void shatter(ServerLevel level, Entity by, Vec3 push);
    }

    /**
     * Weak keys let an unloaded level be collected along with its list.
     */
    private static final Map<ServerLevel, List<Flight>> FLIGHTS = new WeakHashMap<>();

    /** Register a freshly launched body; returns it for chaining. */
    public static <T extends Flight> T track(ServerLevel level, T flight) {
        var list = FLIGHTS.computeIfAbsent(level, l -> new ArrayList<>());
        // Pruning here keeps the list bounded even in a level where shatter is never called.
        list.removeIf(f -> f.done || f.broken);
        list.add(flight);
        return flight;
    }

    /**
     * Break every live body not owned by {@code by} whose centre, or
     * the point on its radius facing {@code by}, lies {@code within}
     * the strike. Returns the number broken.
     */
    public static int shatter(ServerLevel level, Entity by, Predicate<Vec3> within, Vec3 push) {
        var list = FLIGHTS.get(level);
        if (list == null) return 0;
        int n = 0;
        // Iterate over a copy, because a shatter callback may launch and track a new body, which
        // changes the live list mid-loop.
        for (var f : List.copyOf(list)) {
            if (f.done || f.broken) continue;
            if (f.ownerId == by.getId()) continue; // no self-harm
            var to = by.position().subtract(f.position);
            // Nearest edge of the body towards the attacker; the centre
            // itself when the attacker stands on it.
            var edge = to.lengthSqr() < 1e-06 ? f.position
                    : f.position.add(to.normalize().scale(f.radius));
            // The edge test lets a strike reach a body's rim. With radius 0.5 and the striker 3
            // blocks east, the point tested is 0.5 east of the centre.
            if (!within.test(f.position) && !within.test(edge)) continue;
            // Marked before the callback so a nested shatter skips this body and its callback
            // fires only once.
            f.broken = true;
            f.shatter(level, by, push);
            n++;
        }
        list.removeIf(f -> f.done || f.broken);
        return n;
    }

    /** Live bodies in {@code level}. Treat the returned list as
     *  snapshot-read-only. */
    public static List<Flight> active(ServerLevel level) {
        var list = FLIGHTS.get(level);
        // Builds a new filtered list, so later tracking or pruning does not change what the caller
        // holds.
        return list == null ? List.of()
                : list.stream().filter(f -> !f.done && !f.broken).toList();
    }

    private AbilityProjectiles() {}
}
