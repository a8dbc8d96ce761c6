// Stand-in for Minecraft's GameTestSequence: steps run one after another at given tick delays.
package net.minecraft.gametest.framework;

public class GameTestSequence {
    private final GameTestInfo info;
    private long at;

    GameTestSequence(GameTestInfo info) {
        this.info = info;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable step) {
        at += ticks;
        info.schedule(at, step);
        return this;
    }

    public void thenSucceed() {
        info.schedule(at, info::succeed);
    }
}
