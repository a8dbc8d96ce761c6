/*
 * Runs delayed and repeating server tasks from the post server tick event. schedule and later only
 * queue entries in PENDING. Each tick first moves those entries into TASKS, so a task that
 * schedules another never changes TASKS while removeIf walks it. An entry counts its delay down,
 * then its task is called with a rising age until it returns true or throws. Both lists are static
 * and are emptied when the server stops.
 */
package com.dravozo.core.util;

import com.dravozo.DravoZo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A tiny tick-based scheduler for delayed and repeating server tasks.
 */
@EventBusSubscriber(modid = "dravozo")
public final class ServerScheduler {

    @FunctionalInterface
    public interface Task {
        /** @return true when the task should end. */
        boolean tick(int age);
    }

    /**
     * delay counts down before the first run; age counts the calls made so far.
     */
    private static final class Entry {
        final ServerLevel level;
        final Task task;
        int delay;
        int age;

        Entry(ServerLevel level, Task task, int delay) {
            this.level = level;
            this.task = task;
            this.delay = delay;
        }
    }

    private static final List<Entry> TASKS = new ArrayList<>();
    private static final List<Entry> PENDING = new ArrayList<>();

    /**
     * A delay of N runs the task on the (N+1)th tick after queueing. With 2, the first tick lowers
     * it to 1, the second to 0, and the third calls tick(0).
     */
    public static void schedule(ServerLevel level, int delay, Task task) {
        PENDING.add(new Entry(level, task, delay));
    }

    public static void later(ServerLevel level, int delay, Runnable action) {
        // Returning true makes the action run exactly once.
        schedule(level, delay, age -> {
            action.run();
            return true;
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!PENDING.isEmpty()) {
            TASKS.addAll(PENDING);
            PENDING.clear();
        }

        TASKS.removeIf(entry -> {
            // Drops entries whose level belongs to some other server instance.
            if (entry.level.getServer() != event.getServer()) {
                return true;
            }
            if (entry.delay > 0) {
                entry.delay--;
                return false;
            }
            try {
                // The post-increment means the first call receives age 0.
                return entry.task.tick(entry.age++);
            } catch (RuntimeException e) {
                DravoZo.LOGGER.error("Scheduled ability task failed", e);
                // A task that throws is logged and removed, so it cannot fail again on every later
                // tick.
                return true;
            }
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
        PENDING.clear();
    }

    private ServerScheduler() {}
}
