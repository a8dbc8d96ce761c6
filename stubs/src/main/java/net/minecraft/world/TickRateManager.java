// Stand-in for Minecraft's TickRateManager: whether a level's ticking runs, is frozen or is stepped.
package net.minecraft.world;

public class TickRateManager {
    private boolean frozen;

    public boolean runsNormally() {
        return !frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
