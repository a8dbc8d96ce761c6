// Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place and time.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    /** Local difficulty: the difficulty id times a factor that rises from 0.75 with level age, time spent in the chunk and the moon. */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        float age = Math.max(0, Math.min(1, levelTime / 1440000.0F));
        float chunk = Math.max(0, Math.min(1, chunkInhabitedTime / 3600000.0F));
        this.effective = base.ordinal() * (0.75F + 0.25F * age + 0.75F * chunk + 0.25F * Math.max(0, Math.min(1, moonBrightness)) * age);
    }

    public Difficulty getDifficulty() {
        return base;
    }


    public float getSpecialMultiplier() {
        return effective < 2.0F ? 0.0F : effective > 4.0F ? 1.0F : (effective - 2.0F) / 2.0F;
    }
}
