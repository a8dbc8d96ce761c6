// Stand-in for Minecraft's GoalSelector: runs a Mob's goals by priority and flags.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Wrapped> goals = new ArrayList<>();
    private final Map<Goal.Flag, Wrapped> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }


    /** Stops goals that may no longer run, starts the highest-priority usable goal for each free or lower-priority flag, then ticks the running ones. */
    public void tick() {
        for (Wrapped w : goals) {
            if (w.running && !w.goal.canContinueToUse()) stop(w);
        }
        for (Wrapped w : goals) {
            if (!w.running && canTakeFlags(w) && w.goal.canUse()) {
                for (Goal.Flag f : w.goal.getFlags()) {
                    Wrapped old = locks.get(f);
                    if (old != null && old.running) stop(old);
                    locks.put(f, w);
                }
                w.running = true;
                w.goal.start();
            }
        }
        // Every running goal ticks on each call, ignoring requiresUpdateEveryTick, whereas
        // Minecraft ticks goals that do not require it only every other tick.
        for (Wrapped w : goals) {
            if (w.running) w.goal.tick();
        }
    }

    private boolean canTakeFlags(Wrapped w) {
        for (Goal.Flag f : w.goal.getFlags()) {
            Wrapped holder = locks.get(f);
            if (holder != null && holder.running && (holder.priority <= w.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private void stop(Wrapped w) {
        w.running = false;
        w.goal.stop();
        locks.values().removeIf(x -> x == w);
    }

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
