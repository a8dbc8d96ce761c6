// Stand-in for Minecraft's TickRateManager: whether a level's ticking runs, is frozen or is stepped.
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;
    private int frozenTicksToRun;

    public boolean runsNormally() {
        return !frozen || frozenTicksToRun > 0;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
