// Stand-in for Minecraft's DeltaTracker: the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    float getGameTimeDeltaTicks();

    static DeltaTracker of(float partialTick) {
        return new Timer(partialTick);
    }

    final class Timer implements DeltaTracker {
        private float partialTick;

        public Timer(float partialTick) {
            this.partialTick = partialTick;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }
    }
}
