// Stand-in for Minecraft's ServerTickRateManager: the server's target tick rate and tick sprint, which pace a self-running game.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
    private float tickrate = 20.0F;
    private long remainingSprintTicks;

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, 1.0F);
    }

    public long nanosecondsPerTick() {
        return (long) (1_000_000_000L / tickrate);
    }

    public boolean isSprinting() {
        return remainingSprintTicks > 0;
    }

    /** Starts a sprint of that many ticks; true when it cut short one still running. */
    public boolean requestGameToSprint(int ticks) {
        boolean interrupted = remainingSprintTicks > 0;
        remainingSprintTicks = ticks;
        return interrupted;
    }

    /** Counts off one tick of the sprint: true while it lasts, when the tick runs at once instead of at the tick rate. */
    public boolean checkShouldSprintThisTick() {
        if (remainingSprintTicks <= 0) return false;
        remainingSprintTicks--;
        return true;
    }
}
