// Stand-in for Minecraft's GameTestInfo: one running game test: its level, origin, clock, scheduled work and outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final String name;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    private record Scheduled(long at, Runnable task) {}

    public GameTestInfo(String name, ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.name = name;
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public String name() {
        return name;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos origin() {
        return origin;
    }


    void schedule(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    void onEachTick(Runnable task) {
        everyTick.add(task);
    }

    void succeedWhen(Runnable condition) {
        successConditions.add(condition);
    }

    public void succeed() {
        done = true;
    }

    public void fail(Throwable t) {
        if (!done) {
            error = t;
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    /** Runs the work due this tick; assertion failures in scheduled work fail the test, in success conditions they only retry. */
    public void tick() {
        if (done) return;
        tick++;
        try {
            for (Runnable r : List.copyOf(everyTick)) r.run();
            for (Scheduled s : List.copyOf(scheduled)) {
                if (s.at() <= tick) {
                    scheduled.remove(s);
                    s.task().run();
                    if (done) return;
                }
            }
            for (Runnable c : List.copyOf(successConditions)) {
                try {
                    c.run();
                    succeed();
                    return;
                } catch (GameTestAssertException retry) {
                    // not yet
                }
            }
        } catch (Throwable t) {
            fail(t);
            return;
        }
        if (tick >= timeoutTicks) {
            // A timeout fails with a plain GameTestAssertException in this stub, unlike Minecraft,
            // which fails with a GameTestTimeoutException.
            fail(new GameTestAssertException("Timed out after " + timeoutTicks + " ticks"));
        }
    }
}
